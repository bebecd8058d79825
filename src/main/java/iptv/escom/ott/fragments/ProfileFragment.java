/*
 * Inflates the same fragment_menu layout as MenuFragment but binds no rows and keeps no references
 * to its views. Its click and resume callbacks do nothing beyond the superclass. It carries the
 * same focus colour listener and focus reclaim handler as MenuFragment.
 */
package iptv.escom.ott.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import iptv.escom.ott.R;

public class ProfileFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * This listener casts the view to TextView, so it only fits text views. It shows focused text
     * in black and unfocused text in white.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((TextView) v).setTextColor(Color.BLACK);
            } else {
                ((TextView) v).setTextColor(Color.WHITE);
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }



    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A listened view that loses focus requests it again immediately.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            v.requestFocus();
        }
    }


}

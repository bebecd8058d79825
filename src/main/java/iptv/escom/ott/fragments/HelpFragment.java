/*
 * Shows a static help screen inflated from fragment_help and holds no state. Its resume, cancel
 * and dismiss callbacks add nothing beyond the superclass. MenuFragment places it in
 * framelayout_help and removes it again in backFragment.
 */
package iptv.escom.ott.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import iptv.escom.ott.R;

public class HelpFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

    }
}

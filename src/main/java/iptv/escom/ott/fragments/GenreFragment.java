/*
 * Builds the genre picker list each time the fragment resumes. It puts an "all" entry with id -1
 * first, then adds the entries held in MainActivity.genres. It binds the list to the genres
 * ListView through GenresAdapter, which also gets the host MainExoPlayerActivity and this
 * fragment. It restores the selection from MainExoPlayerActivity.getSelectedGenre(). The view
 * comes from menu_layout, and onResume reads it through getView(), so it must contain that list.
 * The dialog cancel and dismiss callbacks do nothing.
 */
package iptv.escom.ott.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.GenresAdapter;
import iptv.escom.ott.models.Genres;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GenreFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_layout, container, false);
    }

    /**
     * Example: genres [[3,"News"],[5,"Sport"]] give the rows All(-1), News(3), Sport(5). An
     * element that throws JSONException while being read is skipped by the empty catch, and the
     * loop goes on with the next one.
     */
    private void getGenreDialog() {
        ArrayList<Genres> genres_array = new ArrayList<>();
        Map<String, String> gen = new HashMap<>();
        genres_array.add(new Genres(-1, getResources().getString(R.string.all)));
        for (int i = 0; i < MainActivity.genres.length(); i++) {
            try {
                // Each element is an array: field 0 is the numeric id, field 1 the name, e.g.
                // [3,"News"] gives id 3 and name News.
                JSONArray genre = MainActivity.genres.getJSONArray(i);
                gen.put(genre.getString(0), genre.getString(1));
                genres_array.add(new Genres(genre.getInt(0), genre.getString(1)));
            } catch (JSONException ignored) {

            }
        }

        ListView listView = getView().findViewById(R.id.genres);
        GenresAdapter genresAdapter = new GenresAdapter((MainExoPlayerActivity) getActivity(), getActivity(), R.layout.genre_item_layout, genres_array, this);
        listView.setAdapter(genresAdapter);
        listView.setItemsCanFocus(true);
        // The selected value is used directly as a list row position. A negative value leaves the
        // list at its default first row.
        if (MainExoPlayerActivity.getSelectedGenre() >= 0) {
            listView.setSelection(MainExoPlayerActivity.getSelectedGenre());
        }
        // Focusing the list lets key navigation start inside it.
        listView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list and adapter are rebuilt on every resume, so the rows reflect
        // MainActivity.genres as it stands at that moment.
        getGenreDialog();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

    }
}

package iptv.escom.ott.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.fragments.GenreFragment;
import iptv.escom.ott.models.Genres;

import java.util.ArrayList;

/**
 * Rows of the genre screen, the current genre activated. OK on a row filters the channel list by
 * that genre (its list position, "All" = 0) and closes the genre screen back to the TV.
 */
public class GenresAdapter extends ArrayAdapter<Genres> {
    private MainExoPlayerActivity activity;
    private int resource;
    private LayoutInflater inflater;

    public GenresAdapter(MainExoPlayerActivity activity, Context context, int resource, ArrayList<Genres> genres, GenreFragment fragment) {
        super(context, resource, genres);
        this.activity = activity;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(resource, parent, false);
        ((TextView) convertView).setText(getItem(position).getName());
        convertView.setActivated(position == MainExoPlayerActivity.getSelectedGenre());
        convertView.setOnClickListener(v -> {
            activity.setSelectedGenre(position);
            activity.showTV();
        });
        return convertView;
    }
}

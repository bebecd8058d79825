package iptv.escom.ott.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import iptv.escom.ott.R;
import iptv.escom.ott.fragments.RadioFragment;
import iptv.escom.ott.models.Radio;

import java.util.ArrayList;

/**
 * Rows of the radio screen. OK on a row plays that station, or stops it when it is the one
 * playing; any key on a row restarts the screensaver countdown.
 */
public class RadioAdapter extends ArrayAdapter<Radio> {
    /**
     * Id of the station playing, 0 when none (RadioFragment resets it when nothing plays).
     */
    public static long oldPosition = 0;
    private RadioFragment fragment;
    private int resource;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    public RadioAdapter(Context context, int resource, ArrayList<Radio> radios, RadioFragment fragment) {
        super(context, resource, radios);
        this.resource = resource;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The image loader is a process-wide singleton, set up by the channel list's adapter.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(resource, parent, false);
        Radio radio = getItem(position);
        ((TextView) convertView.findViewById(R.id.radio_item_name)).setText(radio.getName());
        imageLoader.displayImage(radio.getThumb(), (ImageView) convertView.findViewById(R.id.radio_item_logo), imageOptions);
        convertView.setOnClickListener(v -> onItemSelected(radio));
        convertView.setOnKeyListener((v, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                fragment.showScreensaver();
            return false;
        });
        return convertView;
    }

    private void onItemSelected(Radio radio) {
        if (radio.getId() == oldPosition) {
            // showScreensaver does nothing once the player stops, so the pending countdown is
            // cancelled here.
            RadioFragment.stopPlaying();
            oldPosition = 0;
            if (fragment.timer != null)
                fragment.timer.cancel();
            return;
        }
        // A station without a link is treated as a channel without one: no subscription.
        if (radio.getMovieLink() == null) {
            Toast.makeText(getContext(), R.string.no_active_subscription, Toast.LENGTH_LONG).show();
            return;
        }
        RadioFragment.startPlaying(radio.getMovieLink());
        // Starts as startPlaying's listener does, then arms the screensaver, which needs
        // isPlaying() to be true.
        RadioFragment.player.setOnPreparedListener(mp -> {
            mp.start();
            fragment.showScreensaver();
        });
        oldPosition = radio.getId();
        fragment.textViewRadioName.setText(radio.getName());
        imageLoader.displayImage(radio.getImage(), fragment.radio_logo, imageOptions);
        RadioFragment.play_radio.setImageResource(R.drawable.play_radio);
    }
}

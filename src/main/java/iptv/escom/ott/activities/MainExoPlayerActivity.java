package iptv.escom.ott.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.login.GetEPG;
import iptv.escom.ott.activities.login.LoginActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.ExoPlayerListAdapter;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.fragments.Catalog.CatalogFragment;
import iptv.escom.ott.fragments.MenuFragment;
import iptv.escom.ott.fragments.RadioFragment;
import iptv.escom.ott.fragments.TvProgramFragment;
import iptv.escom.ott.models.Constants;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live TV: the numbered channel list of MainActivity.epgDataToday over an ExoPlayer view. The
 * menu, the guide, the catalogue and the other screens open in frames above them. With the extra
 * "RADIO" it shows only the radio screen; with "CHANNEL" it plays that channel.
 */
public class MainExoPlayerActivity extends AppCompatActivity {
    public static MainExoPlayerActivity activity;
    public static Dialog reminder_dialog;
    public static StyledPlayerView playerView;
    public static ListView tvList;
    /**
     * Every channel in its current order. The list shows those of the selected genre.
     */
    public static ArrayList<EPGChannel> list = new ArrayList<>();
    private static View spinner1;
    private static int selectedGenre = 0;
    private ExoPlayer player;
    private ExoPlayerListAdapter adapter;
    private ArrayList<EPGChannel> channels = new ArrayList<>();
    private RelativeLayout controls;
    private MenuFragment menuFragment;
    private JSONObject lastSelectCatalog;
    private EPGChannel currentChannel;
    private boolean isLive = true, isRadio, allowCatalogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_exo_player);
        // One player screen at a time: the one the guide opens for a channel replaces this one.
        if (activity != null && activity != this)
            activity.finish();
        activity = this;
        playerView = findViewById(R.id.player_view);
        spinner1 = findViewById(R.id.spinner1);
        tvList = findViewById(R.id.tv_list);
        controls = findViewById(R.id.controls);
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                spinner1.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The channel's link may have changed: ask the portal for that channel again, so
                // the next play uses the new one.
                if (currentChannel != null) {
                    new GetEPG(MainExoPlayerActivity.this, true, currentChannel.getId()).execute(Constants.TV_PORTAL + "?token=" + LoginActivity.TOKEN
                            + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME
                            + "&cmd=tv&channel_id=" + currentChannel.getId());
                }
            }
        });
        // The remote drives the list, not the player's own controls.
        playerView.setUseController(false);
        playerView.setPlayer(player);

        adapter = new ExoPlayerListAdapter(this, this, R.layout.channel_list_item, channels,
                findViewById(R.id.title), findViewById(R.id.logo), findViewById(R.id.channel_name),
                findViewById(R.id.event_title), findViewById(R.id.event_time), findViewById(R.id.channel_logo),
                findViewById(R.id.program_description), findViewById(R.id.program_logo),
                findViewById(R.id.channel_number), controls);
        tvList.setAdapter(adapter);
        // Rows take focus themselves: the adapter's key handling sits on each row.
        tvList.setItemsCanFocus(true);
        updateDate();

        if (getIntent().getBooleanExtra("RADIO", false)) {
            isRadio = true;
            controls.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_tv_content1, new RadioFragment()).commit();
        } else if (getIntent().hasExtra("CHANNEL")) {
            changeChannelByPin((EPGChannel) getIntent().getExtras().get("CHANNEL"), null, 0, true);
        }
        tvList.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
        if (activity == this)
            activity = null;
    }

    /**
     * Menu opens the menu; while the list is hidden, OK, Up and Down show it again. The yellow
     * key starts and ends moving the focused row, which Up and Down then move (wrapping around).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int aKey = event.getKeyCode();
            boolean aNoScreen = getSupportFragmentManager().getFragments().isEmpty();
            boolean aUpDown = aKey == KeyEvent.KEYCODE_DPAD_UP || aKey == KeyEvent.KEYCODE_DPAD_DOWN;
            if (aKey == KeyEvent.KEYCODE_MENU && aNoScreen) {
                controls.setVisibility(View.GONE);
                menuFragment = new MenuFragment(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_menu, menuFragment).commit();
                return true;
            }
            if (aNoScreen && controls.getVisibility() != View.VISIBLE && (aUpDown
                    || aKey == KeyEvent.KEYCODE_DPAD_CENTER || aKey == KeyEvent.KEYCODE_ENTER)) {
                controls.setVisibility(View.VISIBLE);
                tvList.requestFocus();
                return true;
            }
            int aPos = getFocusedRow();
            if (aKey == KeyEvent.KEYCODE_PROG_YELLOW && aPos >= 0) {
                setDraggable(!adapter.isDraggable());
                return true;
            }
            if (adapter.isDraggable() && aUpDown && aPos >= 0) {
                int aNewPos = (aPos + (aKey == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : channels.size() - 1)) % channels.size();
                EPGChannel aChannel = adapter.getItem(aPos);
                adapter.remove(aPos);
                adapter.insert(aNewPos, aChannel);
                // Counted like the row's own presses, so Left after a move opens no lock dialog.
                adapter.setCountPressEvent(adapter.getCountPressEvent() + 1);
                tvList.setSelection(aNewPos);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back ends moving a row; closes radio; steps back through the menu; closes the guide, the
     * catalogue or a menu screen; reopens the catalogue after a recording played from it.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isDraggable()) {
            setDraggable(false);
        } else if (isRadio) {
            finish();
        } else if (menuFragment != null && menuFragment.isAdded()) {
            menuFragment.backFragment();
        } else if (!getSupportFragmentManager().getFragments().isEmpty()) {
            showTV();
        } else if (allowCatalogFragment) {
            allowCatalogFragment = false;
            controls.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_catalog, new CatalogFragment(this)).commit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * List position of the focused channel row, or -1.
     */
    private int getFocusedRow() {
        View aFocus = getCurrentFocus();
        return aFocus != null && aFocus.getParent() == tvList ? tvList.getPositionForView(aFocus) : -1;
    }

    /**
     * Leaving the move mode saves every channel id in the new order, joined by ",", under
     * PREF_CHANNELS_LIST; the next load sorts by it. Channels hidden by the genre keep their
     * places between the shown ones.
     */
    private void setDraggable(boolean draggable) {
        adapter.setDraggable(draggable);
        if (draggable)
            return;
        int aShown = 0;
        for (int i = 0; i < list.size(); i++) {
            if (channels.contains(list.get(i)))
                list.set(i, channels.get(aShown++));
        }
        ArrayList<String> aIds = new ArrayList<>();
        for (EPGChannel aChannel : list)
            aIds.add(String.valueOf(aChannel.getId()));
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PREF_CHANNELS_LIST", TextUtils.join(",", aIds)).apply();
        // The loaded data and the guide take the new order too, so a refresh keeps it.
        MainActivity.epgController.sortData();
    }

    /**
     * Plays the channel's link live when event is null, else the event's recording. position is
     * the start in ms (0: live edge or start of the recording); playWhenReady starts it at once.
     * Without a link the player only stops.
     */
    public void changeChannelByPin(EPGChannel channel, EPGEvent event, int position, boolean playWhenReady) {
        currentChannel = channel;
        isLive = event == null;
        // A catalogue that plays a recording allows itself again right after this call.
        allowCatalogFragment = false;
        String aLink = isLive ? channel.getMovieLink() : event.getChunk();
        if (TextUtils.isEmpty(aLink)) {
            player.stop();
            return;
        }
        player.setMediaItem(MediaItem.fromUri(aLink));
        if (position > 0)
            player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Gives the player and the spinner their full size back, removes the screens shown over the
     * list (guide, catalogue, genres, help) and focuses the list.
     */
    public void showTV() {
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setX(0);
        playerView.setY(0);
        spinner1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner1.setX(0);
        spinner1.setY(0);
        for (Fragment aFragment : getSupportFragmentManager().getFragments())
            getSupportFragmentManager().beginTransaction().remove(aFragment).commitAllowingStateLoss();
        controls.setVisibility(View.VISIBLE);
        tvList.requestFocus();
    }

    /**
     * Opens the guide; true, as the key is used.
     */
    public boolean clickShowTvProgram() {
        controls.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_tv_content1, new TvProgramFragment()).commit();
        return true;
    }

    /**
     * Takes the channels of MainActivity.epgDataToday again after a load or a refresh and
     * rebinds the list.
     */
    public void updateDate() {
        list.clear();
        list.addAll(MainActivity.epgDataToday.keySet());
        showChannels();
    }

    /**
     * Called with the position of the genre picked: 0 is "All", n the n-th of MainActivity.genres.
     */
    public void setSelectedGenre(int position) {
        selectedGenre = position;
        showChannels();
    }

    /**
     * Shows the channels whose types name the selected genre's id, numbered from 001.
     */
    private void showChannels() {
        String aGenreId = null;
        try {
            if (selectedGenre > 0)
                aGenreId = MainActivity.genres.getJSONArray(selectedGenre - 1).getString(0);
        } catch (JSONException e) {
        }
        channels.clear();
        for (EPGChannel aChannel : list) {
            if (aGenreId == null || (aChannel.getTypes() != null && Arrays.asList(aChannel.getTypes().split("\\D+")).contains(aGenreId)))
                channels.add(aChannel);
        }
        adapter.notifyDataSetChanged();
    }

    public static View getSpinner1() {
        return spinner1;
    }

    public static int getSelectedGenre() {
        return selectedGenre;
    }

    public boolean getIsLive() {
        return isLive;
    }

    public void setAllowCatalogFragment(boolean allowCatalogFragment) {
        this.allowCatalogFragment = allowCatalogFragment;
    }

    public JSONObject getLastSelectCatalog() {
        return lastSelectCatalog;
    }

    public void setLastSelectCatalog(JSONObject lastSelectCatalog) {
        this.lastSelectCatalog = lastSelectCatalog;
    }
}

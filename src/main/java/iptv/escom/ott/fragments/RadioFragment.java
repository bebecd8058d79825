/*
 * Shows a radio station list fetched from the portal and plays the chosen stream through one
 * static MediaPlayer. onCreateView builds a full-screen screensaver dialog, replaces the player
 * and starts the Radios task, whose result fills the list through a RadioAdapter. startPlaying and
 * stopPlaying are static and work on the shared player and on the play button image set in
 * onCreateView, so that method must have run first. While a stream plays, showScreensaver
 * schedules the dialog 15 seconds ahead, and each dismissal restarts the countdown. onPause stops
 * playback and drops the dialog.
 */
package iptv.escom.ott.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.LoginActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.RadioAdapter;
import iptv.escom.ott.models.Constants;
import iptv.escom.ott.models.Radio;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends Fragment {

    /**
     * Milliseconds from showScreensaver to the dialog appearing: 15000, so 15 seconds.
     */
    private static final long SCREEN_SAVER_DELAY=15000;
    public static NotificationManager manager;
    public TextView textViewRadioName;
    public ImageView radio_logo;
    /**
     * Static, like player and myDrawable, so the static playback methods can reach it.
     */
    public static ImageView play_radio;
    public ListView listView;
    ArrayList<Radio> list;
    public static Drawable myDrawable;
    public static MediaPlayer player;

    Dialog screensaver;
    Animation fadeOut;
    Animation fadeIn;
    /**
     * Only one countdown runs at a time, because showScreensaver cancels the previous timer before
     * creating a new one.
     */
    public Timer timer;

    int currentApiVersion;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_radio, container, false);

        screensaver = new Dialog(getActivity());
        screensaver.requestWindowFeature(Window.FEATURE_NO_TITLE);
        screensaver.setContentView(R.layout.dialog_screensaver);
        // This work only for android 4.4+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavigationBar(screensaver.getWindow());
        }
        // The dialog fills the screen over a transparent background.
        screensaver.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        screensaver.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Each dismissal schedules the next showing, but only while the player is playing.
        screensaver.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showScreensaver();
            }
        });

        // The image that stopPlaying puts on the play button.
        myDrawable = getResources().getDrawable(R.drawable.pause_radio);
        textViewRadioName = v.findViewById(R.id.radioName);
        radio_logo = v.findViewById(R.id.radio_logo);
        play_radio = v.findViewById(R.id.play_radio);

        // Each new view creates a fresh player in the static field, releasing the one before.
        // startPlaying, stopPlaying and showScreensaver all work on whichever instance is stored
        // here.
        if (player != null)
            player.release();
        player = new MediaPlayer();

        listView = v.findViewById(R.id.listView_radios);
        listView.setItemsCanFocus(true);

        // The request carries the login token and the device identity from the login activities as
        // query parameters.
        String url = Constants.RADIO_PORTAL + "?token=" + LoginActivity.TOKEN + "&device_uuid="
                + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=radio";
        new Radios().execute(url);

        // On a fresh view the new player is not playing, so this returns without starting a
        // countdown.
        showScreensaver(); //show screensaver when is loaded
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's main video player is paused while the radio screen is shown.
        MainExoPlayerActivity.playerView.getPlayer().setPlayWhenReady(false);
        listView.requestFocus();

        if (screensaver!=null && screensaver.isShowing()) {
            screensaver.dismiss();
        }

        // When nothing is playing, RadioAdapter's shared oldPosition is reset to 0.
        if(player!=null && !player.isPlaying())
            RadioAdapter.oldPosition=0L;

        listView.setItemsCanFocus(true);
        // Selects position 1, then focuses the first visible row if rows are laid out yet.
        listView.setSelection(1);
        View firstItem = listView.getChildAt(0);
        if(firstItem!=null)
            firstItem.requestFocus();

        // Notification 1 is cancelled on resume and again on destroy.
        if(manager!=null)
            manager.cancel(1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(manager!=null)
            manager.cancel(1);
        player.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the dialog, cancels the countdown that would show it, and stops
        // any playback.
        if (screensaver!=null && screensaver.isShowing()) {
            screensaver.dismiss();
            screensaver=null;
        }
        if (timer != null)
            timer.cancel();
        if(player!=null && player.isPlaying()) {
            stopPlaying();
        }
    }

    /**
     * Fetches and parses the station list off the main thread. list is written in doInBackground
     * and read in onPostExecute.
     */
    private class Radios extends AsyncTask<String,Void, Void> {
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).build();
            Response response = null;

            try {
                response = client.newCall(request).execute();
                // The response body is read as one JSON object whose items array holds the
                // stations.
                JSONObject obj = new JSONObject(response.body().string());
                result = obj.toString();

                JSONArray array = obj.getJSONArray("items");
                list = new ArrayList<Radio>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObject = array.getJSONObject(i);
                    // Stations without movie_link get a null link. Every other field is required:
                    // a missing one throws JSONException and leaves list holding the stations
                    // parsed so far.
                    if(jObject.has("movie_link"))
                        list.add(new Radio(jObject.getLong("id"), jObject.getLong("serial"), jObject.getString("name"), jObject.getString("image"), jObject.getString("thumb"), jObject.getString("description"), jObject.getString("country"), jObject.getString("sound"),jObject.getString("movie_link")));
                    else
                        list.add(new Radio(jObject.getLong("id"), jObject.getLong("serial"), jObject.getString("name"), jObject.getString("image"), jObject.getString("thumb"), jObject.getString("description"), jObject.getString("country"), jObject.getString("sound"),null));
                }
            } catch (JSONException e) {
                // Parse and other I/O failures are only logged, and onPostExecute still runs with
                // whatever list holds.
                e.printStackTrace();
            } catch (SocketTimeoutException t) {
                // Both IOException subclasses are caught before IOException, as Java requires.
                // Each shows a toast on the UI thread and cancels the task, so onCancelled runs
                // instead of onPostExecute.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                this.cancel(true);
            } catch (ConnectException e) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                this.cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Builds the list adapter from the parsed stations, replacing any earlier adapter, and
            // gives focus back to the list.
            RadioAdapter adapter = new RadioAdapter(getActivity(), R.layout.radio_item_layout, list,RadioFragment.this);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
            listView.requestFocus();
        }
    }

    /**
     * setDataSource is only accepted in the idle state, so the player is reset first. Preparation
     * is asynchronous, and start() runs from the prepared callback. A link that can't be set
     * leaves the player idle.
     */
    public static void startPlaying(String url) {
        stopPlaying();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            // The player stays idle, where prepareAsync is refused.
            e.printStackTrace();
            return;
        }
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player.start();
            }
        });
    }

    /**
     * Creates a player if none exists, so reset always has a target, returns it to idle and shows
     * myDrawable on the play button. play_radio must already be set, which onCreateView does.
     */
    public static void stopPlaying() {
        if (player == null)
            player = new MediaPlayer();
        player.reset();
        play_radio.setImageDrawable(myDrawable);
    }

    public void showScreensaver() {

        // No countdown starts while the player is idle or paused.
        if(!player.isPlaying())
            return;

        // A showing dialog is closed and any pending countdown cancelled before a new 15-second
        // one starts.
        if (screensaver != null && screensaver.isShowing()) {
            screensaver.dismiss();
        }

        if(timer!=null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread posts to the UI thread, and only while the fragment is attached
                // to an activity.
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            getScreensaver();
                        }
                });
            }
        }, SCREEN_SAVER_DELAY);

    }

    private void getScreensaver() {
        // onPause drops a showing screensaver, and none is made again until the view is.
        if (screensaver == null)
            return;
        // The image's fade loop is rebuilt and restarted each time the dialog is about to show.
        final ImageView imageView = screensaver.findViewById(R.id.image);
        setFadeAnimation(imageView);
        if (screensaver != null && !screensaver.isShowing()) {
            screensaver.show();
        }
    }

    private void setFadeAnimation(final ImageView imageView) {
        // fadeIn takes the image from opaque to transparent in 1000 ms, and fadeOut brings it
        // back. Each listener starts the other, so the image pulses with a 2000 ms period for as
        // long as it animates.
        fadeIn = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(1000);

        fadeOut = new AlphaAnimation(0.0f, 1.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(fadeIn);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(fadeOut);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        imageView.setAnimation(fadeIn);
        imageView.startAnimation(fadeIn);
    }

    @SuppressLint("NewApi")
    private void hideNavigationBar(Window window) {
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive sticky mode: content is laid out under the hidden status and navigation bars,
        // which reappear only briefly after a swipe.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(flags);
            final View decorView = window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Whenever the system bars come back, which clears the fullscreen flag, the
                    // same flags are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

}

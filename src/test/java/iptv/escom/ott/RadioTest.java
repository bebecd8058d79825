package iptv.escom.ott;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.fragments.RadioFragment;
import iptv.escom.ott.models.Constants;
import iptv.escom.ott.models.Radio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen from the home screen, its stations, playing and the screensaver. */
public class RadioTest extends PortalTestBase {

    @Test
    public void radioPlaysStopsSwitchesAndSleeps() throws Exception {
        ActivityController<MainExoPlayerActivity> aController = openRadio();
        Activity aRadio = aController.get();
        ListView aList = aRadio.findViewById(R.id.listView_radios);
        assertEquals(3, aList.getCount());
        for (int i = 0; i < 3; i++)
            assertEquals(station(aList, i).getName(), ((TextView) aList.getChildAt(i).findViewById(R.id.radio_item_name)).getText().toString());
        waitFor(() -> ((ImageView) aList.getChildAt(0).findViewById(R.id.radio_item_logo)).getDrawable() != null, 5000);

        ok(aRadio, aList, 0);
        assertPlaying(aRadio, aList, 0);
        ok(aRadio, aList, 0);
        assertFalse(RadioFragment.player.isPlaying());
        assertEquals(R.drawable.pause_radio, shadowOf(((ImageView) aRadio.findViewById(R.id.play_radio)).getDrawable()).getCreatedFromResId());
        ok(aRadio, aList, 0);
        ok(aRadio, aList, 1);
        assertPlaying(aRadio, aList, 1);

        // The screensaver's pulse never ends: with frames running on their own, idling would never finish.
        ShadowChoreographer.setPaused(true);
        long aStart = System.currentTimeMillis();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertTrue(System.currentTimeMillis() - aStart >= 14000);
        Dialog aScreensaver = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // one frame attaches its window
        // Back, the remote's key for leaving an overlay, closes it (the dialog has no other key handling).
        aScreensaver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        aScreensaver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(aScreensaver.isShowing());
        assertTrue(RadioFragment.player.isPlaying());

        // A key restarts the countdown. Left while the screensaver shows, the countdown stops; back
        // and playing again, the countdown that ends finds no screensaver to show.
        press(aRadio, KeyEvent.KEYCODE_DPAD_DOWN);
        timerTasks(RadioFragment.class).get(0).run();
        assertTrue(aScreensaver.isShowing());
        aController.pause();
        assertTrue(timerTasks(RadioFragment.class).isEmpty());
        aController.resume();
        ok(aRadio, aList, 0);
        // Frames run only as the clock moves: one lays out the resumed screen, and the player's
        // prepared callback, waiting behind that layout, runs then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertPlaying(aRadio, aList, 0);
        timerTasks(RadioFragment.class).get(0).run();
        idle();
        assertTrue(RadioFragment.player.isPlaying());

        press(aRadio, KeyEvent.KEYCODE_BACK);
        assertTrue(aRadio.isFinishing());
        aController.pause();
        assertFalse(RadioFragment.player.isPlaying());
        aController.stop().destroy();
    }

    /** The station without movie_link is listed, and OK on it plays nothing and says there is no
     * subscription; one whose link fails plays nothing. */
    @Test
    public void stationWithoutLink() {
        ActivityController<MainExoPlayerActivity> aController = openRadio();
        Activity aRadio = aController.get();
        ListView aList = aRadio.findViewById(R.id.listView_radios);
        assertEquals("Народна музика", station(aList, 2).getName());
        assertNull(station(aList, 2).getMovieLink());
        ok(aRadio, aList, 2);
        assertEquals(aRadio.getString(R.string.no_active_subscription), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RadioFragment.player).getDataSource());
        // A link the player can't take leaves it idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(station(aList, 0).getMovieLink()), new IOException());
        ok(aRadio, aList, 0);
        assertFalse(RadioFragment.player.isPlaying());
        aController.pause().stop().destroy();
    }

    /** Paid sign-in, then the home screen's radio entry; the stand-in's streams are known to the media player. */
    private ActivityController<MainExoPlayerActivity> openRadio() {
        Portal.setPaid(true);
        Activity aHome = signIn("123456");
        aHome.findViewById(R.id.home_radio).performClick();
        Intent aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainExoPlayerActivity> aController = Robolectric.buildActivity(MainExoPlayerActivity.class, aNext).setup();
        idle();
        for (int i = 1; i <= 2; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.RADIO_PORTAL + "radio/" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return aController;
    }

    private static void assertPlaying(Activity aRadio, ListView aList, int aPos) {
        idle();
        assertTrue(RadioFragment.player.isPlaying());
        assertEquals(DataSource.toDataSource(station(aList, aPos).getMovieLink()), shadowOf(RadioFragment.player).getDataSource());
        assertEquals(station(aList, aPos).getName(), ((TextView) aRadio.findViewById(R.id.radioName)).getText().toString());
        assertEquals(R.drawable.play_radio, shadowOf(((ImageView) aRadio.findViewById(R.id.play_radio)).getDrawable()).getCreatedFromResId());
    }

    private static Radio station(ListView aList, int aPos) {
        return (Radio) aList.getItemAtPosition(aPos);
    }

    /** OK on the row at aPos, focused as the viewer would with the D-pad. */
    private static void ok(Activity aRadio, ListView aList, int aPos) {
        View aRow = aList.getChildAt(aPos);
        assertTrue(aRow.requestFocus());
        press(aRadio, KeyEvent.KEYCODE_DPAD_CENTER);
        idle();
    }

    private static void press(Activity anActivity, int aKey) {
        anActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKey));
        anActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aKey));
    }

    /** Runs the main looper a frame at a time until aCheck holds; the screensaver's java.util.Timer
     * runs on wall-clock time. The frame matters once frames are paused: a layout that a late image
     * asks for holds back every message posted after it until a frame lays it out. */
    private static void waitFor(java.util.function.BooleanSupplier aCheck, long aMillis) throws InterruptedException {
        long anEnd = System.currentTimeMillis() + aMillis;
        while (!aCheck.getAsBoolean() && System.currentTimeMillis() < anEnd) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(aCheck.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

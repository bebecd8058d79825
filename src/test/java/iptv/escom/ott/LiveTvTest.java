package iptv.escom.ott;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.domain.EPGChannel;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live TV and the single-channel refresh, driven by the keys a viewer
 * presses on the screen the home screen opens.
 */
public class LiveTvTest extends PortalTestBase {

    @Test
    public void okPlaysTheChannelsHdLinkAndFillsTheHeader() {
        Activity aTv = openTv(signIn("123456"));
        assertEquals("001", rowText(0, R.id.number));
        assertEquals("005", rowText(4, R.id.number));
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(playing().endsWith("/live/1-hd.m3u8"));
        assertEquals("Новинарски канал", text(aTv, R.id.channel_name));
        assertEquals("001", text(aTv, R.id.channel_number));
        assertEquals(rowText(0, R.id.description), text(aTv, R.id.event_title));
        assertNotEquals(aTv.getString(R.string.no_program), text(aTv, R.id.event_title));

        // Channel 5 has no link: the first key shows the list again, then down to it and OK.
        press(aTv, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 4; i++)
            press(aTv, KeyEvent.KEYCODE_DPAD_DOWN);
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(aTv.getString(R.string.no_active_subscription),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void aLockedChannelKeepsItsLockAfterAReloadAndPlaysOnlyWithThePin() {
        Activity aTv = openTv(signIn("123456"));
        press(aTv, KeyEvent.KEYCODE_DPAD_LEFT);
        enterPin("0000");
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lock).getVisibility());

        aTv = openTv(follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lock).getVisibility());
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        enterPin("1234");
        assertEquals(aTv.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertNull(MainExoPlayerActivity.playerView.getPlayer().getCurrentMediaItem());
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        enterPin("0000");
        assertTrue(playing().endsWith("/live/1-hd.m3u8"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void pinDigitsFillSlotsZeroTwoFourSixDeleteClearsTheLastAndBackCloses() {
        Activity aTv = openTv(signIn("123456"));
        press(aTv, KeyEvent.KEYCODE_DPAD_LEFT);
        Dialog aDialog = ShadowDialog.getLatestDialog();
        press(aDialog, KeyEvent.KEYCODE_1);
        press(aDialog, KeyEvent.KEYCODE_2);
        assertEquals("1\u00A02\u00A0_\u00A0_", pinText(aDialog));
        press(aDialog, KeyEvent.KEYCODE_DEL);
        press(aDialog, KeyEvent.KEYCODE_3);
        press(aDialog, KeyEvent.KEYCODE_4);
        assertEquals("1\u00A03\u00A04\u00A0_", pinText(aDialog));
        press(aDialog, KeyEvent.KEYCODE_BACK);
        assertFalse(aDialog.isShowing());

        // A new dialog starts empty; the fourth digit hands the focus to OK.
        press(aTv, KeyEvent.KEYCODE_DPAD_LEFT);
        aDialog = ShadowDialog.getLatestDialog();
        assertEquals("_\u00A0_\u00A0_\u00A0_", pinText(aDialog));
        for (int aKey : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8})
            press(aDialog, aKey);
        assertEquals("5\u00A06\u00A07\u00A08", pinText(aDialog));
        assertTrue(aDialog.findViewById(R.id.ok).isFocused());
    }

    @Test
    public void aMovedChannelKeepsItsPlaceAfterTheNextLoad() {
        Activity aTv = openTv(signIn("123456"));
        press(aTv, KeyEvent.KEYCODE_PROG_YELLOW);
        press(aTv, KeyEvent.KEYCODE_DPAD_DOWN);
        press(aTv, KeyEvent.KEYCODE_BACK);
        // A refresh rebinds the list from the loaded data: the new order stays.
        ((MainExoPlayerActivity) aTv).updateDate();
        assertEquals("2,1,3,4,5", ids());

        openTv(follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals("2,1,3,4,5", ids());
    }

    @Test
    public void upOnTheFirstRowGoesToTheLastAndDownOnTheLastBackToTheFirst() {
        Activity aTv = openTv(signIn("123456"));
        press(aTv, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(row(4).hasFocus());
        press(aTv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(row(0).hasFocus());
    }

    @Test
    public void aFailedStreamFetchesThatChannelAgain() throws Exception {
        Activity aTv = openTv(signIn("123456"));
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        // The portal now gives channel 1 another link; its playlist's segment is not served.
        Portal.setChannelsFile("channels-relinked.json");
        Player aPlayer = MainExoPlayerActivity.playerView.getPlayer();
        for (int i = 0; i < 300 && aPlayer.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(5, tvList().getCount());
        // The first key shows the list again, the second plays the channel with its new link.
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        press(aTv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(playing().endsWith("/live/1-hd-new.m3u8"));
    }

    @Before
    public void paid() {
        Portal.setPaid(true);
    }

    /** The last screen's player stops, so no late error of it reaches the next test. */
    @After
    public void stopPlayer() {
        MainExoPlayerActivity.playerView.getPlayer().stop();
    }

    /** From the home screen (after a load), OK on TV: the live TV screen. */
    private Activity openTv(Activity aHome) {
        aHome.findViewById(R.id.home_tv).performClick();
        return follow(aHome);
    }

    /**
     * A key pressed and released. Robolectric's Activity.getCurrentFocus() answers only what a test
     * set, so it is given the focused view first, as the device would answer.
     */
    private static void press(Window.Callback aTarget, int aKey) {
        if (aTarget instanceof Activity) {
            Activity anActivity = (Activity) aTarget;
            shadowOf(anActivity).setCurrentFocus(anActivity.getWindow().getDecorView().findFocus());
        }
        aTarget.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKey));
        aTarget.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aKey));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PIN typed into the dialog just opened, then OK (focused after the fourth digit). */
    private static void enterPin(String aPin) {
        Dialog aDialog = ShadowDialog.getLatestDialog();
        for (char aDigit : aPin.toCharArray())
            press(aDialog, KeyEvent.KEYCODE_0 + aDigit - '0');
        press(aDialog, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static String playing() {
        MediaItem anItem = MainExoPlayerActivity.playerView.getPlayer().getCurrentMediaItem();
        return anItem.localConfiguration.uri.toString();
    }

    private static ListView tvList() {
        return MainExoPlayerActivity.tvList;
    }

    private static View row(int aPosition) {
        return tvList().getChildAt(aPosition - tvList().getFirstVisiblePosition());
    }

    private static String rowText(int aPosition, int anId) {
        return ((TextView) row(aPosition).findViewById(anId)).getText().toString();
    }

    private static String text(Activity anActivity, int anId) {
        return ((TextView) anActivity.findViewById(anId)).getText().toString();
    }

    private static String pinText(Dialog aDialog) {
        return ((TextView) aDialog.findViewById(R.id.pin)).getText().toString();
    }

    private static String ids() {
        StringBuilder anIds = new StringBuilder();
        for (int i = 0; i < tvList().getCount(); i++)
            anIds.append(i > 0 ? "," : "").append(((EPGChannel) tvList().getItemAtPosition(i)).getId());
        return anIds.toString();
    }
}

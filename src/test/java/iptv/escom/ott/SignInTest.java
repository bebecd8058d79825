/*
 * Each test drives sign-in against the Portal HTTP server, first switching it to paid or to the
 * channel-less file where needed, and then checks three things: which screen results, what
 * MainActivity's static guide fields hold, and what ends up in the default SharedPreferences.
 * Screens started along the way are read from the application's started-activity queue through
 * nextStarted, and each call takes one intent off that queue. The daily refresh test runs the
 * ExecuteUpdateCache timer tasks by hand on the test thread instead of waiting for their time.
 */
package iptv.escom.ott;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import iptv.escom.ott.activities.EscomHomeActivity;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.ExecuteUpdateCache;
import iptv.escom.ott.activities.login.LoginActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.fragments.RadioFragment;
import iptv.escom.ott.models.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in, start again with the saved code, the home screen, the daily refresh.
 */
public class SignInTest extends PortalTestBase {

    /**
     * The default preferences of the Robolectric application, where a successful sign-in stores
     * the code under PREF_EMAIL and the token under PREF_TOKEN.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void paidCodeReachesHomeWithChannelsAndGuide() {
        Portal.setPaid(true);
        Activity aScreen = signIn("123456");
        assertEquals(EscomHomeActivity.class, aScreen.getClass());
        // All five channels, the one without programme with placeholders; eight days of guide.
        assertEquals(5, MainActivity.epgDataToday.size());
        assertEquals(5, MainActivity.epg.getEpgData().getChannelCount());
        EPGChannel aFirst = MainActivity.epgDataToday.keySet().iterator().next();
        List<EPGEvent> aEvents = MainActivity.epg.getEpgData().getEvents(aFirst.getId());
        // Portal sends the days starting with tomorrow, yet here the channel's events must start
        // on MainActivity.lastDate and end on dateTomorrow, both compared as keyFormatter day
        // keys, so the app reorders what it receives.
        assertEquals(MainActivity.keyFormatter.format(MainActivity.lastDate), aEvents.get(0).getDate());
        assertEquals(MainActivity.keyFormatter.format(MainActivity.dateTomorrow), aEvents.get(aEvents.size() - 1).getDate());
        assertEquals("123456", prefs.getString(Constants.PREF_EMAIL, ""));
        // The saved token must match the one LoginActivity keeps in its static TOKEN field.
        assertEquals(LoginActivity.TOKEN, prefs.getString(Constants.PREF_TOKEN, ""));
    }

    @Test
    public void unpaidCodeShowsInactiveDialogWithMac() {
        // Without setPaid the portal answers every login with "active":0, so sign-in stops on the
        // inactive dialog.
        Activity aScreen = signIn("123456");
        assertEquals(LoginActivity.class, aScreen.getClass());
        Dialog aDialog = ShadowDialog.getLatestDialog();
        assertTrue(aDialog.isShowing());
        String aMac = ((TextView) aDialog.findViewById(R.id.message2)).getText().toString();
        // The MAC must be six upper-case hex pairs joined by colons, e.g. 0A:1B:2C:3D:4E:5F, and
        // must equal what a fresh LoginActivity computes.
        assertTrue(aMac, aMac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(new LoginActivity().getEthernetMacAddress(), aMac);
        // No guide is loaded for an inactive code.
        assertNull(MainActivity.epgDataToday);
        // Reload, focused, goes back to the sign-in screen with the remote's OK.
        assertTrue(aDialog.findViewById(R.id.reload).isFocused());
        aDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        aDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(aDialog.isShowing());
        // Reload relaunches LoginActivity as the next started screen.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongCodeSaysSoAndStaysOnSignIn() {
        Portal.setPaid(true);
        // Portal answers "result":"error" for a code that is neither in codes.json nor a token it
        // issued.
        Activity aScreen = signIn("000000");
        assertEquals(LoginActivity.class, aScreen.getClass());
        assertFalse(aScreen.isFinishing());
        assertEquals(aScreen.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // A rejected code leaves nothing saved.
        assertFalse(prefs.contains(Constants.PREF_EMAIL));
    }

    /** The load's answer is an error (no channels): the code is not saved as a valid sign-in. */
    @Test
    public void failedLoadAfterSignInSavesNoCode() {
        Portal.setPaid(true);
        // With this file the tv answer carries no channels, so the load after a good login fails.
        Portal.setChannelsFile("channels-none.json");
        assertEquals(LoginActivity.class, signIn("123456").getClass());
        assertFalse(prefs.contains(Constants.PREF_EMAIL));
    }

    @Test
    public void savedCodeSkipsSignIn() {
        Portal.setPaid(true);
        signIn("123456");
        // Clearing the static guide means the size check below only passes if the new launch loads
        // it again.
        MainActivity.epgDataToday = null;
        // A new start: the launcher goes straight to the home screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EscomHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Exactly one screen is started, the home screen.
        assertNull(nextStarted());
        assertEquals(5, MainActivity.epgDataToday.size());
    }

    @Test
    public void portalWithoutChannelsEndsOnNoProgrammeWithoutLooping() {
        Portal.setPaid(true);
        Portal.setChannelsFile("channels-none.json");
        // Preferences are written directly, as if an earlier sign-in had saved them.
        prefs.edit().putString(Constants.PREF_EMAIL, "123456").putString(Constants.PREF_TOKEN, "saved").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent aNext = nextStarted();
        // The first launch hands on to MainActivity again; the second instance must settle on the
        // no-programme message with retry and start nothing else, which rules out an endless
        // restart.
        assertEquals(MainActivity.class.getName(), aNext.getComponent().getClassName());
        Activity aScreen = Robolectric.buildActivity(MainActivity.class, aNext).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
        assertTrue(aScreen.findViewById(R.id.no_program_message).isShown());
        assertTrue(aScreen.findViewById(R.id.retry).isShown());
    }

    @Test
    public void homeOpensLiveTvAndRadio() {
        Portal.setPaid(true);
        Activity aHome = signIn("123456");
        aHome.findViewById(R.id.home_tv).performClick();
        Activity aTv = follow(aHome);
        assertEquals(MainExoPlayerActivity.class, aTv.getClass());
        aHome.findViewById(R.id.home_radio).performClick();
        Activity aRadio = follow(aHome);
        assertEquals(MainExoPlayerActivity.class, aRadio.getClass());
        // The radio entry opens the same player activity, hosting RadioFragment in
        // framelayout_tv_content1.
        assertTrue(((MainExoPlayerActivity) aRadio).getSupportFragmentManager()
                .findFragmentById(R.id.framelayout_tv_content1) instanceof RadioFragment);
    }

    @Test
    public void dailyRefreshRunsAfterMidnightAndRechecksLogin() throws Exception {
        // Tasks that existed before this test are subtracted from every later list, so only those
        // scheduled here are counted.
        List<TimerTask> aBefore = timerTasks(ExecuteUpdateCache.class);
        Portal.setPaid(true);
        signIn("123456");
        List<TimerTask> aTasks = timerTasks(ExecuteUpdateCache.class);
        aTasks.removeAll(aBefore);
        try {
            assertEquals(1, aTasks.size());
            ZoneId aZone = ZoneId.of(Constants.TIMEZONE_COUNTRY);
            ZonedDateTime aNow = ZonedDateTime.now(aZone);
            // The expected run is 00:00:03 in TIMEZONE_COUNTRY, moved to the next day once that
            // moment has passed: at 14:00 it is tomorrow's 00:00:03, while at 00:00:01 it is
            // today's.
            ZonedDateTime aNext = aNow.toLocalDate().atTime(0, 0, 3).atZone(aZone);
            if (!aNext.isAfter(aNow)) {
                aNext = aNext.plusDays(1);
            }
            long aOffset = aTasks.get(0).scheduledExecutionTime() - aNext.toInstant().toEpochMilli();
            // The scheduled time may be up to 30 seconds later than that moment, never earlier.
            assertTrue("offset " + aOffset, aOffset >= 0 && aOffset < 30000);

            // Still active: the guide is reloaded in update mode (no screen opens) and the next
            // refresh is scheduled.
            Map<EPGChannel, List<EPGEvent>> aOld = MainActivity.epgDataToday;
            aTasks.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(nextStarted());
            // A new map object shows that the guide was really reloaded and not kept.
            assertNotSame(aOld, MainActivity.epgDataToday);
            assertEquals(5, MainActivity.epgDataToday.size());
            List<TimerTask> aNew = timerTasks(ExecuteUpdateCache.class);
            aNew.removeAll(aBefore);
            aNew.removeAll(aTasks);
            // Running the refresh schedules exactly one follow-up task.
            assertEquals(1, aNew.size());
            // Each new task is added to aTasks so the finally block cancels it.
            aTasks.addAll(aNew);

            // The portal can't be reached (nothing listens on port 1): nothing opens, and the next
            // day's check is scheduled.
            String aPortal = Constants.TV_PORTAL;
            Constants.TV_PORTAL = "http://127.0.0.1:1/";
            aNew.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            // The portal URL is restored before any assertion, so a failure cannot leave it
            // pointing at the dead port.
            Constants.TV_PORTAL = aPortal;
            assertNull(nextStarted());
            List<TimerTask> aRetry = timerTasks(ExecuteUpdateCache.class);
            aRetry.removeAll(aBefore);
            aRetry.removeAll(aTasks);
            assertEquals(1, aRetry.size());
            aTasks.addAll(aRetry);
            // The retry aims at the same next refresh moment as the task it follows, within 30
            // seconds.
            assertEquals(aNew.get(0).scheduledExecutionTime(), aRetry.get(0).scheduledExecutionTime(), 30000);

            // No longer active: the launcher opens.
            Portal.setPaid(false);
            // Once the login recheck reports the code as inactive, the refresh opens the launcher.
            aRetry.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Cancelling every task this test scheduled keeps them from firing in later tests.
            for (TimerTask aTask : aTasks) {
                aTask.cancel();
            }
        }
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

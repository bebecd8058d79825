package iptv.escom.ott;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.fragments.TvProgramFragment;
import iptv.escom.ott.models.ConvertDay;
import iptv.escom.ott.services.RemeinderReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimerTask;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The programme guide (from the menu and the guide key) and reminders. The stand-in's
 * channel 1 keeps recordings and has events from 00:00 to 24:00 each day, the last at 21:00; its
 * channel 4 keeps none. The reminder receiver's package is instrumented so that its clock (and only
 * its clock) can be moved to the event's start.
 */
@Config(instrumentedPackages = "iptv.escom.ott.services")
public class GuideTest extends PortalTestBase {
    private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER;
    private MainExoPlayerActivity player;

    /** Menu, "ТВ програма": eight day tabs with today's selected on the event on air; Right past the
     * day's last event opens tomorrow, Left past its first comes back, the long-press dialog changes
     * day, red returns to the event on air and OK on it plays the channel live. */
    @Test
    public void guideFromMenuChangesDaysAndPlaysLive() {
        open(KeyEvent.KEYCODE_MENU);
        press(OK);
        assertEquals(8, tabs().getTabCount());
        assertEquals(6, tabs().getSelectedTabPosition());
        assertEquals("Днес", tabs().getTabAt(6).getText().toString());
        assertTrue(event().isCurrent());
        pressUntilTab(RIGHT, 7);
        assertEquals("00:00", event().getStartAsString());
        pressUntilTab(LEFT, 6);
        assertEquals("21:00", event().getStartAsString());
        changeDay(R.id.next_day_action);
        assertEquals(7, tabs().getSelectedTabPosition());
        changeDay(R.id.prev_day_action);
        changeDay(R.id.prev_day_action);
        assertEquals(5, tabs().getSelectedTabPosition());
        press(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(6, tabs().getSelectedTabPosition());
        assertTrue(event().isCurrent());
        press(OK);
        assertTrue(player.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(link().endsWith("/live/1-hd.m3u8"));
        assertTrue(player.getIsLive());
    }

    /** The guide key over the list shrinks the player; OK on a past event plays its recording on a
     * channel that keeps recordings and does nothing on one that keeps none. */
    @Test
    public void okOnPastEventPlaysOnlyRecordings() {
        open(KeyEvent.KEYCODE_GUIDE);
        assertEquals((player.getResources().getDisplayMetrics().widthPixels - 150) / 3, MainExoPlayerActivity.playerView.getLayoutParams().width);
        pressUntilTab(LEFT, 5);
        String aLink = link();
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, MainActivity.epg.getCurrentChannel().getId());
        press(OK);
        assertEquals(aLink, link());
        assertTrue(player.getSupportFragmentManager().getFragments().get(0) instanceof TvProgramFragment);
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_UP);
        EPGEvent aPast = event();
        press(OK);
        assertTrue(link().endsWith("/rec/1/" + aPast.getStart() / 1000 + ".m3u8"));
        assertFalse(player.getIsLive());
    }

    /** No day before the sixth back and none after tomorrow: neither by the keys nor in the dialog. */
    @Test
    public void daysRunFromSixBackToTomorrow() {
        open(KeyEvent.KEYCODE_GUIDE);
        for (int i = 0; i < 60; i++) press(LEFT);
        assertEquals(0, tabs().getSelectedTabPosition());
        assertEquals(MainActivity.keyFormatter.format(MainActivity.lastDate), MainActivity.epg.dateBack);
        assertEquals("00:00", event().getStartAsString());
        assertEquals(View.GONE, dayDialog().findViewById(R.id.prev_day_action).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < 60; i++) press(RIGHT);
        assertEquals(7, tabs().getSelectedTabPosition());
        assertEquals(MainActivity.keyFormatter.format(MainActivity.dateTomorrow), MainActivity.epg.dateBack);
        assertEquals("21:00", event().getStartAsString());
        Dialog aDialog = dayDialog();
        assertEquals(View.GONE, aDialog.findViewById(R.id.next_day_action).getVisibility());
        assertEquals(View.VISIBLE, aDialog.findViewById(R.id.prev_day_action).getVisibility());
    }

    /** ConvertDay: a yyyyMMdd day to its Bulgarian weekday, Monday to Sunday; a Bulgarian name in
     * any case comes back as the resource spells it; an unknown word unchanged. */
    @Test
    public void convertDayNamesWeekdays() {
        Context aContext = RuntimeEnvironment.getApplication();
        String[] aNames = {"Понеделник", "Вторник", "Сряда", "Четвъртък", "Петък", "Събота", "Неделя"};
        for (int i = 0; i < 7; i++) {
            assertEquals(aNames[i], ConvertDay.changeDayFormat("202612" + (14 + i), aContext));
        }
        assertEquals("Сряда", ConvertDay.printDay("СРЯДА", aContext));
        assertEquals("Holiday", ConvertDay.printDay("Holiday", aContext));
    }

    /** OK on a future event sets its reminder (mark, PREF_REMINDERS, alarm at its start), OK again
     * removes it; set again, its alarm at its start shows the dialog listing it and the
     * notification, and takes the entry out of PREF_REMINDERS. */
    @Test
    public void reminderIsSetRemovedAndShown() {
        open(KeyEvent.KEYCODE_GUIDE);
        pressUntilTab(RIGHT, 7);
        EPGEvent aEvent = event();
        press(OK);
        assertEquals("1_" + aEvent.getStart() + ";", reminders());
        assertEquals(View.VISIBLE, player.findViewById(R.id.reminder_event).getVisibility());
        ShadowAlarmManager.ScheduledAlarm aAlarm = alarms().get(0);
        assertEquals(aEvent.getStart(), aAlarm.getTriggerAtMs());
        press(OK);
        assertEquals("", reminders());
        assertEquals(View.GONE, player.findViewById(R.id.reminder_event).getVisibility());
        press(OK);
        fire(alarms().get(0), aEvent);
        ListView aList = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.reminder_list);
        assertTrue(MainExoPlayerActivity.reminder_dialog.isShowing());
        assertEquals(1, aList.getAdapter().getCount());
        View aRow = aList.getAdapter().getView(0, null, aList);
        assertEquals(aEvent.getTitle(), ((TextView) aRow.findViewById(R.id.reminder_title)).getText().toString());
        assertEquals("Новинарски канал", ((TextView) aRow.findViewById(R.id.reminder_channel)).getText().toString());
        List<Notification> aNotes = shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, aNotes.size());
        assertEquals(aEvent.getFullTitle(), aNotes.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("", reminders());
        // Another channel's entry that ends in this one's is not taken for it.
        MainActivity.reminders = "11_" + aEvent.getStart() + ";";
        press(OK);
        assertEquals("11_" + aEvent.getStart() + ";1_" + aEvent.getStart() + ";", reminders());
        press(OK);
        assertEquals("11_" + aEvent.getStart() + ";", reminders());
    }

    /** Entries are one per event, in order, each alarm carrying its entry's index; removing one keeps
     * the others; the mark follows the selected event; an alarm removes only the entry it is due for. */
    @Test
    public void reminderEntriesToggleOneByOne() {
        open(KeyEvent.KEYCODE_GUIDE);
        pressUntilTab(RIGHT, 7);
        EPGEvent aFirst = event();
        press(OK);
        press(RIGHT);
        EPGEvent aSecond = event();
        press(OK);
        press(RIGHT);
        press(OK);
        String aFirstEntry = "1_" + aFirst.getStart() + ";", aSecondEntry = "1_" + aSecond.getStart() + ";";
        String aThirdEntry = "1_" + event().getStart() + ";";
        assertEquals(aFirstEntry + aSecondEntry + aThirdEntry, reminders());
        List<ShadowAlarmManager.ScheduledAlarm> aAlarms = alarms();
        for (int i = 0; i < 3; i++) {
            assertEquals(i, shadowOf(aAlarms.get(i).operation).getSavedIntent().getIntExtra("id", -1));
        }
        press(LEFT);
        assertEquals(View.VISIBLE, player.findViewById(R.id.reminder_event).getVisibility());
        press(OK);
        assertEquals(aFirstEntry + aThirdEntry, reminders());
        // One added after the removal leaves the third's alarm at its time.
        press(RIGHT);
        press(RIGHT);
        press(OK);
        String aFourthEntry = "1_" + event().getStart() + ";";
        assertEquals(aFirstEntry + aThirdEntry + aFourthEntry, reminders());
        assertTrue(alarms().stream().anyMatch(anAlarm -> aThirdEntry.equals("1_" + anAlarm.getTriggerAtMs() + ";")));
        fire(aAlarms.get(0), aFirst);
        assertEquals(aThirdEntry + aFourthEntry, reminders());
    }

    /** An alarm while the player screen is gone, before anything set up the image loader, sets it
     * up and shows nothing. */
    @Test
    public void reminderWithoutPlayerScreen() {
        ImageLoader.getInstance().destroy();
        Context anApp = RuntimeEnvironment.getApplication();
        anApp.sendBroadcast(new Intent(anApp, RemeinderReceiver.class).putExtra("id", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** Without a loaded guide a day change asks for an update; the guide paused and resumed keeps one
     * redraw timer. */
    @Test
    public void guideWithoutDataAndAfterPauses() throws Exception {
        open(KeyEvent.KEYCODE_GUIDE);
        press(KeyEvent.KEYCODE_BACK);
        MainActivity.epg = null;
        List<TimerTask> aBefore = timerTasks(TvProgramFragment.class);
        press(KeyEvent.KEYCODE_GUIDE);
        press(LEFT);
        assertEquals(player.getString(R.string.please_update_tv_program), ShadowToast.getTextOfLatestToast());
        controller.pause().resume().pause().resume();
        List<TimerTask> aTimers = timerTasks(TvProgramFragment.class);
        aTimers.removeAll(aBefore);
        assertEquals(1, aTimers.size());
    }

    /** Signs in (paid), opens live TV and opens the guide with the key given. */
    private void open(int key) {
        Portal.setPaid(true);
        android.app.Activity aHome = signIn("123456");
        aHome.findViewById(R.id.home_tv).performClick();
        player = (MainExoPlayerActivity) follow(aHome);
        press(key);
    }

    private void press(int key) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idleSecond();
    }

    /** Runs what is due, then what a second later is (a day change blocks the keys for a second). */
    private static void idleSecond() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressUntilTab(int key, int tab) {
        for (int i = 0; i < 12 && tabs().getSelectedTabPosition() != tab; i++) press(key);
        assertEquals(tab, tabs().getSelectedTabPosition());
    }

    /** A long OK, then the dialog's button. */
    private void changeDay(int button) {
        dayDialog().findViewById(button).performClick();
        idleSecond();
    }

    private Dialog dayDialog() {
        KeyEvent aDown = new KeyEvent(KeyEvent.ACTION_DOWN, OK);
        player.dispatchKeyEvent(aDown);
        player.dispatchKeyEvent(KeyEvent.changeTimeRepeat(aDown, aDown.getEventTime(), 1, KeyEvent.FLAG_LONG_PRESS));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, OK));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Fires the alarm with the receiver's clock at the event's start. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm, EPGEvent event) {
        SystemClock.setCurrentTimeMillis(event.getStart());
        shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private TabLayout tabs() {
        return player.findViewById(R.id.tab_layout);
    }

    private static EPGEvent event() {
        return MainActivity.epg.getCurrentEvent();
    }

    private static String reminders() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PREF_REMINDERS", null);
    }

    private static String link() {
        com.google.android.exoplayer2.MediaItem aItem = MainExoPlayerActivity.playerView.getPlayer().getCurrentMediaItem();
        return aItem == null ? null : aItem.localConfiguration.uri.toString();
    }
}

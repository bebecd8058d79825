/*
 * Builds a guide reply as JSON and runs it through EpgController.saveData and getEPGDataAll, then
 * checks the resulting channels and events. The load also fills the static
 * MainActivity.epgDataToday. load sets the static MainActivity dates the controller reads, then
 * locks two channels, before each test. The helpers build days and events with their times in
 * Constants.TIMEZONE_COUNTRY, so dates line up with the controller's day boundaries. Channel
 * order, links, locks and events are read from the returned map.
 */
package iptv.escom.ott;

import android.content.Context;

import androidx.preference.PreferenceManager;

import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.EpgController;
import iptv.escom.ott.adapters.SortChannelsByPrefIds;
import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.epg.misc.EPGDataImpl;
import iptv.escom.ott.models.Constants;
import iptv.escom.ott.models.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the load rests on: EpgController's padding and merging of the guide, its link choice
 * and lock rule, and SortChannelsByPrefIds.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {

    private static final ZoneId ZONE = ZoneId.of(Constants.TIMEZONE_COUNTRY);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller.
     */
    private final EpgController controller = new EpgController(context);
    private List<EPGChannel> channels;
    private Map<EPGChannel, List<EPGEvent>> data;

    /** Loads a reply as GetEPG does: channel 11 has three days (one outside the eight), 12-14 none. */
    @Before
    public void load() throws Exception {
        // Six days back to tomorrow gives the window of eight days: six past days, today and
        // tomorrow.
        MainActivity.lastDate = new Date(System.currentTimeMillis() - 6 * 86400000L);
        MainActivity.dateTomorrow = new Date(System.currentTimeMillis() + 86400000L);
        // A fresh map, so today's events from an earlier test do not carry over.
        MainActivity.epgDataToday = new LinkedHashMap<>();
        // Local locks are set before the load. Channel 12 has pin 0 and channel 14 has pin 2, so
        // the pin rule decides what happens to each lock.
        Util.lockChannel(context, 12);
        Util.lockChannel(context, 14);
        // Channel 11 has today, six days back and twenty days back, the last outside the window.
        // Channel 12 has a blank HD link, channel 13 only a plain link and channel 14 no link.
        JSONArray aItems = new JSONArray()
                .put(channel(11, "Едно", 0, "h11", "s11", null).put("program", new JSONArray()
                        .put(day(0, event(0, "10:00", "11:00", "Новини")))
                        .put(day(6, event(6, "06:00", "07:00", "Сутрин")))
                        .put(day(20, event(20, "01:00", "02:00", "Старо")))))
                .put(channel(12, "Две", 0, "  ", "s12", null))
                .put(channel(13, "Три", 1, "", null, "p13"))
                .put(channel(14, "Четири", 2, null, null, null));
        data = controller.getEPGDataAll(controller.saveData(new JSONObject().put("result", "success").put("items", aItems)));
        // The keys of the returned map come in channel load order.
        channels = new ArrayList<>(data.keySet());
    }

    @Test
    public void shortReplyIsPaddedAndMergedIntoEightDays() {
        assertEquals(4, channels.size());
        EPGChannel aOne = channels.get(0);
        List<EPGEvent> aEvents = data.get(aOne);
        // Filler from midnight six days back, the given event, 24 placeholders for each of the five
        // missing past days, today's event, 24 for tomorrow; the day outside the eight is dropped.
        assertEquals(1 + 1 + 5 * 24 + 1 + 24, aEvents.size());
        assertEquals("Едно", aEvents.get(0).getTitle());
        // The filler runs from midnight to 06:00, where the first real event starts.
        assertEquals(millis(6, "00:00"), aEvents.get(0).getStart());
        assertEquals(millis(6, "06:00"), aEvents.get(0).getEnd());
        assertEquals("Сутрин", aEvents.get(1).getTitle());
        assertEquals("Едно", aEvents.get(2).getTitle());
        // The first placeholder after the real event belongs to five days back.
        assertEquals(key(5), aEvents.get(2).getDate());
        // millis(-1, ...) means tomorrow, so the last placeholder ends at 23:59 on tomorrow's
        // date.
        assertEquals(millis(-1, "23:59"), aEvents.get(aEvents.size() - 1).getEnd());
        // Today's events are kept apart; a channel without programme gets placeholders in its name.
        assertEquals("Новини", MainActivity.epgDataToday.get(aOne).get(0).getTitle());
        assertEquals(1, MainActivity.epgDataToday.get(aOne).size());
        EPGChannel aTwo = channels.get(1);
        // 8 days × 24 = 192 placeholders when a channel has no programme.
        assertEquals(8 * 24, data.get(aTwo).size());
        assertEquals(24, MainActivity.epgDataToday.get(aTwo).size());
        assertEquals("Две", MainActivity.epgDataToday.get(aTwo).get(0).getTitle());
        assertEquals("Три", data.get(channels.get(2)).get(0).getTitle());
        // Positions count from 0 in load order, so the fourth channel has position 3.
        assertEquals(3, channels.get(3).getPosition());
    }

    @Test
    public void linkIsHdElseSdElsePlain() {
        assertEquals("h11", channels.get(0).getMovieLink());
        // A whitespace-only HD link counts as missing, so the SD link is chosen.
        assertEquals("s12", channels.get(1).getMovieLink());
        assertEquals("p13", channels.get(2).getMovieLink());
        // With none of the three keys present, the link is the empty string.
        assertEquals("", channels.get(3).getMovieLink());
    }

    @Test
    public void pinZeroKeepsLocalLockOneLocksOtherUnlocks() {
        assertFalse(channels.get(0).isLocked());
        // Pin 0 keeps the local lock set in load.
        assertTrue(channels.get(1).isLocked());
        assertTrue(channels.get(2).isLocked());
        // Pin 2 clears channel 14's local lock.
        assertFalse(channels.get(3).isLocked());
    }

    @Test
    public void channelsFollowSavedOrder() {
        // Example: with "13,99,11", 13 comes first, then 11; 99 matches no channel and is skipped.
        // The unlisted 12 and 14 follow in load order. commit writes before the next line reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.PREF_CHANNELS_LIST, "13,99,11").commit();
        List<EPGChannel> aSorted = new ArrayList<>(new SortChannelsByPrefIds(context, data).sort().keySet());
        assertEquals(Arrays.asList(channels.get(2), channels.get(0), channels.get(1), channels.get(3)), aSorted);
        // sort returns a new map and leaves data in its load order.
        assertEquals(channels, new ArrayList<>(data.keySet()));
        // Sorted before any guide exists: the loaded channels take the order all the same.
        MainActivity.epg = null;
        // sortData reorders epgDataToday even when no EPG object exists.
        MainActivity.epgDataToday = data;
        controller.sortData();
        assertEquals(aSorted, new ArrayList<>(MainActivity.epgDataToday.keySet()));
        // An empty saved list gives back the load order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constants.PREF_CHANNELS_LIST, "").commit();
        assertEquals(channels, new ArrayList<>(new SortChannelsByPrefIds(context, data).sort().keySet()));
    }

    /** Quotes, backslashes and dollar signs in names: placeholders carry the name as it is, and no
     * later channel is lost, with an empty programme or with days missing. */
    @Test
    public void namesWithJsonAndRegexCharactersKeepEveryChannel() throws Exception {
        // Channel 21 has a quote, "$1" and a backslash in its name and no programme. Channel 22
        // has "$0" and a single day of programme. Channel 23 comes after both.
        JSONArray aItems = new JSONArray()
                .put(channel(21, "Канал \"$1\" \\ 2", 0, "h", null, null))
                .put(channel(22, "Кино $0", 0, "h", null, null).put("program", new JSONArray().put(day(0, event(0, "10:00", "11:00", "Новини")))))
                .put(channel(23, "Три", 0, "h", null, null));
        // This reply has no "result" key.
        Map<EPGChannel, List<EPGEvent>> aData = controller.getEPGDataAll(controller.saveData(new JSONObject().put("items", aItems)));
        List<EPGChannel> aChannels = new ArrayList<>(aData.keySet());
        assertEquals(3, aChannels.size());
        // The first placeholder carries the name character for character.
        assertEquals("Канал \"$1\" \\ 2", aData.get(aChannels.get(0)).get(0).getTitle());
        assertEquals("Кино $0", aData.get(aChannels.get(1)).get(0).getTitle());
    }

    /** A title looked up among a channel's events, and an event by channel id and index. */
    @Test
    public void eventsFoundByTitleAndByChannelId() {
        // searchEventByTitle looks through the guide held in MainActivity.epg.
        MainActivity.epg = new EPG(context);
        MainActivity.epg.setEPGData(new EPGDataImpl(data));
        EPGChannel aTwo = channels.get(1);
        // The sixth placeholder of today has the title "Две"; the result is the first event with
        // that title in the full list, the same instance.
        assertSame(data.get(aTwo).get(0), controller.searchEventByTitle(aTwo, MainActivity.epgDataToday.get(aTwo).get(5)));
        // The event is found by channel id 12 and index 2 in that channel's full list.
        assertSame(data.get(aTwo).get(2), new EPGDataImpl(data).getEvent(12, 2));
    }

    /**
     * putOpt skips null values, so a missing link is an absent key rather than JSON null. The
     * empty program array is replaced by a later put.
     */
    private static JSONObject channel(long anId, String aName, int aPin, String anHd, String anSd, String aPlain) throws Exception {
        return new JSONObject().put("id", anId).put("name", aName).put("thumb", "logo/x.png").put("pin", aPin)
                .putOpt("movie_link_hd", anHd).putOpt("movie_link_sd", anSd).putOpt("movie_link", aPlain)
                .put("program", new JSONArray());
    }

    private static JSONObject day(int aDaysBack, JSONObject anEvent) throws Exception {
        // A day is an object whose only key is the yyyyMMdd date, holding an array of events.
        return new JSONObject().put(key(aDaysBack), new JSONArray().put(anEvent));
    }

    private static JSONObject event(int aDaysBack, String aHour, String anEnd, String aTitle) throws Exception {
        // hour and hour_end are the clock times; start and end are the same times in epoch
        // seconds.
        return new JSONObject().put("title", aTitle).put("hour", aHour).put("hour_end", anEnd).put("date", key(aDaysBack))
                .put("start", millis(aDaysBack, aHour) / 1000).put("end", millis(aDaysBack, anEnd) / 1000)
                .put("sub-title", "").put("desc", "").put("catalogtype", "").put("episode", "").put("chunk", "");
    }

    private static String key(int aDaysBack) {
        return LocalDate.now(ZONE).minusDays(aDaysBack).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    private static long millis(int aDaysBack, String aHour) {
        return LocalDate.now(ZONE).minusDays(aDaysBack).atTime(LocalTime.parse(aHour)).atZone(ZONE).toInstant().toEpochMilli();
    }
}

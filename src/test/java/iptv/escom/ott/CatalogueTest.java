/*
 * Drives the catalogue through remote keys on a landscape TV-sized screen, and tests LoadCatalog
 * and CatalogAdapter directly over a guide built from EVENTS. The UI tests sign in through the
 * inherited helpers, open live TV and reach the catalogue from the menu. They then read what is
 * shown through the focused view, the letter index and the tab labels. The direct tests put a
 * synthetic guide into the static MainActivity.epg before LoadCatalog runs, and then read the
 * static MainActivity.catalogData it fills. Every key goes through press, which idles the main
 * looper after each key, so each assertion sees the screen after the previous key has been
 * handled.
 */
package iptv.escom.ott;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.LoadCatalog;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.CatalogAdapter;
import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.epg.misc.EPGDataImpl;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.CatalogType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import portal.Portal;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue of recorded films, serials and TV shows.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CatalogueTest extends PortalTestBase {

    /** A TV box: no touch mode, so keys move the focus. */
    @Before
    public void noTouchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void catalogueFromTheMenu() {
        Portal.setPaid(true);
        // Keeps the inherited background work queued in tasks instead of running it, so the
        // catalogue is still being loaded when the menu is first opened.
        isHeld = true;
        Activity a = signIn("123456");
        a.findViewById(R.id.home_tv).performClick();
        // From here a is the activity that home_tv started, the screen whose menu holds the
        // catalogue.
        a = follow(a);
        // LoadCatalog has not finished: the catalogue is refused.
        press(a, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(a.getString(R.string.please_update_catalog), ShadowToast.getTextOfLatestToast());
        // The refusal shows only a toast; no tab layout is inflated.
        assertNull(a.findViewById(R.id.tabs));
        // Checking isEmpty before each poll also runs anything a task queues while it runs, in
        // first-in, first-out order.
        while (!tasks.isEmpty())
            tasks.poll().run();
        // Delivers what the finished tasks posted back to the main thread before the catalogue is
        // asked for again.
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is still on the catalogue entry after the refusal, so a single OK retries it.
        press(a, KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList(a.getString(R.string.film), a.getString(R.string.serial), a.getString(R.string.tvshow)),
                Arrays.asList(tab(a, 0), tab(a, 1), tab(a, 2)));

        // Films: every recorded film, by title; the focus is on the letters, the third one jumps.
        List<String> aRecorded = new ArrayList<>();
        // The expected list comes from the guide itself: only film events with a non-empty chunk,
        // that is with a recording. Repeated titles stay, since each recording is a row of its
        // own.
        for (EPGChannel aChannel : MainActivity.epg.getEpgData().getChannels()) {
            for (EPGEvent anEvent : MainActivity.epg.getEpgData().getEvents(aChannel.getId())) {
                if (CatalogType.Film.name().equals(anEvent.getCatalogType()) && !anEvent.getChunk().isEmpty())
                    aRecorded.add(anEvent.getTitle());
            }
        }
        Collections.sort(aRecorded);
        ListView aList = shownList(a);
        assertEquals(aRecorded, titles(aList));
        // Child 2 of the letter index is the third letter; its text is the letter that OK should
        // jump to.
        String aLetter = ((TextView) index(aList).getChildAt(2)).getText().toString();
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        int aFirst = aList.getSelectedItemPosition();
        // The check of the previous title shows that the jump lands on the first title with that
        // letter and not a later one. It needs aFirst to be at least 1, which holds because
        // earlier letters have titles.
        assertTrue(aRecorded.get(aFirst).startsWith(aLetter) && !aRecorded.get(aFirst - 1).startsWith(aLetter));

        // Serials: each once; OK opens its episodes in episode order, Back returns to it.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        // shownList follows the focus, so after the key presses it returns the list of the page
        // now shown.
        aList = shownList(a);
        assertEquals(Arrays.asList("Под звездите", "Семейни тайни"), titles(aList));
        // Down to the second serial, then OK replaces the serial list with its episodes, and tab 1
        // takes the serial's title.
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Семейни тайни", tab(a, 1));
        assertTrue(aList.getCount() >= 6 && titles(aList).stream().allMatch("Семейни тайни"::equals));
        // Episodes are parsed as integers, so 10 comes after 9 rather than after 1. The strict
        // comparison also rules out a repeated episode.
        for (int i = 1; i < aList.getCount(); i++)
            assertTrue(Integer.parseInt(item(aList, i - 1).getEvent().getEpisode()) < Integer.parseInt(item(aList, i).getEvent().getEpisode()));
        press(a, KEYCODE_BACK);
        assertEquals(a.getString(R.string.serial), tab(a, 1));
        assertEquals("Семейни тайни", ((CatalogData) aList.getSelectedItem()).getTitle());
        // Two letters in the index, one for each serial's first letter: П and С.
        assertEquals(2, index(aList).getChildCount());

        // OK on an episode plays its recording; Back reopens the catalogue there, Back again
        // returns to the serial.
        press(a, KEYCODE_DPAD_CENTER);
        // The first OK reopened the serial's episodes. The selected episode is kept to compare
        // with what plays and with what is selected after returning.
        CatalogData anEpisode = (CatalogData) aList.getSelectedItem();
        press(a, KEYCODE_DPAD_CENTER);
        assertNull(a.findViewById(R.id.tabs));
        // The player must play the event's chunk exactly as it is stored.
        assertEquals(anEpisode.getEvent().getChunk(), MainExoPlayerActivity.playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        press(a, KEYCODE_BACK);
        assertEquals("Семейни тайни", tab(a, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition()));
        // CatalogData does not override equals, so this checks that the very same entry is
        // selected again.
        assertEquals(anEpisode, shownList(a).getSelectedItem());
        press(a, KEYCODE_BACK);
        assertEquals("Семейни тайни", ((CatalogData) shownList(a).getSelectedItem()).getTitle());

        // TV shows likewise, by date.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        aList = shownList(a);
        // Each show title appears once, sorted by title.
        assertEquals(Arrays.asList("Гласът на града", "Лице в лице", "Спортна седмица"), titles(aList));
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Лице в лице", tab(a, 2));
        assertTrue(aList.getCount() >= 2 && titles(aList).stream().allMatch("Лице в лице"::equals));
        for (int i = 1; i < aList.getCount(); i++)
            assertTrue(item(aList, i - 1).getEvent().getDate().compareTo(item(aList, i).getEvent().getDate()) < 0);
        press(a, KEYCODE_BACK);
        assertEquals(a.getString(R.string.tvshow), tab(a, 2));
        assertEquals("Лице в лице", ((CatalogData) aList.getSelectedItem()).getTitle());
        // Three letters, for Г, Л and С.
        assertEquals(3, index(aList).getChildCount());
        press(a, KEYCODE_BACK);
        // A last Back leaves the catalogue altogether.
        assertNull(a.findViewById(R.id.tabs));
    }

    /** The player screen re-created (as after a configuration change) with the catalogue open on TV
     * shows: its pages come back and the show page still opens a show under its own tab. */
    @Test
    public void catalogueComesBackWithItsScreen() {
        Portal.setPaid(true);
        signIn("123456").findViewById(R.id.home_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity is rebuilt from its intent under a controller so that it can be
        // recreated later. setup takes it through create, start and resume to visible.
        ActivityController<MainExoPlayerActivity> aController = Robolectric.buildActivity(MainExoPlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        press(aController.get(), KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // Five Rights end on the TV-show tab, the position checked after the rebuild.
        press(aController.get(), KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        // recreate destroys the activity and builds a new instance from its saved state. From here
        // on, a is that new instance.
        Activity a = aController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        // On the rebuilt pages, the second show must still open under tab 2.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Лице в лице", tab(a, 2));
    }

    /** "title|catalogtype|episode|yyyyMMdd HH:mm" on a channel with recordings; 2099 is not aired yet. */
    private static final String[] EVENTS = {
            "Б-филм|Film||20200101 20:00", "Сериал|Serial|2|20200101 09:00", "Сериал|Serial|2|20200101 22:00",
            "Сериал|Serial|10|20200102 09:00", "Сериал|Serial|10|20200103 09:00", "Сериал|Serial|3|20990101 09:00",
            "Скоро|Serial|1|20990101 10:00", "Б-филм|Film||20200102 20:00", "А-филм|Film||20990101 20:00",
            "Шоу|TvShow||20200102 20:00", "Шоу|TvShow||20200102 23:00", "Шоу|TvShow||20200101 20:00",
            "Без епизоди|Serial||20200102 10:00", "Без епизоди|Serial||20200102 22:00",
            "Без епизоди|Serial|1|20200102 09:00", "Без епизоди|Serial||20200101 10:00", "Новини|||20200101 19:00"};

    @Test
    public void loadCatalogDropsRepeats() {
        loadCatalog();
        // Films all kept; a serial's episode (or date, without one) and a show's date only once.
        assertEquals(Arrays.asList("Б-филм  20200101", "Б-филм  20200102", "А-филм  20990101"), describe(MainActivity.catalogData.get(CatalogType.Film.code)));
        // Example: Сериал episode 2 at 09:00 and 22:00 on 20200101 keeps only the first row, and
        // episode 10 keeps only 20200102. For Без епизоди, the two episode-less rows on 20200102
        // collapse into one, while episode 1 and 20200101 stay. Новини has no type and is left out
        // of every list.
        assertEquals(Arrays.asList("Сериал 2 20200101", "Сериал 10 20200102", "Сериал 3 20990101", "Скоро 1 20990101",
                "Без епизоди  20200102", "Без епизоди 1 20200102", "Без епизоди  20200101"), describe(MainActivity.catalogData.get(CatalogType.Serial.code)));
        // The two Шоу rows of 20200102 collapse into one; 20200101 is kept.
        assertEquals(Arrays.asList("Шоу  20200102", "Шоу  20200101"), describe(MainActivity.catalogData.get(CatalogType.TvShow.code)));
    }

    @Test
    public void catalogAdapterFiltersAndSorts() {
        loadCatalog();
        CatalogAdapter anAdapter = new CatalogAdapter();
        // By title: every film; serials and shows once each, when aired.
        assertEquals(Arrays.asList("А-филм  20990101", "Б-филм  20200101", "Б-филм  20200102"), describe(anAdapter.getAllEvents(CatalogType.Film)));
        List<CatalogData> aSerials = anAdapter.getAllEvents(CatalogType.Serial);
        // Скоро is left out because its only row is in 2099. Each serial is represented by its
        // first row, and Без епизоди sorts before Сериал.
        assertEquals(Arrays.asList("Без епизоди  20200102", "Сериал 2 20200101"), describe(aSerials));
        List<CatalogData> aShows = anAdapter.getAllEvents(CatalogType.TvShow);
        assertEquals(Arrays.asList("Шоу  20200102"), describe(aShows));
        // The aired ones of each: by episode number, or by date and start when one has no episode.
        assertEquals(Arrays.asList("Сериал 2 20200101", "Сериал 10 20200102"), describe(anAdapter.getAllSubEvents(aSerials.get(1).getId(), CatalogType.Serial)));
        // Rows without an episode sort by date and start: 20200101, then episode 1 at 09:00 on
        // 20200102, then the episode-less row at 10:00.
        assertEquals(Arrays.asList("Без епизоди  20200101", "Без епизоди 1 20200102", "Без епизоди  20200102"),
                describe(anAdapter.getAllSubEvents(aSerials.get(0).getId(), CatalogType.Serial)));
        assertEquals(Arrays.asList("Шоу  20200101", "Шоу  20200102"), describe(anAdapter.getAllSubEvents(aShows.get(0).getId(), CatalogType.TvShow)));
    }

    /** LoadCatalog over EVENTS, and a film of a channel without recordings. */
    private static void loadCatalog() {
        Gson aGson = new Gson();
        Map<EPGChannel, List<EPGEvent>> aData = new LinkedHashMap<>();
        // Only channel 1 has cod_program. The LinkedHashMap keeps channel 1 ahead of channel 2.
        aData.put(aGson.fromJson("{\"id\": 1, \"cod_program\": \"filmi\"}", EPGChannel.class),
                Arrays.stream(EVENTS).map(CatalogueTest::event).collect(Collectors.toList()));
        aData.put(aGson.fromJson("{\"id\": 2}", EPGChannel.class), Collections.singletonList(event("В-филм|Film||20200101 20:00")));
        // LoadCatalog reads the guide from this static field.
        MainActivity.epg = new EPG(RuntimeEnvironment.getApplication());
        MainActivity.epg.setEPGData(new EPGDataImpl(aData));
        new LoadCatalog(null).execute();
        // Lets what was posted to the main looper finish before catalogData is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EPGEvent event(String aRow) {
        // The -1 limit keeps empty fields even at the end of the row, so each row yields four
        // fields.
        String[] aFields = aRow.split("\\|", -1);
        JsonObject anEvent = new JsonObject();
        anEvent.addProperty("title", aFields[0]);
        anEvent.addProperty("catalogtype", aFields[1]);
        anEvent.addProperty("episode", aFields[2]);
        // The first eight characters give the yyyyMMdd date key.
        anEvent.addProperty("date", aFields[3].substring(0, 8));
        // The start is the row's time in epoch seconds. The end is one hour (3600 s) later.
        anEvent.addProperty("start", MainActivity.getDateStringPatternFormat(aFields[3], "yyyyMMdd HH:mm").getTime() / 1000L);
        anEvent.addProperty("end", anEvent.get("start").getAsLong() + 3600);
        // Gson binds these properties by EPGEvent's serialized names. No chunk is set.
        return new Gson().fromJson(anEvent, EPGEvent.class);
    }

    private static List<String> describe(List<CatalogData> aList) {
        // Title, episode and date joined by single spaces; an empty episode leaves two spaces.
        return aList.stream().map(e -> e.getTitle() + " " + e.getEvent().getEpisode() + " " + e.getEvent().getDate()).collect(Collectors.toList());
    }

    /** Presses keys on the remote: through the window's root, as the device delivers them. */
    static void press(Activity anActivity, int... aKeys) {
        // Going through the ViewRootImpl runs focus search and the window's own key handling, as
        // on a device.
        ViewRootImpl aRoot = anActivity.getWindow().getDecorView().getViewRootImpl();
        // A window without focus does not get the keys, so the root is told once that it has
        // gained focus.
        if (!anActivity.getWindow().getDecorView().hasWindowFocus())
            Shadow.<ShadowViewRootImpl>extract(aRoot).callWindowFocusChanged(true);
        for (int aKey : aKeys) {
            aRoot.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKey));
            aRoot.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, aKey));
            // Idling after each key lets focus moves and clicks posted by that key finish before
            // the next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list of the catalogue page that has the focus. */
    private static ListView shownList(Activity anActivity) {
        // Climbs from the focused view to the ViewPager's direct child, which is the shown page.
        // It fails if nothing has focus or the focus lies outside the pager.
        View aView = anActivity.getWindow().getDecorView().findFocus();
        while (aView.getParent() != anActivity.findViewById(R.id.viewPager))
            aView = (View) aView.getParent();
        return aView.findViewById(android.R.id.list);
    }

    private static ViewGroup index(ListView aList) {
        // The letter index sits beside the list, under the list's grandparent.
        return ((View) aList.getParent().getParent()).findViewById(R.id.list_index);
    }

    private static String tab(Activity anActivity, int aPosition) {
        return ((TabLayout) anActivity.findViewById(R.id.tabs)).getTabAt(aPosition).getText().toString();
    }

    private static CatalogData item(ListView aList, int aPosition) {
        return (CatalogData) aList.getItemAtPosition(aPosition);
    }

    private static List<String> titles(ListView aList) {
        List<String> aResult = new ArrayList<>();
        // The rows are read through the adapter, so rows scrolled out of view are counted too.
        for (int i = 0; i < aList.getCount(); i++)
            aResult.add(item(aList, i).getTitle());
        return aResult;
    }
}

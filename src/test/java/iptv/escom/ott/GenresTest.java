/*
 * Opens the menu's genre screen with remote keys and checks both the list of genres and the
 * channel list that a chosen genre leaves. genres reads each row through the adapter and also
 * checks the row's shown text. channels reads the shown number and the channel name of each row.
 * Each choice reopens the menu, so the selection carried between visits is checked as well.
 */
package iptv.escom.ott;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.models.Genres;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portal.Portal;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static iptv.escom.ott.CatalogueTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The genre screen of the menu filters the channel list by the portal's categories.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GenresTest extends PortalTestBase {

    @Test
    public void genreFromTheMenuFiltersChannels() {
        // Off touch mode, the D-pad keys move the focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Portal.setPaid(true);
        Activity a = signIn("123456");
        a.findViewById(R.id.home_tv).performClick();
        a = follow(a);
        // "All" first, then each category [id,"name"] of the portal; the current genre selected.
        press(a, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        ListView aGenres = a.findViewById(R.id.genres);
        assertEquals(Arrays.asList("-1 Всички", "3 Новини", "5 Спорт", "7 Филми", "9 Музика"), genres(aGenres));
        assertEquals(0, aGenres.getSelectedItemPosition());
        // The current genre is marked as activated, as well as selected.
        assertTrue(aGenres.getSelectedView().isActivated());

        // Down to Новини and OK closes the genre screen and filters the channels.
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertNull(a.findViewById(R.id.genres));
        // The numbers are counted within the filtered list: Общ канал shows 002 here but 004 when
        // all channels are listed.
        assertEquals(Arrays.asList("001 Новинарски канал", "002 Общ канал"), channels(a));

        // News stays selected; a genre that no channel has leaves an empty list.
        press(a, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // The screen opens on the genre chosen last, at position 1.
        assertEquals(1, ((ListView) a.findViewById(R.id.genres)).getSelectedItemPosition());
        // Three Downs from Новини reach Музика, which no channel has.
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList(), channels(a));

        press(a, KEYCODE_MENU, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // Four Ups from Музика go back to Всички, and every channel returns with its full
        // numbering.
        press(a, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("001 Новинарски канал", "002 Спортен канал", "003 Филмов канал", "004 Общ канал",
                "005 Архивен канал"), channels(a));
    }

    private static List<String> genres(ListView aList) {
        List<String> aResult = new ArrayList<>();
        for (int i = 0; i < aList.getCount(); i++) {
            Genres aGenre = (Genres) aList.getItemAtPosition(i);
            // getChildAt(i) matches the adapter position only while the list is scrolled to the
            // top, which holds for five rows.
            assertEquals(aGenre.getName(), ((TextView) aList.getChildAt(i)).getText().toString());
            aResult.add(aGenre.getId() + " " + aGenre.getName());
        }
        return aResult;
    }

    /** The rows of the channel list: number and channel. */
    private static List<String> channels(Activity anActivity) {
        ListView aList = anActivity.findViewById(R.id.tv_list);
        List<String> aResult = new ArrayList<>();
        for (int i = 0; i < aList.getCount(); i++) {
            TextView aNumber = aList.getChildAt(i).findViewById(R.id.number);
            aResult.add(aNumber.getText() + " " + ((EPGChannel) aList.getItemAtPosition(i)).getName());
        }
        return aResult;
    }
}

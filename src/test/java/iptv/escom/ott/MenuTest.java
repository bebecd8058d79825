/*
 * Signs in on a paid portal, opens live TV and presses Menu (openMenu), then checks the menu's
 * parts: the change-PIN dialog, driven by digit keys, with the stored PIN checked through
 * Util.isCorrectPin; the help panel; the auto-start checkbox, read back through a boot broadcast;
 * and exit. The lifecycle test uses the controller that PortalTestBase.follow last set, which is
 * the player screen's, so openMenu must run before it.
 */
package iptv.escom.ott;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.models.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu over the player; change PIN, help, auto-start and exit. */
public class MenuTest extends PortalTestBase {

    /**
     * A PIN as the dialog shows it: digits parted by no-break spaces, so the digits sit in slots
     * 0, 2, 4 and 6.
     */
    private static final String DEFAULT_PIN = "0\u00a00\u00a00\u00a00";
    private static final String NEW_PIN = "1\u00a02\u00a03\u00a04";

    @Test
    public void changePinFromProfileMenu() {
        Activity aPlayer = openMenu();
        Dialog aDialog = openChangePin(aPlayer);
        // Leaving the app and coming back keeps the one dialog.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Twelve digits fill the three four-slot fields in turn: current 0000, new 1234, confirm
        // 1234.
        type(aDialog, "000012341234");
        press(aDialog, KeyEvent.KEYCODE_DPAD_CENTER);
        idle();
        assertEquals("Успешно променихте пина. Нов пин: 1234", ShadowToast.getTextOfLatestToast());
        assertFalse(aDialog.isShowing());
        // The default no longer matches once a PIN is stored, so the new PIN replaced it.
        assertFalse(Util.isCorrectPin(aPlayer, DEFAULT_PIN));
        assertTrue(Util.isCorrectPin(aPlayer, NEW_PIN));
    }

    /** Wrong current PIN first, then an incomplete new PIN, then a mismatch; the reset confirm field takes keys again. */
    @Test
    public void changePinChecksInOrder() {
        Activity aPlayer = openMenu();
        Dialog aDialog = openChangePin(aPlayer);
        TextView aCurrent = aDialog.findViewById(R.id.current_pin);
        TextView aNew = aDialog.findViewById(R.id.new_pin);
        TextView aConfirm = aDialog.findViewById(R.id.confirm_new_pin);
        // The first four digits fill the current field as 1111, and the two left over go into the
        // new field, which shows them in its first two slots.
        type(aDialog, "111112");
        assertEquals("1\u00a02\u00a0_\u00a0_", aNew.getText().toString());
        ok(aDialog);
        assertEquals("Въведеният текущ пин е грешен!", ShadowToast.getTextOfLatestToast());
        assertTrue(aCurrent.isFocused());

        // After the wrong-current toast the focus is back on the current field, so four deletes
        // empty it.
        press(aDialog, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        // Now the current PIN is right, but the new field still holds only two digits, so the next
        // check fails on the new PIN.
        type(aDialog, "0000");
        ok(aDialog);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Новият пин е грешен"));
        assertTrue(aNew.isFocused());

        // The first two digits complete the new PIN as 1234, and 5678 goes to the confirm field,
        // so the two differ.
        type(aDialog, "345678");
        ok(aDialog);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Пина не съвпада"));
        assertEquals(aPlayer.getString(R.string.pin_empty), aConfirm.getText().toString());
        assertTrue(aConfirm.isFocused());
        // None of the failed attempts stored anything.
        assertTrue(Util.isCorrectPin(aPlayer, DEFAULT_PIN));

        // The confirm field was reset and focused, so these digits land there and match the new
        // PIN.
        type(aDialog, "1234");
        ok(aDialog);
        assertTrue(Util.isCorrectPin(aPlayer, NEW_PIN));
        assertFalse(aDialog.isShowing());
    }

    /** No stored PIN: only the slots 0, 2, 4 and 6 count against 0000, and a shorter PIN is wrong;
     * a stored PIN must match exactly. */
    @Test
    public void isCorrectPinWithAndWithoutStoredPin() {
        Application anApp = RuntimeEnvironment.getApplication();
        assertTrue(Util.isCorrectPin(anApp, DEFAULT_PIN));
        // The characters at 1, 3 and 5 are not compared, so this seven-character text passes as
        // 0000.
        assertTrue(Util.isCorrectPin(anApp, "0x0y0z0"));
        assertFalse(Util.isCorrectPin(anApp, NEW_PIN));
        // The same digits without separators are too short to pass.
        assertFalse(Util.isCorrectPin(anApp, "1234"));
        // With a PIN stored, the comparison is exact: the plain 1234 and the default both fail.
        Util.setPin(anApp, NEW_PIN);
        assertTrue(Util.isCorrectPin(anApp, NEW_PIN));
        assertFalse(Util.isCorrectPin(anApp, "1234"));
        assertFalse(Util.isCorrectPin(anApp, DEFAULT_PIN));
    }

    @Test
    public void helpAutoStartAndExit() {
        Activity aPlayer = openMenu();
        Application anApp = RuntimeEnvironment.getApplication();
        aPlayer.findViewById(R.id.button_help).performClick();
        idle();
        assertTrue(hasShownText(aPlayer, R.id.framelayout_help, aPlayer.getString(R.string.help_text)));
        press(aPlayer, KeyEvent.KEYCODE_BACK);
        idle();
        assertFalse(hasShownText(aPlayer, R.id.framelayout_help, aPlayer.getString(R.string.help_text)));

        // Before the checkbox is ticked, a boot broadcast starts no activity.
        assertNull(boot(anApp));
        press(aPlayer, KeyEvent.KEYCODE_MENU);
        idle();
        aPlayer.findViewById(R.id.button_profil).performClick();
        aPlayer.findViewById(R.id.button_auto_start).performClick();
        assertTrue(((CheckBox) aPlayer.findViewById(R.id.button_auto_start1)).isChecked());
        // The two Backs close the profile panel and then the main panel, which then leaves the
        // view tree, so findViewById returns null.
        press(aPlayer, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        idle();
        assertNull(aPlayer.findViewById(R.id.main_menu));
        press(aPlayer, KeyEvent.KEYCODE_MENU);
        idle();
        assertTrue(((CheckBox) aPlayer.findViewById(R.id.button_auto_start1)).isChecked());
        // With auto-start on, the boot broadcast starts the launcher activity.
        Intent aStarted = boot(anApp);
        assertEquals(MainActivity.class.getName(), aStarted.getComponent().getClassName());

        aPlayer.findViewById(R.id.button_exit).performClick();
        assertTrue(aPlayer.isFinishing());
    }

    /** Paid sign-in, live TV from the home screen, then the Menu key; the main panel shows. */
    private Activity openMenu() {
        Portal.setPaid(true);
        Activity aHome = signIn("123456");
        aHome.findViewById(R.id.home_tv).performClick();
        Activity aPlayer = follow(aHome);
        press(aPlayer, KeyEvent.KEYCODE_MENU);
        idle();
        assertTrue(aPlayer.findViewById(R.id.main_menu).isShown());
        assertTrue(aPlayer.findViewById(R.id.button_exit).isShown());
        return aPlayer;
    }

    private static Dialog openChangePin(Activity aPlayer) {
        aPlayer.findViewById(R.id.button_profil).performClick();
        assertTrue(aPlayer.findViewById(R.id.button_change_pin).isShown());
        aPlayer.findViewById(R.id.button_change_pin).performClick();
        idle();
        Dialog aDialog = ShadowDialog.getLatestDialog();
        assertTrue(aDialog.isShowing());
        return aDialog;
    }

    private static Intent boot(Application anApp) {
        // Emptying the queue first means the result can only be an activity that this broadcast
        // started, or null if it started none.
        shadowOf(anApp).clearNextStartedActivities();
        anApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return shadowOf(anApp).getNextStartedActivity();
    }

    private static boolean hasShownText(Activity anActivity, int aFrame, String aText) {
        android.view.ViewGroup aGroup = anActivity.findViewById(aFrame);
        java.util.ArrayList<android.view.View> aFound = new java.util.ArrayList<>();
        aGroup.findViewsWithText(aFound, aText, android.view.View.FIND_VIEWS_WITH_TEXT);
        // Only the first view found is checked for visibility; a text that is not in the frame at
        // all counts as not shown.
        return !aFound.isEmpty() && aFound.get(0).isShown();
    }

    private static void ok(Dialog aDialog) {
        aDialog.findViewById(R.id.ok).performClick();
        idle();
    }

    /**
     * KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7; only digits are meant
     * here.
     */
    private static void type(Dialog aDialog, String aDigits) {
        for (char c : aDigits.toCharArray())
            press(aDialog, KeyEvent.KEYCODE_0 + c - '0');
    }

    /**
     * Sends each key as a down and then an up event, without running the looper; callers call idle
     * themselves when the key's effect must have run.
     */
    private static void press(Object aTarget, int... aKeys) {
        for (int aKey : aKeys) {
            for (int anAction : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent anEvent = new KeyEvent(anAction, aKey);
                if (aTarget instanceof Dialog) ((Dialog) aTarget).dispatchKeyEvent(anEvent);
                else ((Activity) aTarget).dispatchKeyEvent(anEvent);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Keeps per-channel locks and a PIN in the default shared preferences. A channel counts as locked
 * while the key LOCKED_CHANNEL plus its number exists; only the key's presence is checked.
 * isCorrectPin compares against the saved PIN when one is set, and otherwise applies the default
 * check.
 */
package iptv.escom.ott.models;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class Util {

    private static final String DEFAULT_PIN = "0000";

    public static boolean isLocked(Context context, long pos) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("LOCKED_CHANNEL" + pos);
    }

    public static void lockChannel(Context context, long pos) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("LOCKED_CHANNEL" + pos, pos).apply();
    }

    /**
     * Removing the key is enough to unlock a channel; unlocking a channel that was never locked
     * does nothing.
     */
    public static void unlockChannel(Context context, long pos) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove("LOCKED_CHANNEL" + pos).apply();
    }

    public static void setPin(Context context, String pin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("ESCOM_PIN", pin).apply();
    }

    private static String getPin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("ESCOM_PIN", "");
    }

    /**
     * An empty stored string counts as no PIN, so calling setPin with "" sends checks back to the
     * default branch.
     */
    private static boolean hasPin(Context context) {
        return !(PreferenceManager.getDefaultSharedPreferences(context).getString("ESCOM_PIN", "").equals(""));
    }

    public static boolean isCorrectPin(Context context, String pin) {
        if (hasPin(context)) {
            // A null pin throws here; the saved PIN must match exactly, including case.
            return pin.equals(getPin(context));
        } else {
            // check for default pin
            String pinActual = "";
            // The characters at indices 0, 2, 4 and 6 are joined and must equal DEFAULT_PIN; a
            // shorter pin yields fewer of them and is wrong.
            for(int x =0; x <= 6 && x < pin.length(); x +=2)
                pinActual += String.valueOf(pin.charAt(x));
            return pinActual.equals(DEFAULT_PIN);
        }
    }

}

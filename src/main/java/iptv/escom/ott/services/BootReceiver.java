/*
 * Reads the default shared preferences on every broadcast and, when the flag is set, opens
 * MainActivity in a new task.
 */
package iptv.escom.ott.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import iptv.escom.ott.activities.login.MainActivity;

/**
 * On BOOT_COMPLETED starts the app, only when the menu's auto-start box is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key counts as off, so auto-start stays off until the box has been ticked.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAutoStartEnabled", false)) {
            Intent aIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from such a context.
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(aIntent);
        }
    }
}

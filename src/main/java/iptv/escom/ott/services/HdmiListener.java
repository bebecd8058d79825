/*
 * Broadcast receiver whose onReceive is empty, so each delivered broadcast is ignored.
 */
package iptv.escom.ott.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HdmiListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}

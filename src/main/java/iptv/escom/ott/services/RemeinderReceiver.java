/*
 * Handles reminder alarms. onReceive stores the alarm's extras in fields and prepares the shared
 * image loader. When the player activity exists and no reminder dialog is showing, it creates a
 * dialog and calls showDialog. showDialog reads the semicolon-separated channel_event list in
 * MainActivity.reminders and keeps the entries whose event value lies within a second of now. It
 * removes those entries from both that string and preferences, then shows them in a
 * self-dismissing dialog and a notification.
 */
package iptv.escom.ott.services;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.adapters.ReminderAdapter;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.Reminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemeinderReceiver extends BroadcastReceiver {
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    public  ImageLoader imageLoader;
    private Context context;
    private DisplayImageOptions imageOptions;
    private AlarmManager alarmManager;
    private SharedPreferences prefs;
    private NotificationManager notifManager;
    /**
     * These fields are filled from the intent in onReceive and read later by showDialog, so
     * showDialog is valid only after onReceive has run.
     */
    private int reminderId;
    private long channelId;
    private long start;
    private String channelName;
    private String eventFullTitle;
    private String movieLink;
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context    = context;
        // Missing extras default to 0 and the title to null; an id of 0 still passes the
        // reminderId >= 0 check below.
        reminderId      = intent.getIntExtra("id", 0);
        channelId       = intent.getLongExtra("channel_id", 0);
        start           = intent.getLongExtra("start", 0);
        eventFullTitle  = intent.getStringExtra("title");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance(); //Get singleton instance
        // ImageLoader is a process-wide singleton, so it is initialised only once, from the
        // receiver's own context since the player activity may not exist.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        //--------------------------------------- показване на списъка с напомнянията ---------------------------------//
        if(reminderId>=0) if (MainExoPlayerActivity.activity!=null) if (MainExoPlayerActivity.reminder_dialog==null || !MainExoPlayerActivity.reminder_dialog.isShowing()) {
                // Reached for any entry index (0 is the first reminder), with the player activity
                // present and no reminder dialog showing, so alarms arriving close together do not
                // stack dialogs.
                MainExoPlayerActivity.reminder_dialog = new Dialog(MainExoPlayerActivity.activity);
                showDialog();
        }
    }

    private void showDialog(){
        // Returns without showing anything when the player activity is gone or no reminders are
        // stored; the dialog created in onReceive then stays unshown.
        if (MainExoPlayerActivity.activity==null||MainActivity.reminders==null||MainActivity.reminders.isEmpty()||MainActivity.reminders.length()<=0) return;
        // Each entry has the form channelId_eventId; an entry without two numeric parts makes the
        // parsing below throw, which aborts the rest of the method.
        List<String> myReminders = new ArrayList<>(Arrays.asList(MainActivity.reminders.split(";")));
      // Captured once so every entry is tested against the same instant.
      final    long curTime =System.currentTimeMillis();
        MainExoPlayerActivity.reminder_dialog.setContentView(R.layout.dialog_message);
        MainExoPlayerActivity.reminder_dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        MainExoPlayerActivity.reminder_dialog.getWindow().setGravity(Gravity.CENTER);
        MainExoPlayerActivity.reminder_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog_message layout is reused here: the main text is hidden and message1 carries
        // the countdown.
        TextView textDialogReminder  = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.message);
        textDialogReminder.setVisibility(View.GONE);
        TextView textDialogReminderRemain= MainExoPlayerActivity.reminder_dialog.findViewById(R.id.message1);
        textDialogReminderRemain.setText("");
        // Runs for 30 seconds and writes the remaining whole seconds once per second, then
        // dismisses the dialog. It starts even when no entry turns out to be due.
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textDialogReminderRemain.setText(context.getResources().getString(R.string.remaining, String.valueOf( millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                MainExoPlayerActivity.reminder_dialog.dismiss();
            }
        }.start();
        ListView listReminder = MainExoPlayerActivity.reminder_dialog.findViewById(R.id.reminder_list);
        final ArrayList<Reminder> reminders = new ArrayList<>();
        for (String c:myReminders){
            String[] reminder   = c.split("_");
            long     cId        = Long.valueOf(reminder[0]);
            long     eventId    = Long.valueOf(reminder[1]);
            // indexOf returns the first matching position, so duplicate entries share one id.
            int      idLine     = myReminders.indexOf(c);
            EPGChannel channel  = MainActivity.epg.getChannel(cId);
            EPGEvent   event    = MainActivity.epg.getEvent(cId, eventId);
            // Both the channel and the event must exist in MainActivity.epg. The event value is
            // then treated as milliseconds: an entry is due when it lies in (now - 1000, now +
            // 1000]. With now = 50000, values 49001 to 51000 qualify.
            if (channel!=null&&event!=null)
                if (eventId<=curTime+1000&&eventId>curTime-1000) {
                     // A leading ";" is added so the first entry also matches the ";c_e;" pattern,
                     // and substring(1) then drops it. For example, removing 5_100 from
                     // "5_100;7_200;" gives ";7_200;" and then "7_200;".
                     String newLine = (";"+MainActivity.reminders).replace(";"+String.valueOf(cId)+"_"+String.valueOf(eventId)+";",";").substring(1);
                     // The shown entry is removed; the reduced list goes to preferences and to
                     // MainActivity.reminders so both stay in step.
                     prefs.edit().putString("PREF_REMINDERS",     newLine).apply();
                     MainActivity.reminders = newLine;
                    reminders.add(new Reminder(idLine, start, channel, event));
                }
       }
        // The dialog and notification appear only if at least one entry was due. Otherwise the
        // fresh dialog stays unshown, so the next alarm passes the check in onReceive again.
        if (reminders.size()>0){
            ReminderAdapter adapter = new ReminderAdapter(MainExoPlayerActivity.activity, MainExoPlayerActivity.activity, R.layout.reminder_list_item, reminders);
            listReminder.setAdapter(adapter);
            listReminder.setSelection(0);
            listReminder.setItemsCanFocus(true);
            listReminder.setFastScrollEnabled(true);
            listReminder.setFastScrollAlwaysVisible(true);
            MainExoPlayerActivity.reminder_dialog.show();
            listReminder.setClickable(true);
            // ---------------------- показване на нотификацията  ---------------------- //

            Intent notificationIntent = new Intent(MainActivity.activity, MainExoPlayerActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it each
            // time instead of adding another.
            PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager;
            Uri soundUri;
            Notification notif;
            manager = (NotificationManager) MainActivity.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "channel-01";
            // Notification channels exist only from API 26. Creating a channel with an existing id
            // does not duplicate it, so this runs on every alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Channel Name";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(notificationChannel);
            }

            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setAutoCancel(false) keeps the notification after it is tapped; its text is the
            // title extra from the intent.
            notif = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.escom)
                    .setContentTitle(context.getResources().getString(R.string.start_message1))
                    .setAutoCancel(false)
                    .setSound(soundUri)
                    .setContentText(eventFullTitle)
                    .setContentIntent(contentIntent)
                    .build();

            // Casting the millisecond time to int truncates it, but it normally gives each alarm a
            // different id, so notifications do not replace one another.
            int notificationId = (int) System.currentTimeMillis();
            manager.notify(notificationId, notif);
        }
    }

}

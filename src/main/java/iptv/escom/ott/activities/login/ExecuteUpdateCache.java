/*
 * Schedules the next daily guide refresh. updateEPG picks the next 00:00:03 in
 * Constants.TIMEZONE_COUNTRY, adds up to 30 random seconds, and sets a Timer that runs
 * CheckActiveUser and waits for its answer. An active account starts a full GetEPG reload, and
 * that reload's onPostExecute creates a new ExecuteUpdateCache, so each refresh schedules the one
 * after it. An inactive account opens MainActivity instead.
 */
package iptv.escom.ott.activities.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import iptv.escom.ott.DemoUtil;
import iptv.escom.ott.models.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

public class ExecuteUpdateCache extends AsyncTask<Void, Void, Void> {

    private String JSON;
    private SimpleDateFormat aDateFormat;
    AppCompatActivity context;

    public ExecuteUpdateCache(AppCompatActivity context) {
        this.context = context;
        aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        aDateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        updateEPG();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }


    protected void updateEPG() {
        try {
            Date aCurrentDate = new Date();
            if (aDateFormat == null)
                aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            aDateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
            String aDate = MainActivity.getDateFormat(aCurrentDate, "yyyy-MM-dd");
            String aDateFrom = aDate.concat(" ".concat("00:00:03"));
            Date aTimeFrom = aDateFormat.parse(aDateFrom);
            // Example: at 14:00 today's 00:00:03 has passed, so adding 86,400,000 ms (24 hours)
            // moves the target to 00:00:03 tomorrow. At 00:00:01, today's 00:00:03 is kept.
            if (aCurrentDate.after(aTimeFrom)) {
                aTimeFrom = new Date(aTimeFrom.getTime() + 86400000);
            }
            Date randomDate = randomDate(aTimeFrom, 30);
            // Each call creates its own Timer, and its thread runs the task once at randomDate.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // get() blocks the Timer thread until the check finishes. A cancelled
                        // check throws here, so neither the EPG load nor MainActivity starts, and
                        // the next day's check is scheduled instead.
                        Boolean aBoolean = new CheckActiveUser(context).execute(Constants.TV_PORTAL + "?token=" + DemoUtil.TOKEN + "&user=" +
                                MainActivity.DEVICE_UUID + "@tv-portal.example" + "&password=YOUR_PASSWORD" + "&device_uuid="
                                + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=login").get();
                        if (aBoolean){
                            executeEPG();
                        }
                        else
                            context.startActivity(new Intent(context, MainActivity.class));
                    } catch (Exception e) {
                        updateEPG();
                    }
                }
            }, randomDate);
        } catch (Exception e) {
            // If parsing fails, nothing is scheduled, so this call sets up no later refresh.
            e.printStackTrace();
        }
    }

    protected void executeEPG() {
        // isUpdate true stops GetEPG from switching screens, and channel -1 asks for a full reload
        // rather than a single channel.
        new GetEPG(context, true, -1).execute(Constants.TV_PORTAL + "?token=" + LoginActivity.TOKEN + "&device_uuid="
                + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=tv&vendor=gnt&prog_days=7");
    }

    private Date randomDate(Date aTimeFrom, int aRandomSeconds) {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            // nextLong(30 * 1000) returns 0 to 29,999 ms, so the run lands between 00:00:03 and
            // about 00:00:33. Below API 23 no offset is added.
            long withinRange = ThreadLocalRandom.current().nextLong(aRandomSeconds * 1000);
            aTimeFrom = new Date(aTimeFrom.getTime() + withinRange);
        }
        return aTimeFrom;
    }
}

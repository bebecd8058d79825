package iptv.escom.ott.activities.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import iptv.escom.ott.R;
import iptv.escom.ott.adapters.EpgController;
import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The launcher. It holds the state the other screens share and, with a saved code and token,
 * runs the same check and load as LoginActivity; without them it opens LoginActivity. When a
 * load comes back with no channels for today, it shows that there is no programme and a retry.
 */
public class MainActivity extends AppCompatActivity {

    public static MainActivity activity;
    /**
     * Reminders as "<channelId>_<start>;" entries, kept in step with PREF_REMINDERS.
     */
    public static String reminders;
    public static EPG epg;
    public static EpgController epgController;
    public static Map<EPGChannel, List<EPGEvent>> epgDataToday;
    public static JSONArray genres;
    public static SparseArray<List<CatalogData>> catalogData;
    public static boolean isUpdateCatalog;
    public static boolean isUpdatingNow;
    /**
     * Day keys of the guide (yyyyMMdd) in Constants.TIMEZONE_COUNTRY.
     */
    public static SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyyMMdd");
    public static Date dateToday, dateYesterday, dateTomorrow, lastDate;
    public static String todayStr;
    public static String DEVICE_UUID;
    public static String DEVICE_NAME;
    /**
     * The day (yyyyMMdd) of the last full load.
     */
    public static String updateEpgDate;

    static {
        keyFormatter.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        DEVICE_UUID = aPrefs.getString(Constants.PREF_DEVICE_UUID, "");
        if (DEVICE_UUID.isEmpty()) {
            DEVICE_UUID = UUID.randomUUID().toString();
            aPrefs.edit().putString(Constants.PREF_DEVICE_UUID, DEVICE_UUID).apply();
        }
        DEVICE_NAME = Build.MODEL;
        reminders = aPrefs.getString(Constants.PREF_REMINDERS, "");

        // GetEPG opens this screen again when a load gave no channels for today: it waits for the
        // user's retry instead of loading again by itself.
        if (epgDataToday != null && epgDataToday.isEmpty()) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.no_program_message).setVisibility(View.VISIBLE);
            final Button aRetry = findViewById(R.id.retry);
            aRetry.setVisibility(View.VISIBLE);
            aRetry.requestFocus();
            aRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aRetry.setVisibility(View.GONE);
                    findViewById(R.id.no_program_message).setVisibility(View.GONE);
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    signIn();
                }
            });
            return;
        }
        signIn();
    }

    /**
     * Runs LoginActivity.checkAndLoad with the code GetEPG saved at the first sign-in, whose login
     * hands out a new token, or opens LoginActivity when no code and token are saved.
     */
    private void signIn() {
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String aCode = aPrefs.getString(Constants.PREF_EMAIL, "");
        String aToken = aPrefs.getString(Constants.PREF_TOKEN, "");
        if (aCode.isEmpty() || aToken.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        LoginActivity.code = aCode;
        LoginActivity.checkAndLoad(this);
    }

    public static String getDateFormat(Date aDate, String aPattern) {
        SimpleDateFormat aFormat = new SimpleDateFormat(aPattern);
        aFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        return aFormat.format(aDate);
    }

    /**
     * Parses aDate with aPattern in Constants.TIMEZONE_COUNTRY; null when it does not parse.
     */
    public static Date getDateStringPatternFormat(String aDate, String aPattern) {
        SimpleDateFormat aFormat = new SimpleDateFormat(aPattern);
        aFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        try {
            return aFormat.parse(aDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static void setIsUpdateEpg(String aDate) {
        updateEpgDate = aDate;
    }
}

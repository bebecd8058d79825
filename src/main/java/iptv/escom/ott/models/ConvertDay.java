/*
 * Turns compact year-month-day strings into either a localized weekday name or a day-month-year
 * string. Both converters parse with one shared static pattern in the Constants.TIMEZONE_COUNTRY
 * zone. changeDayFormat then formats the weekday name and hands it to printDay. printDay first
 * asks checkDay whether the name already equals a localized one, and otherwise maps the English
 * name through a switch. A parse failure gives null.
 */
package iptv.escom.ott.models;

import android.content.Context;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.login.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ConvertDay {

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances assume calls from one thread
     * at a time.
     */
    private static SimpleDateFormat formatDateOriginal = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
    private static SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");

    /**
     * The day must not be null. For example, with an English default locale formatting gives
     * "Monday"; if R.string.monday reads differently, checkDay returns "" and the switch maps
     * "MONDAY" to that resource. Unknown text is returned unchanged.
     */
    public static String printDay(String day, Context context) {
        String s = checkDay(day, context);
        if (s != "" && !s.isEmpty()) {
            return s;
        }
        switch (day.toUpperCase()){
            case "MONDAY"    : return context.getResources().getString(R.string.monday);
            case "TUESDAY"    : return context.getResources().getString(R.string.tuesday);
            case "WEDNESDAY" : return context.getResources().getString(R.string.wednesday);
            case "THURSDAY"  : return context.getResources().getString(R.string.thursday);
            case "FRIDAY"    : return context.getResources().getString(R.string.friday);
            case "SATURDAY"  : return context.getResources().getString(R.string.saturday);
            case "SUNDAY"    : return context.getResources().getString(R.string.sunday);
            default          : return day;
        }
    }
    /**
     * Compares day case-insensitively against each localized weekday and returns the resource
     * text, or "" when nothing matches. A null context falls back to MainActivity.activity, which
     * must then be set.
     */
    public static String checkDay(String day, Context context){
        if(context==null) {
            context = MainActivity.activity;
        }
        if (day.compareToIgnoreCase(context.getResources().getString(R.string.monday))==0 ) {
            return context.getResources().getString(R.string.monday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.tuesday).toUpperCase())==0) {
            return context.getResources().getString(R.string.tuesday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.wednesday).toUpperCase())==0) {
            return context.getResources().getString(R.string.wednesday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.thursday).toUpperCase())==0) {
            return context.getResources().getString(R.string.thursday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.friday).toUpperCase())==0) {
            return context.getResources().getString(R.string.friday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.saturday).toUpperCase())==0) {
            return context.getResources().getString(R.string.saturday);
        } else if (day.compareToIgnoreCase(context.getResources().getString(R.string.sunday).toUpperCase())==0) {
            return context.getResources().getString(R.string.sunday);
        } else {
           return "";
        }

    }
    public static String changeDayFormat(String date, Context context){
        // The zone is applied again on every call because TIMEZONE_COUNTRY can be reassigned.
        formatDay.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        formatDateOriginal.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        try {
            Date d = formatDateOriginal.parse(date);
            // EEEE uses the default locale, so the name that reaches printDay depends on the
            // device language.
            String day = formatDay.format(d);
            return printDay(day, context);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String changeDateFormat(String date, Context context){
        formatDate.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        formatDateOriginal.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
        try {
            Date d = formatDateOriginal.parse(date);
            return formatDate.format(d);
        } catch (ParseException e) {
            return null;
        }
    }
}

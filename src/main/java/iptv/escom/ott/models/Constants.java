/*
 * Holds shared settings: the server and portal addresses, the vendor tag, the time zone that
 * ConvertDay parses dates in, and the keys under which values are kept in preferences.
 */
package iptv.escom.ott.models;

public class Constants {
    public static final String SERVER ="https://ott-backend.example/";
    public static final String VENDOR ="gnt";
    /**
     * Not final, and ConvertDay reads it on every call, so a new value takes effect on the next
     * conversion.
     */
    public static String TIMEZONE_COUNTRY ="Europe/Athens";
    /**
     * Portal addresses, not final so that a run or a test can point them at another host.
     */
    public static String TV_PORTAL ="https://tv-portal.example/";
    public static String RADIO_PORTAL ="https://portal.example/";
    public static final String UPDATE_EPG_HOUR ="00:00:03";
    public static final String LAST_UPDATE_EPG ="LAST_UPDATE_EPG";
    public static final int LAST_DAY_OF_PROGRAM =7;
    public static final String PREF_USER_ACTIVE ="PREF_USER_ACTIVE";
    public static final String PREF_TOKEN ="PREF_TOKEN";
    public static final String PREF_CHANNELS_LIST ="PREF_CHANNELS_LIST";
    public static final String PREF_EMAIL ="PREF_EMAIL";
    public static final String PREF_PASSWORD ="PREF_PASSWORD";
    public static final String PREF_DEVICE_UUID ="PREF_DEVICE_UUID";
    public static final String PREF_DEVICE_NAME ="PREF_DEVICE_NAME";
    public static final String PREF_UPDATE_APP ="PREF_UPDATE_APP";
    /**
     * The reminder receiver writes this same key as a string literal, so the two values must stay
     * equal.
     */
    public static final String PREF_REMINDERS ="PREF_REMINDERS";
    public static long LAST_CHUNK_DURATION =5*60*60;
}

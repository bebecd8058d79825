package iptv.escom.ott;

/**
 * The portal token the daily login check sends (set by CheckActiveUser).
 */
public class DemoUtil {
    public static String TOKEN;
}

/*
 * Maps catalog kinds to numeric codes; valueOfLabel scans all constants and returns null when no
 * code matches.
 */
package iptv.escom.ott.models;

public enum CatalogType {
    Film(10),
    Serial(20),
    TvShow(30);
    public final int code;

    CatalogType(int code) {
        this.code = code;
    }

    public static CatalogType valueOfLabel(int code) {
        for (CatalogType e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}

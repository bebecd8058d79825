package iptv.escom.ott.adapters;

import iptv.escom.ott.models.CatalogData;

import java.util.Comparator;

/**
 * Ascending by episode. Episodes are strings; two all-digit episodes compare as numbers, so "2"
 * comes before "10", anything else compares as text.
 */
public class SortObjectByEpisode implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData o1, CatalogData o2) {
        String anEpisode1 = o1.getEvent().getEpisode();
        String anEpisode2 = o2.getEvent().getEpisode();
        if (anEpisode1.matches("\\d+") && anEpisode2.matches("\\d+")) {
            return Long.compare(Long.parseLong(anEpisode1), Long.parseLong(anEpisode2));
        }
        return anEpisode1.compareTo(anEpisode2);
    }
}

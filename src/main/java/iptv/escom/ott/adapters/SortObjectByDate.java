package iptv.escom.ott.adapters;

import iptv.escom.ott.models.CatalogData;

import java.util.Comparator;

/**
 * Ascending by date (yyyyMMdd compares as text), then by start within a date.
 */
public class SortObjectByDate implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData o1, CatalogData o2) {
        int aResult = o1.getEvent().getDate().compareTo(o2.getEvent().getDate());
        if (aResult != 0)
            return aResult;
        return Long.compare(o1.getEvent().getStart(), o2.getEvent().getStart());
    }
}

package iptv.escom.ott.adapters;

import iptv.escom.ott.models.CatalogData;

import java.util.Comparator;

/**
 * Ascending by title, case-sensitive like the letter keys of CatalogAdapter.getIndexList, so
 * the entries of each first letter stay together.
 */
public class SortObjectByTitle implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData o1, CatalogData o2) {
        return o1.getTitle().compareTo(o2.getTitle());
    }
}

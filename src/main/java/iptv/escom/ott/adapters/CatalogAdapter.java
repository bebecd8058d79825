/*
 * Builds sorted lists of catalog entries from the shared MainActivity.catalogData map, which is
 * keyed by catalog type code. getAllEvents returns a type's top-level entries sorted by title,
 * getAllSubEvents returns the past entries tied to one parent id sorted by episode or date, and
 * getIndexList turns a title-sorted list into a first-letter jump index for it.
 */
package iptv.escom.ott.adapters;

import android.content.Context;

import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.CatalogType;
import iptv.escom.ott.models.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CatalogAdapter {

    Context context;
    private SimpleDateFormat dateFormat;

    public CatalogAdapter(){
        this.dateFormat = new SimpleDateFormat("HH:mm");
        this.dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    public CatalogAdapter(Context context) {
        this.context = context;
        this.dateFormat = new SimpleDateFormat("HH:mm");
        this.dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    public List<CatalogData> getAllEvents(CatalogType catalogType) {
        List<CatalogData> tmpEvents = new ArrayList<CatalogData>();
        // When catalogData has not been loaded, the empty list is still sorted and returned, so
        // callers never receive null from this branch.
        if (MainActivity.catalogData != null) {
            tmpEvents = MainActivity.catalogData.get(catalogType.code);
            // Film lists pass through unfiltered; every other type keeps only entries whose
            // catalogId is -1, meaning not attached to a parent id, and whose event exists and is
            // past.
            if (!CatalogType.Film.name().equals(catalogType.name())) {
                List<CatalogData> allEvents = new ArrayList<CatalogData>();
                if (tmpEvents != null && tmpEvents.size() > 0) {
                    for (CatalogData catalogData : tmpEvents) {
                        if (catalogData.getCatalogId() == -1 && catalogData.getEvent() != null && catalogData.getEvent().isPast()) {
                            allEvents.add(catalogData);
                        }
                    }
                }
                tmpEvents = allEvents;
            } else if (tmpEvents == null) {
                tmpEvents = new ArrayList<CatalogData>();
            }
        }
        Collections.sort(tmpEvents, new SortObjectByTitle());
        return tmpEvents;
    }

    public List<CatalogData> getAllSubEvents(long catalogId, CatalogType catalogType) {
        List<CatalogData> tmpEvents = new ArrayList<CatalogData>();
        boolean isStartDate = false;

        List<CatalogData> mEvents = MainActivity.catalogData.get(catalogType.code);
        if (mEvents != null && mEvents.size() > 0) {
            for (CatalogData catalogData : mEvents) {
                // Matching on either catalogId or the entry's own id collects the parent entry
                // together with its children, and only events already past are kept.
                if ((catalogData.getCatalogId() == catalogId || catalogData.getId() == catalogId) && catalogData.getEvent() != null && catalogData.getEvent().isPast()) {
                    // One serial entry with an empty episode is enough to switch the whole list to
                    // date order, since episode values cannot order it.
                    if (catalogData.getEvent().getEpisode().isEmpty() && CatalogType.Serial.name().equals(catalogType.name())) {
                        isStartDate = true;
                    }
                    tmpEvents.add(catalogData);
                }
            }
        }
        // Serial lists sort by episode unless isStartDate was set; every other type, and serials
        // with a blank episode, sort by date.
        Collections.sort(tmpEvents, CatalogType.Serial.name().equals(catalogType.name()) && !isStartDate ? new SortObjectByEpisode() : new SortObjectByDate());
        return tmpEvents;
    }

    public Map<String, Integer> getIndexList(List<CatalogData> catalogDataList) {
        Map<String, Integer> mapIndex = new LinkedHashMap<String, Integer>();
        if (catalogDataList != null && catalogDataList.size() > 0) {
            int count = 0;
            for (CatalogData item : catalogDataList) {
                // The key is the first character of the title, and only its first occurrence is
                // stored; for titles Alpha, Avatar, Bravo this yields A=0, B=2, in insertion order
                // thanks to LinkedHashMap.
                String index = item.getTitle().substring(0, 1);
                if (mapIndex.get(index) == null)
                    mapIndex.put(index, count);
                count++;
            }
        }
        return mapIndex;
    }

}

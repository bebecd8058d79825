package iptv.escom.ott.adapters;

import android.content.Context;

import androidx.preference.PreferenceManager;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders the channels by the saved order: PREF_CHANNELS_LIST (default preferences) holds channel
 * ids joined by "," (e.g. "12,3,7"). Channels not in it follow in their old order; saved ids with
 * no channel are skipped.
 */
public class SortChannelsByPrefIds {

    private Context context;
    private Map<EPGChannel, List<EPGEvent>> data;

    public SortChannelsByPrefIds(Context context, Map<EPGChannel, List<EPGEvent>> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Returns a new LinkedHashMap in the saved order; the given map is left as it was.
     */
    public Map<EPGChannel, List<EPGEvent>> sort() {
        String aPrefChannels = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_CHANNELS_LIST", "");
        Map<EPGChannel, List<EPGEvent>> aSorted = new LinkedHashMap<>();
        for (String anId : aPrefChannels.split(",")) {
            for (Map.Entry<EPGChannel, List<EPGEvent>> anEntry : data.entrySet()) {
                if (String.valueOf(anEntry.getKey().getId()).equals(anId)) {
                    aSorted.put(anEntry.getKey(), anEntry.getValue());
                    break;
                }
            }
        }
        for (Map.Entry<EPGChannel, List<EPGEvent>> anEntry : data.entrySet()) {
            if (!aSorted.containsKey(anEntry.getKey())) {
                aSorted.put(anEntry.getKey(), anEntry.getValue());
            }
        }
        return aSorted;
    }
}

/*
 * Builds the catalog lists in MainActivity.catalogData from the loaded EPG, one list per
 * CatalogType code, while isUpdateCatalog is true. Events are walked channel by channel. The first
 * event with a given title becomes a parent entry. Later events with that title are added as
 * children pointing at the parent's id, unless isExistSubEvent finds an entry with the same
 * episode or date. onPreExecute replaces the SparseArray on the UI thread, and onPostExecute
 * clears the flag.
 */
package iptv.escom.ott.activities.login;

import android.os.AsyncTask;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;

import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.EPGData;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.CatalogData;
import iptv.escom.ott.models.CatalogType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoadCatalog extends AsyncTask<Void, Void, Void> {

    public AppCompatActivity context;

    public LoadCatalog(AppCompatActivity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        MainActivity.catalogData = new SparseArray<>();
        if (MainActivity.epg == null)
            MainActivity.epg = new EPG(context);
        MainActivity.isUpdateCatalog = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // anID grows for every event with a non-empty type, whether or not it is added. Example:
        // titles X, X with the same serial episode, then Y give ids 0, skipped, and 2.
        long anID = 0;
        if (MainActivity.epg != null && MainActivity.epg.hasEPGData()) {
            // Maps each title to the id of its first entry, the parent that later entries with the
            // same title refer to.
            Map<String, Long> catalogDataList = new LinkedHashMap<>();
            // An empty list is created for every type first, so the add below always finds a list.
            for (CatalogType aCatalogType : CatalogType.values()) {
                List<CatalogData> aListAll = new ArrayList<>();
                MainActivity.catalogData.put(aCatalogType.code, aListAll);
            }
            EPGData aData = MainActivity.epg.getEpgData();
            if (aData != null) {
                for (EPGChannel aChannel : aData.getChannels()) {
                    // Only channels for which hasCodProgram() is true contribute.
                    if (aChannel.hasCodProgram()) {
                        for (EPGEvent event : aData.getEvents(aChannel.getId())) {
                            if (event != null) {
                                try {
                                    String aType = event.getCatalogType();
                                    if (aType != "" && !aType.isEmpty() && aType != null) {
                                        long aSameID = -1;
                                        boolean isExistSub = false;
                                        if (catalogDataList.size() > 0 && Lists.newArrayList(catalogDataList.keySet()).contains(event.getTitle())) {
                                            aSameID = catalogDataList.get(event.getTitle());
                                            // Films never look for sub-events, so a repeated film
                                            // title is always added as a child.
                                            if (aSameID != -1 && !CatalogType.Film.name().equals(aType)) {
                                                isExistSub = isExistSubEvent(aSameID, event.getDate(), event.getEpisode(), CatalogType.valueOf(aType));
                                            }
                                        }
                                        // An entry is added when its title is new, or when the
                                        // title repeats but no matching sub-event exists.
                                        if (aSameID == -1 || aSameID != -1 && !isExistSub) {
                                            CatalogData aCatalogData = new CatalogData(anID, aSameID, event.getTitle(), event, aChannel);
                                            // valueOf throws for a type name that is not in
                                            // CatalogType; the catch then skips the event before
                                            // anID grows.
                                            MainActivity.catalogData.get(CatalogType.valueOf(aType).code).add(aCatalogData);
                                            if (aSameID == -1) {
                                                // Only the first entry registers its title, so every
                                                // later child points at that first id.
                                                catalogDataList.put(event.getTitle(), anID);
                                            }
                                        }
                                        anID++;
                                    }
                                } catch (Exception e) {
                                    //Ignored
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The flag is cleared only here, so a cancelled run leaves it true.
        MainActivity.isUpdateCatalog = false;
    }

    /**
     * Looks among entries of aType that are aSameID or whose getCatalogId() equals it. For Serial, a
     * match is the same non-empty episode, or the same non-empty date when the episode is empty. For
     * TvShow, a match is the same non-empty date. Other types always return false.
     */
    public boolean isExistSubEvent(long aSameID, String aDate, String anEpisode, CatalogType aType) {
        // With no catalog lists yet, nothing can match, and false is returned.
        if (MainActivity.catalogData != null && MainActivity.catalogData.size() > 0) {
            // Only the list for the event's own type is searched; entries filed under other types
            // are never compared.
            List<CatalogData> aListAll = MainActivity.catalogData.get(aType.code);
            if (aListAll != null && aListAll.size() > 0) {
                for (CatalogData aCatalogData : aListAll) {
                    if (aCatalogData.getCatalogId() == aSameID || aCatalogData.getId() == aSameID) {
                        if (CatalogType.Serial.name().equals(aType.name()) && !anEpisode.isEmpty()
                                && anEpisode != "" && aCatalogData.getEvent() != null && !aCatalogData.getEvent().getEpisode().isEmpty() && aCatalogData.getEvent().getEpisode().equals(anEpisode)) {
                            return true;
                        }
                        if (CatalogType.Serial.name().equals(aType.name()) && (anEpisode.isEmpty() || anEpisode == "") && aCatalogData.getEvent() != null
                                && !aDate.isEmpty() && !aCatalogData.getEvent().getDate().isEmpty() && aCatalogData.getEvent() != null
                                && aCatalogData.getEvent().getDate().equals(aDate)) {
                            return true;
                        }
                        if (CatalogType.TvShow.name().equals(aType.name()) && !aDate.isEmpty() && !aCatalogData.getEvent().getDate().isEmpty()
                                && aCatalogData.getEvent() != null && aCatalogData.getEvent().getDate().equals(aDate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

/*
 * Prepares and queries programme-guide data held in static fields of MainActivity. saveData
 * normalises a raw channel list: it resolves each logo drawable, lock state and playable link, and
 * pads each channel's "program" array to eight day entries with hourly placeholder events titled
 * with the channel name. getEPGDataAll then parses such JSON with Gson into an ordered
 * channel-to-events map, filling MainActivity.epgDataToday with today's events as a side effect.
 * Event navigation methods delegate to MainActivity.epg, while updateChannel,
 * updateChannelPosition and sortData rewrite channel attributes and order across epgDataToday,
 * MainActivity.epg and MainExoPlayerActivity.list.
 */
package iptv.escom.ott.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.EPGData;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.epg.domain.EPGResponseEvent;
import iptv.escom.ott.epg.misc.EPGDataImpl;
import iptv.escom.ott.models.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgController {

    /**
     * Used for resource lookup in setImage and for Util.isLocked when a channel's pin is 0.
     */
    public Context context;
    private SharedPreferences prefs;

    public EpgController(Context context){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null when Gson yields nothing or when getEpgDataAllObject fails with an exception;
     * otherwise the map keeps the channel order of the response.
     */
    public Map<EPGChannel, List<EPGEvent>> getEPGDataAll(JSONObject obj) {
        Map<EPGChannel, List<EPGEvent>> epgData = null;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        EPGResponseEvent fromJson = gson.fromJson(obj.toString(), EPGResponseEvent.class);

        if (fromJson != null) {
            epgData = getEpgDataAllObject(fromJson);
        }
        return epgData;
    }

    public JSONObject saveData(JSONObject channelList) {
        JSONObject tmpNewJSONObject = new JSONObject();

        try {
            // placeholder title in the template programs, replaced by the channel name
            String noDataTitle = "no_data";
            // Eight yyyyMMdd keys in getProgramDays order, index 0 being tomorrow; every padded
            // program array follows this slot order.
            String[] sArray = getProgramDays();
            // Builds one placeholder day per key, titled "no_data", and keeps it as a string so
            // each channel can get its own copy by text replacement instead of regenerating 192
            // hourly events.
            JSONArray jsonPrograms = new JSONArray();
            int count = 0;
            for(String value: sArray) {
                try {
                    jsonPrograms.put(count, getProgramEmptyByChannelNameObject(value, "no_data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count ++;
            }
            String advResultAsString = jsonPrograms.toString();

            JSONArray mArray = new JSONArray();
            // The result always carries an "items" array; it stays empty when channelList is null.
            tmpNewJSONObject.put("items", mArray);
            if(channelList != null) {
                JSONArray items = null;
                if (channelList.has("items"))
                    items = channelList.getJSONArray("items");

                // Without an "items" key, items stays null and the first call here throws; the
                // outer catch absorbs it and the empty items array is returned.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);
                    long id = obj.getLong("id");
                    int imageId = setImage(obj.getString("thumb"));
                    String name = obj.has("name") ? obj.getString("name") : "";
                    String codProgram = obj.has("cod_program") ? obj.getString("cod_program") : "";
                    int pin = obj.getInt("pin");
                    // pin 0 takes the lock state stored locally through Util.isLocked, pin 1
                    // forces locked, and any other pin value means unlocked.
                    boolean isLocked = pin == 0 ? (Util.isLocked(context, id) ? true : false) : (pin == 1 ? true : false);
                    obj.put("imageId", imageId);
                    obj.put("isLocked", isLocked);
                    String movieLink = "";
                    // Link priority is HD, then SD, then plain movie_link, each counting only when
                    // non-blank after trimming; if none qualifies, an empty string is written back
                    // as movie_link.
                    if(obj.has("movie_link_hd") && !obj.getString("movie_link_hd").isEmpty() && obj.getString("movie_link_hd").trim().length() > 0) {
                        movieLink = obj.getString("movie_link_hd");
                    } else if(obj.has("movie_link_sd") && !obj.getString("movie_link_sd").isEmpty() && obj.getString("movie_link_sd").trim().length() > 0) {
                        movieLink = obj.getString("movie_link_sd");
                    } else if(obj.has("movie_link") && !obj.getString("movie_link").isEmpty() && obj.getString("movie_link").trim().length() > 0) {
                        movieLink = obj.getString("movie_link");
                    }
                    obj.put("movie_link", movieLink);
                    JSONArray programs = obj.optJSONArray("program");
                    // Channels that already have eight or more day entries keep their program
                    // array untouched.
                    if(programs == null || programs.length() < 8) {
                        JSONArray jsonArr = new JSONArray();
                        if(programs != null && programs.length() > 0) {
                            if(programs.length() > 0 && programs.length() < 8) {
                                // Each existing day object is keyed by the first key it yields,
                                // which for a day entry is its date key.
                                Map<String, JSONObject> myProgramsExisting = new HashMap<String, JSONObject>();
                                for (int j = 0; j < programs.length(); j++) {
                                    if(programs.getJSONObject(j) != null) {
                                        JSONObject jObject = programs.getJSONObject(j);
                                        Iterator iterator = jObject.keys();
                                        String dayKey = (String) iterator.next();
                                        myProgramsExisting.put(dayKey, jObject);
                                    }
                                }
                                List<String> dateCur = Lists.newArrayList(myProgramsExisting.keySet());
                                // Output slot k holds the channel's own day when its date key
                                // exists, otherwise the template day for the same key; for
                                // example, a channel with only today's data gets seven template
                                // days around its real one.
                                for(int k = 0; k < sArray.length; k++) {
                                    String date = sArray[k];
                                    if(dateCur == null || !dateCur.contains(date)) {
                                        JSONObject jsonObjectD = new JSONObject();
                                        if(advResultAsString != null && !advResultAsString.isEmpty() && advResultAsString.length() != 0) {
                                            JSONArray advJSONArray = new JSONArray(advResultAsString);
                                            // Index k of the template matches sArray index k
                                            // because the template was built by iterating sArray
                                            // in order.
                                            if(advJSONArray.get(k) != null && ((JSONObject) advJSONArray.get(k)).get(date) != null) {
                                                // Replaces every "no_data" title in that day's
                                                // template with the channel name, quoted as JSON,
                                                // which turns the placeholders into per-channel
                                                // titles.
                                                String strAdvJson = ((JSONObject) advJSONArray.get(k)).toString().replace(JSONObject.quote(noDataTitle), JSONObject.quote(name));
                                                jsonObjectD = new JSONObject(strAdvJson);
                                            }
                                        } else {
                                            // Fallback when no template string exists: builds the
                                            // day directly with the channel name as title.
                                            jsonObjectD = getProgramEmptyByChannelNameObject(date, name);
                                        }
                                        jsonArr.put(k, jsonObjectD);
                                    } else {
                                        jsonArr.put(k, myProgramsExisting.get(date));
                                    }
                                }
                                if (jsonArr.length() > 0)
                                    obj.put("program", jsonArr);
                            }
                        } else {
                            // A channel without any program data receives the whole eight-day
                            // template with every placeholder title replaced by its name.
                            if(advResultAsString != null && !advResultAsString.isEmpty() && advResultAsString.length() != 0) {
                                jsonArr = new JSONArray(advResultAsString.replace(JSONObject.quote(noDataTitle), JSONObject.quote(name)));
                            } else {
                                // Builds the eight days directly for this channel and then caches
                                // them as the template with noDataTitle set to this name, so the
                                // next channel's replace swaps this name for its own.
                                int count2 = 0;
                                for(String value: sArray) {
                                    try {
                                        jsonArr.put(count2, getProgramEmptyByChannelNameObject(value, name));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    count2 ++;
                                }
                                advResultAsString = jsonArr.toString();
                                noDataTitle = name;
                            }
                            obj.put("program", jsonArr);

                        }
                    }
                    ((JSONArray) tmpNewJSONObject.get("items")).put(i, obj);
                }
            }
        } catch (Exception e){

        }
        // Also returned after an exception, holding only the channels processed before the
        // failure.
        return tmpNewJSONObject;
    }

    /**
     * Returns the first event of the channel whose isCurrent is true, or null when the channel is
     * null, no guide data is loaded or no event is running.
     */
    public EPGEvent getCurrentEventToday(EPGChannel channel) {
        if(channel != null && MainActivity.epg != null && MainActivity.epg.hasEPGData()) {
            List<EPGEvent> events = MainActivity.epg.getEpgData().getEvents(channel.getId());
            if (events != null) {
                for (EPGEvent event : events){
                    if (event != null && event.isCurrent()) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a logo path to a drawable id; for logos/Nova-Thumb.png the text between the last slash
     * and the last dot gives andr_tvlogo_Nova-Thumb, and the cleanup below turns it into
     * andr_tvlogo_Nova.
     */
    public int setImage(String thumb) {
        String str = "";
        try {
            // A thumb with no dot, or a null thumb, throws here and leaves str empty, which ends
            // in the fallback drawable.
            str = "andr_tvlogo_"+ thumb.substring(thumb.lastIndexOf('/')+1, thumb.lastIndexOf('.'));
        } catch(Exception e) {

        }
        // Case-insensitively strips thumb suffixes in their _thumb, -thumb and bare forms, "%20"
        // sequences and hyphens, each with optional leading whitespace and a trailing "s", so
        // My-TV becomes MyTV.
        str = str.replaceAll("(?i)\\s*(?:_thumb|-thumb|thumb|%20|-)s?","");
        // getIdentifier returns 0 when no drawable has that name, which selects R.drawable.stop
        // below.
        int zamenitel = context.getResources().getIdentifier(str, "drawable", context.getPackageName());

        if(zamenitel != 0) {
            return zamenitel;
        } else {
            return R.drawable.stop;
        }
    }

    /**
     * Returns the channel's first event with the given event's title, or null.
     */
    public EPGEvent searchEventByTitle(EPGChannel channel, EPGEvent event) {
        if(channel != null && event != null) {
            for (EPGEvent anEvent : MainActivity.epg.getEpgData().getEvents(channel.getId())) {
                if (anEvent.getTitle().equals(event.getTitle())) {
                    return anEvent;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the event before the given one using its start time; when none is found the given
     * event comes back, so the result is null only when event is null.
     */
    public EPGEvent getPrevEvent(EPGChannel channel, EPGEvent event ) {
        if(channel != null && event != null) {
                EPGEvent eventPrev = getPrevEvent(channel.getId(), event.getStart());
                if(eventPrev != null) {
                    event = eventPrev;
                }
            }
        return event;
    }

    /**
     * Non-positive ids or times return null without touching MainActivity.epg.
     */
    public EPGEvent getPrevEvent(long channelId, long prevDate) {
        if(channelId > 0 && prevDate > 0) {
            return MainActivity.epg.prevEvent(channelId, prevDate);
        }
        return null;
    }

    /**
     * Only the channel id is checked here; any prevDate value, including zero, goes to
     * MainActivity.epg.getEvent.
     */
    public EPGEvent getEvent(long channelId, long prevDate) {
        if(channelId > 0) {
            return MainActivity.epg.getEvent(channelId, prevDate);
        }
        return null;
    }

    public EPGEvent getNextEvent(long channelId, long nextDate) {
        if(channelId > 0 && nextDate > 0) {
            return MainActivity.epg.nextEvent(channelId, nextDate);
        }
        return null;
    }

    /**
     * Uses the event's end as the reference time and, like getPrevEvent, falls back to the given
     * event when there is no next one.
     */
    public EPGEvent getNextEvent(EPGChannel channel, EPGEvent event) {
        if(channel != null && event != null) {
                EPGEvent epgEventNext = getNextEvent(channel.getId(), event.getEnd());
                if(epgEventNext != null) {
                    event = epgEventNext;
                }
            }
        return event;
    }

    public String[] getProgramDays() {
        String[] splitAdvancedToArrDays = new String[8];

        // Subtracts i whole days from now, so i = -1 gives tomorrow, i = 0 today and i = 6 six
        // days ago; storing at i + 1 places tomorrow at index 0 and the oldest day at index 7.
        for (int i = -1; i < 7; i++) {
            String modifyDate = MainActivity.getDateFormat(new Date(new Date().getTime() - (i * 24 * 60 * 60 * 1000)), "yyyyMMdd");
            splitAdvancedToArrDays[i + 1] = modifyDate;
        }

        return splitAdvancedToArrDays;
    }

    /**
     * Channels with an empty or missing program array are skipped and do not consume a position,
     * so positions stay consecutive from 0 among kept channels.
     */
    private Map<EPGChannel, List<EPGEvent>> getEpgDataAllObject(EPGResponseEvent fromJson) {
        Map<EPGChannel, List<EPGEvent>> epgData = null;
        try {
            epgData = new LinkedHashMap<EPGChannel, List<EPGEvent>>();
            if(fromJson != null) {
                int count = 0;
                for (EPGChannel channel : fromJson.items) {
                    if (channel != null) {
                        String channelName = channel.getName();
                        ArrayList<Map<String, List<EPGEvent>>> program = channel.getProgram();
                        if (program != null && program.size() > 0) {
                            channel.setPosition(count);
                            count++;
                            List<EPGEvent> epgEvents = new ArrayList<EPGEvent>();
                            // Reading the program array from its end turns getProgramDays order,
                            // tomorrow first, into chronological order, oldest day first.
                            for (int i = program.size() - 1; i >= 0; i--) {
                                Map<String, List<EPGEvent>> elm = program.get(i);
                                if (elm != null && elm.size() > 0) {
                                    Set<String> keySet = elm.keySet();
                                    for (String key : keySet) {
                                        List<EPGEvent> epgEventList = elm.get(key);
                                        if (epgEventList != null && epgEventList.size() > 0) {
                                            epgEvents.addAll(epgEventList);
                                            // Today's day list also goes into
                                            // MainActivity.epgDataToday under the same channel
                                            // object, so this parse mutates shared state.
                                            if (key.equals(MainActivity.keyFormatter.format(new Date()))) {
                                                MainActivity.epgDataToday.put(channel, epgEventList);
                                            }
                                        }
                                    }
                                }
                            }

                            try {
                                // When the first event does not start at midnight of
                                // MainActivity.lastDate, a filler event titled with the channel
                                // name is inserted from 00:00 to that event's start.
                                Date dateFromLastDate = MainActivity.getDateStringPatternFormat(MainActivity.keyFormatter.format(MainActivity.lastDate) + " 00:00", "yyyyMMdd HH:mm");
                                EPGEvent epgEvent = epgEvents.get(0);
                                if(epgEvent != null && epgEvent.getStart() != dateFromLastDate.getTime()) {
                                    epgEvents.add(0, new EPGEvent("00:00",epgEvent.getStartAsString(), channelName, "", "", epgEvent.getDate()));
                                }
                                epgEvents.get(0).setFirst(true);
                                // The last event's end is stretched to the convertTime value for
                                // 23:59 of MainActivity.dateTomorrow. If every day list was empty,
                                // get(0) throws, the catch below swallows it and the channel is
                                // still added with no events.
                                long tomorrowEnd = convertTime(" 23:59", MainActivity.keyFormatter.format(MainActivity.dateTomorrow), null);
                                epgEvents.get(epgEvents.size()-1).setEnd(tomorrowEnd);
                            } catch(Exception e){

                            }
                            epgData.put(channel, epgEvents);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any failure outside the inner try discards the whole map, and getEPGDataAll then
            // returns null.
            return null;
        }
        return epgData;
    }

    /**
     * With both inputs present, channels are rebuilt in epgDataToday key order using the full
     * event lists from MainActivity.epg, dropping channels without events; an empty epgDataToday
     * returns epgData unchanged.
     */
    public EPGData updateChannelPosition(EPGData epgData) {
        if (epgData != null && MainActivity.epgDataToday != null) {
            List<EPGChannel> epgChannelsList = Lists.newArrayList(MainActivity.epgDataToday.keySet());
            Map<EPGChannel, List<EPGEvent>> channelListMap = new LinkedHashMap<EPGChannel, List<EPGEvent>>();
            if (epgChannelsList != null && epgChannelsList.size() > 0) {
                for (EPGChannel channel : epgChannelsList) {
                    if (channel != null && MainActivity.epg.hasEPGData() && MainActivity.epg.getEpgData() != null && MainActivity.epg.getEpgData().getEvents(channel.id) != null && MainActivity.epg.getEpgData().getEvents(channel.id).size() > 0) {
                        channelListMap.put(channel, MainActivity.epg.getEpgData().getEvents(channel.id));
                    }
                }
                return new EPGDataImpl(channelListMap);
            }
        } else if(MainActivity.epgDataToday != null) {
            // With no epgData, today's map is installed into MainActivity.epg and the null epgData
            // is returned.
            MainActivity.epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday));
        }
        return epgData;
    }

    /**
     * Returns epoch seconds for the date key plus hour, or 0 when parsing fails; both callers here
     * pass null for nextTime, so the next-day roll-over branch never runs from this class.
     */
    private long convertTime(String hour, String date, Long nextTime) {
        long epoch = 0;
        try {
            Date d = MainActivity.getDateStringPatternFormat(date + " " + hour, "yyyyMMdd HH:mm");
            if (nextTime != null && nextTime >= 0 && (d.getTime() < nextTime || d.equals("00:00"))) {
                Date dateReturn = new Date();
                try {
                    dateReturn = MainActivity.getDateStringPatternFormat(date, "yyyyMMdd");
                } catch (Exception e) {
                }
                Date trDate = new Date(dateReturn.getTime() + 1 * 24 * 60 * 60 * 1000);
                String tomorrow = MainActivity.keyFormatter.format(trDate);
                d = MainActivity.getDateStringPatternFormat(tomorrow + " " + hour, "yyyyMMdd HH:mm");
            }
            // Dividing by 1000 gives seconds, matching the start and end fields written into the
            // placeholder JSON.
            epoch = d.getTime() / 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return epoch;
    }

    private JSONObject getProgramEmptyByChannelNameObject(String date, String name) throws JSONException {

        name = name == "" ? "Няма програма" : name;
        String hour = "";
        String hourEnd = "";
        long secEstimated = 0;
        long endUT = 0;
        String arr = "[";
        // i is incremented at the end of the body, so the loop emits exactly 24 one-hour entries,
        // from 00:00 through 23:00.
        for (int i = 0; i < 24;) {
            hour = new DecimalFormat("00").format(i).concat(":00");
            hourEnd = new DecimalFormat("00").format(i+1).concat(":00");
            if(hourEnd.equals("24:00")) {
                hourEnd = "00:00";
            }
            // Only the first pass calls convertTime for midnight M; each pass then adds 3600, so
            // entry 0 spans M to M+3600 and entry 23 ends at M+86400 with hour_end shown as 00:00.
            if(i == 0) {
                endUT = convertTime(hour, date, null);
                secEstimated = endUT;
            }
            endUT = endUT + 3600;
            String json =
            "            {\n" +
            "              \"catalogtype\": \"\",\n" +
            "              \"episode\": \"\",\n" +
            "              \"hour\": \"" + hour + "\",\n" +
            "              \"title\": \"" + name + "\",\n" +
            "              \"sub-title\": \"\",\n" +
            "              \"desc\": \"\",\n" +
            "              \"end\": " + endUT + ",\n" +
            "              \"date\": \"" + date + "\",\n" +
            "              \"chunk\": \"\",\n" +
            "              \"category\": \"\",\n" +
            "              \"start\": " + secEstimated + ",\n" +
            "              \"hour_end\": \"" + hourEnd + "\"\n" +
            "            }" + (i < 23 ? "," : "");

            arr = arr.concat(json);
            i++;
            secEstimated = secEstimated + 3600;
        }
        arr = arr.concat("]");
        JSONArray dayEvents = new JSONArray(arr);
        JSONObject objectResult = new JSONObject();
        // Wraps the array under its date key, the same one-key day shape that saveData later reads
        // back through keys().next().
        objectResult.put(date, dayEvents);
        return objectResult;
    }

    /**
     * Finds the first element with the given id, enriches it in place like saveData, and copies
     * its attributes onto the matching channel of epgDataToday; a non-positive id or an empty list
     * does nothing, and any exception stops silently.
     */
    public void updateChannel(long channelIdUpdate, JSONArray channelList) {
        if (channelIdUpdate > 0 && channelList != null && channelList.length() > 0) {
            try {
                for (int i = 0; i < channelList.length(); i++) {
                    JSONObject obj = channelList.getJSONObject(i);
                    long id = obj.getLong("id");
                    if (channelIdUpdate == id) {
                        String name = obj.has("name") ? obj.getString("name") : "";
                        String codProgram = obj.has("cod_program") ? obj.getString("cod_program") : "";
                        String thumb = obj.getString("thumb");
                        int imageId = setImage(thumb);
                        int pin = obj.getInt("pin");
                        boolean isLocked = pin == 0 ? (Util.isLocked(context, id) ? true : false) : (pin == 1 ? true : false);
                        obj.put("imageId", imageId);
                        obj.put("isLocked", isLocked);
                        String movieLink = "";
                        if(obj.has("movie_link_hd") && !obj.getString("movie_link_hd").isEmpty() && obj.getString("movie_link_hd").trim().length() > 0) {
                            movieLink = obj.getString("movie_link_hd");
                        } else if(obj.has("movie_link_sd") && !obj.getString("movie_link_sd").isEmpty() && obj.getString("movie_link_sd").trim().length() > 0) {
                            movieLink = obj.getString("movie_link_sd");
                        } else if(obj.has("movie_link") && !obj.getString("movie_link").isEmpty() && obj.getString("movie_link").trim().length() > 0) {
                            movieLink = obj.getString("movie_link");
                        }
                        obj.put("movie_link", movieLink);
                        // The live channel objects are updated only when guide data is loaded and
                        // MainActivity.isUpdatingNow is false; otherwise only the JSON element
                        // changes.
                        if (MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0 && MainActivity.epgController != null && MainActivity.epg != null && !MainActivity.isUpdatingNow && MainActivity.epg.getEpgData() != null) {
                            List<EPGChannel> epgChannelsList = Lists.newArrayList(MainActivity.epgDataToday.keySet());
                            if (epgChannelsList != null && epgChannelsList.size() > 0) {
                                for (int position = 0; position < epgChannelsList.size(); position++) {
                                    EPGChannel channelItem = epgChannelsList.get(position);
                                    if (channelItem.getId() == channelIdUpdate) {
                                        channelItem.setMovieLink(movieLink);
                                        channelItem.setName(name);
                                        channelItem.setImageId(imageId);
                                        channelItem.setThumb(thumb);
                                        channelItem.setLocked(isLocked);
                                        channelItem.setFavorite(obj.has("favorite") ? obj.getInt("favorite") : 0);
                                        channelItem.setPin(pin);
                                        channelItem.setCodProgram(codProgram);
                                        // The value is read with getInt and widened to long.
                                        long serial = obj.has("serial") ? obj.getInt("serial") : 0;
                                        channelItem.setSerial(serial);
                                        String description = obj.has("description") ? obj.getString("description") : "";
                                        channelItem.setDescription(description);
                                        String types = obj.has("types") ? obj.getString("types") : "";
                                        channelItem.setTypes(types);
                                        String country = obj.has("country") ? obj.getString("country") : "";
                                        channelItem.setCountry(country);
                                        // Pushes the changed channel into the loaded guide data,
                                        // and the lines below replace MainExoPlayerActivity.list
                                        // with all of today's channels in epgDataToday order.
                                        MainActivity.epg.getEpgData().setChannel(channelItem);
                                        epgChannelsList.set(position, channelItem);
                                        MainExoPlayerActivity.list.clear();
                                        MainExoPlayerActivity.list.addAll(epgChannelsList);
                                    }
                                }
                            }
                        }
                        // Leaves after the first matching id, so duplicate ids later in the list
                        // are not updated.
                        break;
                    }
                }
            } catch(Exception e) {

            }
        }
    }

    /**
     * Reorders epgDataToday by SortChannelsByPrefIds, keeping the old map when the sort yields
     * nothing. It then rebuilds MainActivity.epg in that order, or installs epgDataToday directly
     * when the rebuild preconditions fail and MainActivity.epg exists.
     */
    public void sortData() {
        if(MainActivity.epgDataToday != null) {
            Map<EPGChannel, List<EPGEvent>> tmpList = new SortChannelsByPrefIds(context, MainActivity.epgDataToday).sort();
            MainActivity.epgDataToday = tmpList != null && tmpList.size() > 0 ? tmpList : MainActivity.epgDataToday;
            if(MainActivity.epgController != null && tmpList != null && tmpList.size() > 0 && MainActivity.epg != null & !MainActivity.isUpdatingNow && MainActivity.epg.getEpgData() != null) {
                EPGData cEPGData = MainActivity.epgController.updateChannelPosition(MainActivity.epg.getEpgData());
                if(MainActivity.epg != null) {
                    MainActivity.epg.setEPGData(cEPGData);
                }
            } else if(MainActivity.epgDataToday != null && MainActivity.epg != null) {
                MainActivity.epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday));
            }
        }
    }
}

package iptv.escom.ott.epg.domain;

import com.google.gson.annotations.SerializedName;

import iptv.escom.ott.activities.login.MainActivity;

import java.io.Serializable;

/**
 * A programme as Gson reads it from EpgController.saveData's JSON. start and end are kept in the
 * JSON's epoch seconds; getStart() and getEnd() return milliseconds.
 */
public class EPGEvent implements Serializable {
    private String title;
    @SerializedName("sub-title")
    private String subTitle;
    @SerializedName("desc")
    private String description;
    @SerializedName("catalogtype")
    private String catalogType;
    private String episode;
    /**
     * Day key, yyyyMMdd.
     */
    private String date;
    private long start;
    private long end;
    /**
     * Start and end as "HH:mm", as the JSON gives them.
     */
    private String hour;
    @SerializedName("hour_end")
    private String hourEnd;
    /**
     * Link of the recording, for a past event of a channel that keeps recordings.
     */
    private String chunk;
    private boolean first;

    /**
     * A filler event from hour to hourEnd ("HH:mm") on the day date (yyyyMMdd), as
     * EpgController inserts before a channel's first event.
     */
    public EPGEvent(String hour, String hourEnd, String title, String subTitle, String description, String date) {
        this.hour = hour;
        this.hourEnd = hourEnd;
        this.title = title;
        this.subTitle = subTitle;
        this.description = description;
        this.date = date;
        this.catalogType = "";
        this.episode = "";
        this.start = MainActivity.getDateStringPatternFormat(date + " " + hour, "yyyyMMdd HH:mm").getTime() / 1000L;
        this.end = MainActivity.getDateStringPatternFormat(date + " " + hourEnd, "yyyyMMdd HH:mm").getTime() / 1000L;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getCatalogType() {
        return catalogType;
    }

    public String getEpisode() {
        return episode;
    }

    public String getDate() {
        return date;
    }

    /**
     * Start in milliseconds.
     */
    public long getStart() {
        return start * 1000L;
    }

    /**
     * End in milliseconds.
     */
    public long getEnd() {
        return end * 1000L;
    }

    /**
     * Takes epoch seconds, the JSON's unit.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    public String getChunk() {
        return chunk;
    }

    public String getStartAsString() {
        return hour;
    }

    public String getEndAsString() {
        return hourEnd;
    }

    /**
     * "HH:mm - HH:mm".
     */
    public String getTimeEvent() {
        return getStartAsString() + " - " + getEndAsString();
    }

    /**
     * The title, followed by " - " and the sub-title when there is one.
     */
    public String getFullTitle() {
        return subTitle != null && !subTitle.isEmpty() ? title + " - " + subTitle : title;
    }

    /**
     * On air now.
     */
    public boolean isCurrent() {
        long aNow = System.currentTimeMillis();
        return getStart() <= aNow && aNow < getEnd();
    }

    /**
     * Ended before now.
     */
    public boolean isPast() {
        return getEnd() < System.currentTimeMillis();
    }

    /**
     * Not started yet, so a reminder can be set on it.
     */
    public boolean isReminder() {
        return getStart() > System.currentTimeMillis();
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}

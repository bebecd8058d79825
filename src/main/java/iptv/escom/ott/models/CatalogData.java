package iptv.escom.ott.models;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

/**
 * One catalog entry: a typed event with its channel. catalogId is -1 for the first entry of a
 * title, otherwise the id of that first entry.
 */
public class CatalogData {

    private long id;
    private long catalogId;
    private String title;
    private EPGEvent event;
    private EPGChannel channel;

    public CatalogData(long id, long catalogId, String title, EPGEvent event, EPGChannel channel) {
        this.id = id;
        this.catalogId = catalogId;
        this.title = title;
        this.event = event;
        this.channel = channel;
    }

    public long getId() {return id;}
    public long getCatalogId() {return catalogId;}
    public String getTitle() {return title;}
    public EPGEvent getEvent() {return event;}
    public EPGChannel getChannel() {return channel;}
}

/*
 * Pairs a guide channel and event with an id and a start value for the reminder list.
 * RemeinderReceiver builds one for each due entry and hands the list to its adapter.
 */
package iptv.escom.ott.models;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

public class Reminder {

    private long id;
    private long start;
    private EPGChannel channel;
    private EPGEvent event;

    // getters & setters

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;

    }
    public void setStart(long start) {
        this.start = start;
    }

    public long getStart() {
        return this.start;

    }
    public void setChannel(EPGChannel channel) {
        this.channel = channel;
    }

    public EPGChannel getChannel() {
        return this.channel;

    }

    public void setEvent(EPGEvent event) {
        this.event = event;
    }

    public EPGEvent getEvent() {
        return this.event;

    }
    // constructor

    public Reminder(long id, long start,  EPGChannel channel, EPGEvent event) {
        this.id = id;
        this.start = start;
        this.channel = channel;
        this.event = event;
    }
}

package iptv.escom.ott.epg;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

import java.util.List;

/**
 * The guide's channels and their events; a long argument is a channel id, an int one a position.
 */
public interface EPGData {

    EPGChannel getChannel(long channelID);

    void setChannel(EPGChannel channel);

    EPGChannel getChannel(int position);

    List<EPGEvent> getEvents(long channelID);

    List<EPGEvent> getEvents(int position);

    EPGEvent getEvent(int channelID, int position);

    int getChannelCount();

    boolean hasData();

    List<EPGChannel> getChannels();
}

/*
 * Holds a program guide as a channel list plus a map from each channel to its events, and answers
 * lookups by channel id or by list position. Id lookups scan the list linearly and then use the
 * found channel object as the map key.
 */
package iptv.escom.ott.epg.misc;

import com.google.common.collect.Lists;

import iptv.escom.ott.epg.EPGData;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EPGDataImpl implements EPGData {
    private List<EPGChannel> channels = Lists.newArrayList();
    /**
     * This is the caller's map itself, not a copy, so later edits to its event lists show here
     * while the channel list stays as built.
     */
    private Map<EPGChannel, List<EPGEvent>> eventsAll = new LinkedHashMap<>();


    public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> eventsAll) {
        // Guava copies the keys into a new list, so positions follow the map's iteration order at
        // construction.
        this.channels = Lists.newArrayList(eventsAll.keySet());
        this.eventsAll = eventsAll;
    }

    @Override
    public EPGChannel getChannel(long channelID) {
        if (channels != null && channels.size() > 0) {
            for (EPGChannel channel : channels) {
                if (channel.getId() == channelID) {
                    return channel;
                }
            }
        }
        return null;
    }

    @Override
    public void setChannel(EPGChannel channel) {
        // Replaces the first channel with a matching id at the same position; an unknown id is
        // ignored rather than appended.
        if (channels != null && channels.size() > 0) {
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).getId() == channel.getId()) {
                    channels.set(i, channel);
                    return;
                }
            }
        }
    }

    @Override
    public EPGChannel getChannel(int position) {
        // A position at or past the end is clamped, e.g. position 7 with 5 channels returns index
        // 4.
        if (position < channels.size()) {
            return channels.get(position);
        } else {
            return channels.get(channels.size() - 1);
        }

    }

    @Override
    public List<EPGEvent> getEvents(long channelID) {
        if (channels != null && channels.size() > 0) {
            for (EPGChannel channel : channels) {
                if (channel.getId() == channelID) {
                    return eventsAll.get(channel);
                }
            }
        }
        return null;
    }

    @Override
    public List<EPGEvent> getEvents(int position) {
        // Unlike getChannel(int), an out-of-range position here gives null.
        if (position >= 0 && position < getChannelCount()) {
            EPGChannel channel = getChannel(position);
            return eventsAll.get(channel);
        } else {
            return null;
        }

    }

    @Override
    public EPGEvent getEvent(int channelID, int position) {
        // The cast selects the id overload rather than the position one.
        EPGChannel channel = getChannel((long) channelID);
        return eventsAll.get(channel).get(position);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public boolean hasData() {
        // True exactly when at least one channel is held.
        return channels.isEmpty() ? false : (channels.size() > 0);

    }

    @Override
    public List<EPGChannel> getChannels() {
        return channels;
    }
}

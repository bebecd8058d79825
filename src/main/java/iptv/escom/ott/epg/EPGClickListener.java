package iptv.escom.ott.epg;

import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

/**
 * What the guide view reports to its host.
 */
public interface EPGClickListener {

    void onChangeDayToToday();

    /**
     * scrollPosition is "left" for the day before and "right" for the day after.
     */
    void onChangeDay(String scrollPosition);

    void onChannelClicked(int position, EPGChannel channel);

    void onEventClicked(EPGChannel channel, EPGEvent event);

    void onEventLongClicked(EPGChannel channel, int position, EPGEvent event);

    void onChangeDayLongPress();

    void onChangeCurrentEvent(EPGChannel channel, EPGEvent newEvent);
}

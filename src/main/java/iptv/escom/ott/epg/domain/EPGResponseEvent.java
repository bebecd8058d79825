package iptv.escom.ott.epg.domain;

import java.util.List;

/**
 * Gson target for the {"items": [...]} object that EpgController.saveData builds.
 */
public class EPGResponseEvent {
    public List<EPGChannel> items;
}

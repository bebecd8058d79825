package iptv.escom.ott.epg.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A channel as Gson reads it from EpgController.saveData's JSON. It is a LinkedHashMap key whose
 * setters run while it is one, so equals and hashCode stay those of Object. Serializable, since it
 * travels in an Intent extra.
 */
public class EPGChannel implements Serializable {
    public long id;
    private String name;
    private String thumb;
    @SerializedName("cod_program")
    private String codProgram;
    private int pin;
    private int imageId;
    private boolean isLocked;
    @SerializedName("movie_link")
    private String movieLink;
    /**
     * One-key maps, yyyyMMdd to that day's events.
     */
    private ArrayList<Map<String, List<EPGEvent>>> program;
    private int favorite;
    private long serial;
    private String description;
    private String types;
    private String country;
    /**
     * Index among the channels that have a program; not part of the JSON.
     */
    private int position;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * True when the channel keeps recordings: cod_program is neither empty nor "0".
     */
    public boolean hasCodProgram() {
        return codProgram != null && !codProgram.isEmpty() && !codProgram.equals("0");
    }

    public void setCodProgram(String codProgram) {
        this.codProgram = codProgram;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public String getMovieLink() {
        return movieLink;
    }

    public void setMovieLink(String movieLink) {
        this.movieLink = movieLink;
    }

    public ArrayList<Map<String, List<EPGEvent>>> getProgram() {
        return program;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

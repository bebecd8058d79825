/*
 * Immutable record of one radio station: id, serial, name, image and thumb, description, country,
 * sound and movieLink. All are set once in the constructor and exposed only through getters.
 */
package iptv.escom.ott.models;

public class Radio {
    private long serial;
    private String name;
    private String image;
    private String thumb;
    private String description;
    private String country;
    private String movieLink;
    private long id;
    private String sound;
    /**
     * The argument order differs from the field order: id comes before serial, and sound before
     * movieLink. Positional calls must follow this signature.
     */
    public Radio(long id, long serial, String name, String image, String thumb, String description, String country, String sound, String movieLink){
        this.id=id;
        this.serial = serial;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.description =description;
        this.country = country;
        this.sound =sound;
        this.movieLink  =movieLink;
    }
    public long getId() {return id;}
    public long getSerial() {return serial;}
    public String getName() {return name;}
    public String getImage() {return image;}
    public String getThumb() {return thumb;}
    public String getDescription() {return description;}
    public String getCountry() {return country;}
    public String getSound() {return sound;}
    public String getMovieLink() {return movieLink;}
}

package iptv.escom.ott.models;

/**
 * A channel category from the portal's "categories"; id -1 stands for "All".
 */
public class Genres {
    private int id;
    private String name;

    public Genres(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

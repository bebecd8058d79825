/*
 * Immutable holder for one message: subject, body, date text, id and a read value, all fixed in
 * the constructor.
 */
package iptv.escom.ott.models;

public class Message {
    private String subject;
    private String message;
    private String date;
    private long id;
    private int read;

    public          Message(long id, String subject, String message, String date, int read) {
        this.subject    = subject;
        this.message    = message;
        this.date       = date;
        this.id         = id;
        this.read       = read;
    }
    public String   getSubject() { return subject; }
    public String   getMessage() { return message; }
    public String   getDate()    { return date; }
    public long     getId()      { return id; }
    /**
     * Returns the read value exactly as given to the constructor; callers decide what its numbers
     * mean.
     */
    public int      isUnread()   { return read; }
}

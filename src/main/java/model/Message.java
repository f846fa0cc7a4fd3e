/*
 * One stored push message as the message list shows it: its row id, title, body, the time it
 * arrived (epoch seconds as text) and its status ("1" unread, "2" read).
 */
package model;

public class Message {
    private final long id;
    private final String title;
    private final String body;
    private final String timestamp;
    private final String status;

    public Message(long id, String title, String body, String timestamp, String status) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }
}

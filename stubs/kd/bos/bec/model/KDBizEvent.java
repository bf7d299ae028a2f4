// Stand-in for the host platform (kd.bos): a business event.
package kd.bos.bec.model;

import java.util.concurrent.atomic.AtomicLong;

/** An event with its id (a fresh one by default) and its source text. */
public class KDBizEvent {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final String eventId = String.valueOf(NEXT_ID.getAndIncrement());
    private String source;

    public KDBizEvent() {
    }

    public String getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

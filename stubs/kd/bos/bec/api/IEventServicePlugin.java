// Stand-in for the host platform (kd.bos): business event service plug-in.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/** Handles a business event; the answer by default is the event id. */
public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent e) {
        return e.getEventId();
    }
}

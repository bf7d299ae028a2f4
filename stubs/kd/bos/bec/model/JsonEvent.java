// Stand-in for the host platform (kd.bos): a business event whose source is JSON text.
package kd.bos.bec.model;

/** Carries its JSON text as source. */
public class JsonEvent extends KDBizEvent {
    public JsonEvent() {
    }
}

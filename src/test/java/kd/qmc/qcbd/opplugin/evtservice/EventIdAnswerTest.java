/*
 * Checks that RouteSyncInspectSchemEvt.handleEvent answers with the event id both with one
 * business key and with none, while standard error is captured and then restored in finally.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;

/** RouteSyncInspectSchemEvt answers the event id. */
class EventIdAnswerTest {
    @Test
    void answerEventIdRouteLogsOnlyWithKeys() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (String key : new String[] {"5", null}) {
                EntityEvent ev = new EntityEvent();
                ev.setBusinesskeys(key == null ? Arrays.asList() : Arrays.asList(key));
                assertEquals(ev.getEventId(), new RouteSyncInspectSchemEvt().handleEvent(ev));
            }
        } finally {
            System.setErr(err);
        }
        // With limit -1 the part count minus one equals the marker count, so exactly two begin/end
        // markers appear across both events.
        assertEquals(2, log.toString().split("RouteSyncInspectSchemEvt (begin|end)", -1).length - 1);
    }
}

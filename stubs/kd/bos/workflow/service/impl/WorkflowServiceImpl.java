// Stand-in for the host platform (kd.bos): the workflow service; event subscriptions are logged and kept.
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowServiceImpl {
    private static final Log LOG = LogFactory.getLog(WorkflowServiceImpl.class);
    /** The events triggered, {eventNumber, payload}, for the runner. */
    public static final List<String[]> SENT = new ArrayList<>();

    /**
     * Only logs and records the event; unlike the platform, no subscription runs.
     */
    public void triggerEventSubscribe(String eventNumber, String payload) {
        LOG.info(eventNumber + " " + payload);
        SENT.add(new String[] {eventNumber, payload});
    }
}

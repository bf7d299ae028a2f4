/*
 * Acknowledges an entity event by returning its id, and writes begin and end log lines only when
 * the event carries business keys.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RouteSyncInspectSchemEvt implements IEventServicePlugin {


    private static final Log logger = LogFactory.getLog(RouteSyncInspectSchemEvt.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {

        EntityEvent event = (EntityEvent)kdBizEvent;
        List<String> businessKeys = event.getBusinesskeys();
        // An empty key list returns early without logging.
        if (businessKeys.size() <= 0){
            return kdBizEvent.getEventId();
        }

        logger.info("RouteSyncInspectSchemEvt begin");

        logger.info("RouteSyncInspectSchemEvt end");
        return kdBizEvent.getEventId();
    }
}

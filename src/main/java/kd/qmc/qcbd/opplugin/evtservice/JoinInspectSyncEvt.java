/*
 * Handles an entity event by turning its business keys into Long ids and calling the qcbd
 * JoinInspectService synchronizeInfo service with the entity number, ids and operation. It then
 * passes the same arguments to updateMeasureItemLater through an extension plugin proxy and
 * returns the event id.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.qmc.qcbd.mservice.api.IJoinInspectAuditService;

/**
 * 联合检验信息同步事件插件
 *
 */
public class JoinInspectSyncEvt implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        EntityEvent event = (EntityEvent) kdBizEvent;
        // Non-numeric keys throw NumberFormatException; duplicate keys collapse in the Set.
        Set<Long> businessKeys = event.getBusinesskeys().stream().map(Long::valueOf).collect(Collectors.toSet());
        String entityNumber = event.getEntityNumber();
        DispatchServiceHelper.invokeBizService("qmc", "qcbd", "JoinInspectService", "synchronizeInfo", new Object[]{entityNumber, businessKeys, event.getOperation()});
        PluginProxy<IJoinInspectAuditService> pluginProxy = PluginProxy.create(IJoinInspectAuditService.class, "QMC_QCBD_IJIONINSPECTAUDITSERVICE");
        pluginProxy.callReplace(service -> {
            service.updateMeasureItemLater(entityNumber, businessKeys, event.getOperation());
            return null;
        });
        return kdBizEvent.getEventId();
    }
}

/*
 * Fills inspection department, inspector, standard, sampling scheme and rule onto selected bill
 * entry rows from a matching inspection scheme. inspectProDeal reads the bill, key model, factory
 * and row indexes from InspectDealArgs. It resolves each row's org and material pair through the
 * shared InspectProGlobalCache and passes the row and scheme to
 * InspectProVoluationInspect.voluation. queryScheme runs only on a cache miss, and its result is
 * cached even when it is null.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationInspect;

/**
 * 检验方案匹配帮助类
 */
public class InspectProMatchHelper {

    private static final String ENTITY = "qcbd_inspectpro";

    private static final String FIELDS = "id,org,materialid,status,enable,inspdept,inspector,inspectstd,sampscheme,wsrule";

    private InspectProMatchHelper() {
    }

    /**
     * When the args draw now, each selected row of the key model's entry gets the audited, enabled
     * scheme of the bill's org and its material, looked up once per org and material in the cache.
     */
    public static void inspectProDeal(InspectDealArgs args, InspectProGlobalCache cache) {
        InspproVoluationKeyModel keyModel = args.getVoluationKeyModel();
        // A null or FALSE drawNow returns before the bill is touched, so no row is filled.
        if (!Boolean.TRUE.equals(args.getDrawNow())) {
            return;
        }
        InspectProVoluationInspect factory = args.getFactory();
        DynamicObject billObj = args.getBillData();
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(keyModel.getEntryKey());
        DynamicObject org = billObj.getDynamicObject("org");
        // Without an org there is no pair to key on, so no row of the bill is filled.
        if (org == null) {
            return;
        }
        Long orgId = org.getLong("id");
        // Indexes are positions in the entry collection, visited in the order they were added to
        // the LinkedHashSet.
        for (Integer rowIndex : args.getRowIndexSet()) {
            DynamicObject row = entrys.get(rowIndex);
            DynamicObject material = row.getDynamicObject("materialid");
            if (material == null) {
                continue;
            }
            Long materialId = material.getLong("id");
            // Tests for the key rather than a null value, so a pair that has no scheme is not
            // queried again for later rows.
            if (!cache.containsScheme(orgId, materialId)) {
                cache.putScheme(orgId, materialId, queryScheme(orgId, materialId));
            }
            factory.voluation(row, cache.getScheme(orgId, materialId), keyModel);
        }
    }

    private static DynamicObject queryScheme(Long orgId, Long materialId) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and("materialid", "=", materialId)
                .and("status", "=", "C")
                .and("enable", "=", Boolean.TRUE);
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
        // The scheme must have status C and be enabled; when several match, the first one loaded
        // is used.
        return schemes.length == 0 ? null : schemes[0];
    }
}

/*
 * Adds a fatal error for each bill that BFTrackerServiceHelper reports as having downstream target
 * rows, except rows whose main table is ignored. Ignored tables come from the
 * "ignoreTargetEntitys" system property for this entity. When the option variable
 * trigger_inspresult_excute is "true", they also include the inspection-result entity mapped to
 * this entity's app id.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.constant.InspResultConst;
import kd.qmc.qcbd.common.util.ParameterUtil;

public class InSpecBillCommonValidator extends AbstractValidator {
    public void validate() {
        Set<Long> pushedBillIds = this.getPushedBillId();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (pushedBillIds.contains(id)) {
                String pushMsg = ResManager.loadKDString("下游单据存在，无法反审核。", "InSpecBillCommonValidator_0", "qmc-qcbd-opplugin");
                this.addMessage(dataEntity, pushMsg, ErrorLevel.FatalError);
            }
        }

    }

    private Set<Long> getPushedBillId() {
        List<Long> idList = Arrays.stream(this.dataEntities).map((x) -> {
            return x.getDataEntity().getLong("id");
        }).collect(Collectors.toList());
        // The entity name is read from the first data entity, so every bill in the batch is looked
        // up as that type.
        String entity = this.dataEntities[0].getDataEntity().getDynamicObjectType().getName();
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(entity, idList.toArray(new Long[idList.size()]));
        Set<Long> ignoreTableIdSet = new HashSet<>(16);
        // The property value is passed on as one entity key.
        String targetEntityId = ParameterUtil.getQmcSystemProp("ignoreTargetEntitys", entity);
        if (StringUtils.isNotEmpty(targetEntityId)) {
            this.addIgnoreTableId(ignoreTableIdSet, targetEntityId);
        }

        String inspResultExcute = this.getOption().getVariableValue("trigger_inspresult_excute", "false");
        if ("true".equals(inspResultExcute)) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entity);
            String appId = mainEntityType.getAppId();
            String inspResultEntity = InspResultConst.getInspresultAppMap().get(appId);
            this.addIgnoreTableId(ignoreTableIdSet, inspResultEntity);
        }

        Set<Long> pushedBillSet = new HashSet<>(16);
        // A bill counts as pushed if any of its tracked rows lies in a table outside the ignore
        // set. For example, rows in tables A (ignored) and B make it pushed, while rows only in A
        // do not.
        dirtTargetBills.forEach((key, value) -> {
            if (value.stream().anyMatch((x) -> {
                return !ignoreTableIdSet.contains(x.getId().getMainTableId());
            })) {
                pushedBillSet.add(key);
            }

        });
        return pushedBillSet;
    }

    /**
     * Entity keys with no main table definition add nothing to the ignore set.
     */
    private void addIgnoreTableId(Set<Long> ignoreTableIdSet, String entityKey) {
        TableDefine tableDefineTemp = EntityMetadataCache.loadMainTableDefine(entityKey);
        if (null != tableDefineTemp) {
            ignoreTableIdSet.add(tableDefineTemp.getTableId());
        }

    }
}

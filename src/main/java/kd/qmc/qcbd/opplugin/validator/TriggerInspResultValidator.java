/*
 * Checks bill operations against the state of inspection-result processing. For submit, unsubmit,
 * audit, unaudit, save and delete, validate reads the qcbd_inspres_poclog feedback logs of the
 * batch's bills, reports any bill with a log in status W or P, and resets to U the logs of bills
 * that show F but no W or P. For audit and unaudit it then calls validResult; on unaudit,
 * setInvInspectbillMsg reports bills whose linked inspection results, split from
 * im_invinspectbill, already have generated bills recorded by UnionPushServiceHelper. Bills are
 * matched by their primary key as a string, from getExtendedDataEntityMap.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.inspres.InspectResultProcessLogHelper;
import kd.qmc.qcbd.business.inspresult.InspResultExcute;
import kd.qmc.qcbd.common.platform.unionpush.UnionPushServiceHelper;
import kd.qmc.qcbd.common.util.StringQMCUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 检验结果触发校验器
 */
public class TriggerInspResultValidator extends AbstractValidator {

    public void validate() {

        String operate = this.getOperateKey();
        // Built before the operation check so the audit and unaudit branch can use it; keys are
        // String.valueOf of each bill's primary key.
        Map<String, ExtendedDataEntity> entityMap = this.getExtendedDataEntityMap();
        if (StringQMCUtil.inside(operate, "submit", "unsubmit", "audit", "unaudit", "save", "delete")) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            String entityKey = this.getEntityKey();
            Set<Object> billIdSet =
                Arrays.stream(dataEntities).map(x -> x.getBillPkId()).collect(Collectors.toSet());
            // Only logs whose status is not U are fetched, for this entity type and the bills in
            // the batch.
            QFilter[] filterArr = new QFilter("entity", "=", entityKey)
                    .and("billid", "in", billIdSet)
                    .and("feedback_status", "!=", "U").toArray();
            String selectFileds = String.join(",", "billid", "feedback_status");
            DynamicObjectCollection feedbackLogs = QueryServiceHelper.query("qcbd_inspres_poclog", selectFileds, filterArr);
            if (!feedbackLogs.isEmpty()) {
                // 视为检验结果处理中的反馈状态
                List<String> processStatus = Arrays.asList("W", "P");
                // Grouped by bill id because one bill can have several logs.
                Map<Long, List<DynamicObject>> billIdFeedbackStatus =
                    feedbackLogs.stream().collect(Collectors.groupingBy(x -> x.getLong("billid")));
                List<Long> unEffectiveBillIds = new LinkedList<>();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    Object billPkId = extendedDataEntity.getBillPkId();
                    // Bills with no log left after the filter pass this check untouched.
                    List<DynamicObject> billFeedBackStatus = billIdFeedbackStatus.get(billPkId);
                    if (CollectionUtils.isNotEmpty(billFeedBackStatus)) {
                        // W or P takes precedence over F: a bill with both is reported and its
                        // logs are not reset.
                        boolean processIng =
                            billFeedBackStatus.stream().anyMatch(x -> processStatus.contains(x.getString("feedback_status")));
                        if (processIng) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("检验结果处理中，请继续等待或手动处理。",
                                "TriggerInspResultValidator_3", "qmc-qcbd-opplugin"));
                        } else {
                            // Only bills without a W or P log get here; any F log queues the bill
                            // so its logs are set to U, after which the query above no longer
                            // fetches them.
                            boolean processErr =
                                billFeedBackStatus.stream().anyMatch(x -> "F".equals(x.getString("feedback_status")));
                            if (processErr) {
                                // 处理状态是失败，清除失败状态
                                unEffectiveBillIds.add((Long)billPkId);
                            }
                        }
                    }
                }

                // Called once for the whole batch, also when no bill was queued, and it writes
                // during validation, before the operation itself runs.
                InspectResultProcessLogHelper.setFeedBackStatus(unEffectiveBillIds, "U", "");
            }
        }

        // Runs for audit and unaudit even when the feedback check above already added errors.
        if (StringQMCUtil.inside(operate, "audit", "unaudit")) {
            this.validResult(entityMap, operate);
        }
    }

    private void validResult(Map<String, ExtendedDataEntity> entityMap, String operate) {
        // An empty batch yields an empty map, so there is nothing to check.
        if (entityMap.size() <= 0) {
            return;
        }
        Set<String> pkVals = entityMap.entrySet().stream().map(p -> p.getKey()).collect(Collectors.toSet());
        this.setResMsg(entityMap, pkVals);

        // 反审核时提示已生成“XXX”
        if (StringQMCUtil.inside(operate, "unaudit")) {
            this.setInvInspectbillMsg(entityMap, pkVals);
        }

    }

    private void setInvInspectbillMsg(Map<String, ExtendedDataEntity> entityMap, Set<String> pkVals) {
        // Selects result records linked to this batch's bills of this entity type that have a
        // split-batch entry sourced from im_invinspectbill.
        QFilter qfilters = new QFilter("ass_billid", "in", pkVals);
        qfilters.and("ass_entitynumber", "=", this.getEntityKey());
        qfilters.and("splitbatchentity.m_srcentitynumber", "=", "im_invinspectbill");

        InspResultExcute inspExcute = new InspResultExcute(this.validateContext.getBillEntityType());
        // The result entity to query depends on the bill entity type being validated.
        String resEntityNumber = inspExcute.getResEntityNumber();
        DynamicObjectCollection colls = QueryServiceHelper.query(resEntityNumber, "id,ass_billid", qfilters.toArray());
        if (colls.isEmpty()) {
            return;
        }
        // Filtering on an entry field can return one result id on several rows, so the rows are
        // grouped by id and the id list may hold repeats.
        List<Long> relBillIdList = colls.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> objIdMap =
            colls.stream().collect(Collectors.groupingBy(p -> p.getLong("id")));
        Map<Long, Map<String, Object>> returnMap =
            UnionPushServiceHelper.findUnionPushRecordByRelationObj(resEntityNumber, relBillIdList);
        for (Map.Entry<Long, Map<String, Object>> entry : returnMap.entrySet()) {
            Long entryKey = entry.getKey();
            Map<String, Object> entryVal = entry.getValue();
            // A result with no record map, no billno list or no matching queried row produces no
            // message.
            if (entryVal == null) {
                continue;
            }
            List<String> billnos = (List<String>)entryVal.get("billno");
            String entitytype = (String)entryVal.get("entitytype");
            if (billnos == null) {
                continue;
            }
            List<DynamicObject> billObjs = objIdMap.get(entryKey);
            if (billObjs == null) {
                continue;
            }
            for (DynamicObject billObj : billObjs) {
                String billID = billObj.getString("ass_billid");
                // ass_billid is read as a string to match the map's string keys; rows whose bill
                // is not in this batch are skipped.
                ExtendedDataEntity extendData = entityMap.get(billID);
                if (extendData == null) {
                    continue;
                }
                // %1$s receives the generated bills' entity display name, left empty when
                // entitytype is blank, and %2$s their numbers, deduplicated through a set and
                // joined by StringQMCUtil.getFieldStr.
                String msg =
                    ResManager.loadKDString("已生成%1$s“%2$s”，无法进行反审核操作。", "TriggerInspResultValidator_2",
                        "qmc-qcbd-opplugin");
                String billnoStr = StringQMCUtil.getFieldStr(billnos.stream().collect(Collectors.toSet()));
                String entityName = "";
                if (StringUtils.isNotBlank(entitytype)) {
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitytype);
                    entityName = mainEntityType.getDisplayName().getLocaleValue();
                }

                this.addErrorMessage(extendData, String.format(msg, entityName, billnoStr));
            }
        }

    }

    private void setResMsg(Map<String, ExtendedDataEntity> extendDataMap,
        Set<String> pkVals) {
    }

    private Map<String, ExtendedDataEntity> getExtendedDataEntityMap() {
        // Sized to the batch; two entities with the same primary key would leave only the last one
        // in the map.
        Map<String, ExtendedDataEntity> extendDataMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity rowDataEntity : this.dataEntities) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            Object pkVal = dataEntity.getPkValue();
            extendDataMap.put(String.valueOf(pkVal), rowDataEntity);
        }
        return extendDataMap;
    }

}

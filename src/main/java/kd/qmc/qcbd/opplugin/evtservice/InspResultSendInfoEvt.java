/*
 * Handles a JSON business event whose source is an array of request objects, each holding an
 * operation, an entity key and a dockParam block. For each request flagged for inspection-result
 * execution, it locks the listed source bills and runs audit-time processing in dealInspResult. It
 * then queries the resulting inspection results and publishes them, grouped by source system,
 * entity and business type, through the workflow event subscription. On unaudit it also deletes
 * those results and refreshes inspection-object results. Finally it clears the processing logs and
 * runs inspresaudit or inspresunaudit on the source bills; any exception marks the current
 * request's bills as failed.
 */
package kd.qmc.qcbd.opplugin.evtservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.qmc.qcbd.business.commonmodel.helper.inspres.InspectResultProcessLogHelper;
import kd.qmc.qcbd.business.commonmodel.plugin.AbstractInspResultOperationServicePlugIn;
import kd.qmc.qcbd.business.commonmodel.plugin.args.AfterInspResOperationArgs;
import kd.qmc.qcbd.business.commonmodel.plugin.args.BeginInspResOperationTransactionArgs;
import kd.qmc.qcbd.business.commonmodel.plugin.args.EndInspResOperationTransactionArgs;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.business.inspresult.InspResultExcute;
import kd.qmc.qcbd.common.constant.inspres.InspectResProLogConst;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * 检验结果信息发送事件插件
 *
 */
public class InspResultSendInfoEvt implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(InspResultSendInfoEvt.class);

    /**
     * Returns the event id when work finishes or is skipped, but returns the caught exception
     * object itself when processing fails, so callers must inspect the type of the returned value.
     */
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        // Events that are not JsonEvent are acknowledged without any processing.
        if (!(kdBizEvent instanceof JsonEvent)) {
            return kdBizEvent.getEventId();
        }
        // Declared outside the try so the catch block can flag the bill ids of the request in
        // progress; it stays empty if the failure happens before any ids are read.
        List<Long> srcBillIdList = new LinkedList<>();
        try {
            // 所有的业务单据都是以json数组的形式接收来源数据
            String srcDataStr = kdBizEvent.getSource();
            JSONArray srcObjArray = JSON.parseArray(srcDataStr);
            for (Object obj : srcObjArray) {
                JSONObject srcObj = (JSONObject) obj;
                // A request without dockParam ends the whole loop and returns the event id, so
                // later requests in the same array are not processed either.
                if (!srcObj.containsKey("dockParam")) {
                    return kdBizEvent.getEventId();
                }
                String inspresultExcute = srcObj.getJSONObject("dockParam").getString("inspresultExcute");
                String operationKey = srcObj.getString("operate");
                String metaKey = srcObj.getString("metaKey");
                JSONObject dockParam = srcObj.getJSONObject("dockParam");
                String appID = srcObj.getJSONObject("dockParam").getString("srcAppID");
                JSONArray srcBillArray = srcObj.getJSONObject("dockParam").getJSONArray("srcBillIDs");
                // Only requests whose inspresultExcute flag equals "true", ignoring case, are
                // handled; these and requests without srcBillIDs are skipped while the loop moves
                // on to the next request.
                if (!StringUtils.equalsIgnoreCase(inspresultExcute, "true")) {
                    continue;
                }
                if (Objects.isNull(srcBillArray)) {
                    continue;
                }

                //根据srcobj信息,将对应的来源单据锁住
                srcBillIdList = srcBillArray.stream().map(x -> {
                    return (Long)x;
                }).collect(Collectors.toList());
                // The processor from dockParam is passed to the lock, and only the returned ids
                // are used below. dealInspResult removes bills whose results failed from this same
                // list, so those bills also drop out of the query, log cleanup and final
                // operation.
                List<Long> effectiveSrcBillIds = InspectResultProcessLogHelper.lockBillIds(srcBillIdList, dockParam.getString("processor"));
                //检验结果处理
                this.dealInspResult(srcObj,effectiveSrcBillIds);
                // Built from the event's metaKey, whereas dealInspResult builds its own executor
                // from dockParam.srcMetaKey.
                InspResultExcute resExcute = new InspResultExcute(MetadataServiceHelper.getDataEntityType(metaKey));
                // These are exactly the fields read in getSrcEntityNumMap and buildReturnInfo; any
                // new field read there must be added here first.
                String selectedFilds = "id,ck_materialid,ass_biztype,billno,ck_handmethed,ck_newhandmode.id,ck_newhandmode.number,ck_newhandmode.name,ck_unitid,ck_baseunitid,splitbatchentity.id,splitbatchentity.m_submitunit,splitbatchentity.m_srcentitynumber,splitbatchentity.m_srcsystem,splitbatchentity.m_srcbillno,splitbatchentity.m_srcbillid,splitbatchentity.m_srcbillentryid,splitbatchentity.m_srcbillentryseq,splitbatchentity.m_qualifqty,splitbatchentity.m_qualifybaseqty,splitbatchentity.m_unqualifqty,splitbatchentity.m_unqualifbaseqty,splitbatchentity.m_samplingresult";
                //按来源单据实体编码和来源单据主键过滤检验结果
                QFilter qFilter = new QFilter("ass_entitynumber", "=", metaKey);
                // ass_billid is matched against string values, so the Long ids are converted, and
                // the Set drops duplicates.
                qFilter.and("ass_billid","in",effectiveSrcBillIds.stream().map(x -> {
                    return String.valueOf(x);
                }).collect(Collectors.toSet()));
                // Runs after dealInspResult, so on audit it sees the results left after the
                // A-flagged ones were deleted and the B-flagged ones were processed.
                DynamicObjectCollection inspResultDyos = QueryServiceHelper.query(
                        resExcute.getResEntityNumber(), selectedFilds, qFilter.toArray());
                //按来源系统分组发送检验结果信息
                triggerEvent(operationKey, appID, metaKey, inspResultDyos);

                if("unaudit".equalsIgnoreCase(operationKey)){
                    //反审核时删除对应的检验结果
                    resExcute.execDockBillResOpr(inspResultDyos.stream().map(x ->{
                        return x.getLong("id");
                    }).collect(Collectors.toSet()),"delete");
                    //更新检验对象结果
                    resExcute.updateInspObjResult(effectiveSrcBillIds.stream().map(x -> {
                        return String.valueOf(x);
                    }).collect(Collectors.toList()));
                }
                //单据处理结束后，删除处理日志缓存
                InspectResultProcessLogHelper.delInspResLogs(effectiveSrcBillIds);

                DynamicObject[] billObjs   = BusinessDataServiceHelper.load(effectiveSrcBillIds.toArray(), MetadataServiceHelper.getDataEntityType(metaKey));
                // Any operation other than "audit", including "unaudit", maps to inspresunaudit.
                String operateKey = "audit".equalsIgnoreCase(operationKey) ? "inspresaudit":"inspresunaudit";
                 //对来源单据执行检验结果审核或反审核操作
                OperationServiceHelper.executeOperate(operateKey, metaKey, billObjs, OperateOption.create());

            }
        } catch (Exception ex) {
            // The full stack trace becomes the feedback message stored for the failed bills.
            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
            //将来源单据的反馈状态置为失败
            InspectResultProcessLogHelper.setFeedBackStatus(srcBillIdList, InspectResProLogConst.FEEDBACK_STATUS_ENUM.F.name(), errMsg);
            return ex;
        }
        return kdBizEvent.getEventId();
    }

    /**
     * One reqJson object is reused for every group and batch. Each put overwrites the previous
     * group's values, and the JSON is serialized on each send before the next change, so every
     * message carries only its own group's grouping fields and batch.
     */
    private void triggerEvent(String operationKey, String appID, String metaKey, DynamicObjectCollection inspResultDyos) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("operate",operationKey);
        reqJson.put("metakey",metaKey);
        reqJson.put("appid",appID);
        Map<String, List<Map<String, Object>>> srcEntityNumMap = getSrcEntityNumMap(inspResultDyos);
        srcEntityNumMap.forEach((key, value) -> {
            int listSize = value.size();
            // A group list is created only together with its first entry, so get(0) always exists.
            // The grouping fields sit only on that first entry and are moved to the top level and
            // removed, so all srcbills entries share one shape. With no query rows the map is
            // empty and nothing is sent.
            Map<String, Object> returnInfoFirst = value.get(0);
            reqJson.put("ck_srcsystem", returnInfoFirst.get("ck_srcsystem"));
            reqJson.put("ck_srcentitynumber", returnInfoFirst.get("ck_srcentitynumber"));
            reqJson.put("biztype", returnInfoFirst.get("biztype"));
            returnInfoFirst.remove("ck_srcsystem");
            returnInfoFirst.remove("ck_srcentitynumber");
            returnInfoFirst.remove("biztype");
            // Example: 2500 rows give batches 0-999, 1000-1999 and 2000-2499.
            for (int i = 0; i * 1000 < listSize; i++) {
                // Clamps the last batch to the list size.
                int endIndex = Math.min(listSize, (i + 1) * 1000);
                reqJson.put("srcbills", value.subList(i * 1000, endIndex));
                //通过工作流服务触发事件订阅
                WorkflowServiceImpl service =
                        (WorkflowServiceImpl)ServiceFactory.getService("IWorkflowService");
                // When the service lookup returns null, the batch is not sent and no error is
                // raised.
                if(service != null){
                    service.triggerEventSubscribe("inspresult.opreate_sendinfo", reqJson.toJSONString());
                }

            }
        });
    }

    /**
     * LinkedHashMap keeps groups in the order their first row appears. The key joins the three
     * values with "_", e.g. system "sysA", entity "billB" and biztype "100" give "sysA_billB_100";
     * a null value appears as "null" in the key. Only the first row of each key is built with the
     * grouping fields.
     */
    private Map<String, List<Map<String, Object>>> getSrcEntityNumMap(DynamicObjectCollection inspResultDyos) {
        // 按来源系统、来源实体编码和业务类型分组
        Map<String, List<Map<String, Object>>> srcEntityNumMap = new LinkedHashMap<>(16);
        for (DynamicObject inspResultObj : inspResultDyos) {
            String srcEntityNum = inspResultObj.getString("splitbatchentity.m_srcentitynumber");
            String srcSystem = inspResultObj.getString("splitbatchentity.m_srcsystem");
            String biztype = inspResultObj.getString("ass_biztype");
            String key = srcSystem + "_" + srcEntityNum + "_" + biztype;
            if (srcEntityNumMap.containsKey(key)) {
                List<Map<String, Object>> list = srcEntityNumMap.get(key);
                this.buildReturnInfo(inspResultObj, list, Boolean.FALSE);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                this.buildReturnInfo(inspResultObj, list, Boolean.TRUE);
                srcEntityNumMap.put(key, list);
            }
        }
        return srcEntityNumMap;
    }

    /**
     * Builds one outgoing map per result row and appends it to the group list. When isInit is true
     * it also stores the grouping fields; biztype is stored here as a Long, while the group key
     * uses its string form.
     */
    private void buildReturnInfo(DynamicObject inspResultObj, List<Map<String, Object>> list, boolean isInit) {
        // 返回给来源系统的结果信息
        Map<String, Object> resultInfo = new HashMap<>(16);
        if (isInit) {
            resultInfo.put("ck_srcentitynumber", inspResultObj.getString("splitbatchentity.m_srcentitynumber"));
            resultInfo.put("ck_srcsystem", inspResultObj.getString("splitbatchentity.m_srcsystem"));
            resultInfo.put("biztype", inspResultObj.getLong("ass_biztype"));
        }
        resultInfo.put("material_id", inspResultObj.getLong("ck_materialid"));
        //返回结果单号
        resultInfo.put("result_number", inspResultObj.getString("billno"));
        resultInfo.put("result_entryid", inspResultObj.getLong("splitbatchentity.id"));
        String handMethod = inspResultObj.getString("ck_handmethed");
        if(StringUtils.isNotBlank(handMethod)){
            // Only the last character of the hand method is sent, e.g. "ABC" gives "C"; a blank
            // value leaves the key out.
            resultInfo.put("handmethed", handMethod.substring(handMethod.length() - 1));
        }
        resultInfo.put("handmethod_id", inspResultObj.getString("ck_newhandmode.id"));
        resultInfo.put("handmethod_number", inspResultObj.getString("ck_newhandmode.number"));
        resultInfo.put("handmethod_name", inspResultObj.getString("ck_newhandmode.name"));
        resultInfo.put("srcbillno", inspResultObj.getString("splitbatchentity.m_srcbillno"));
        resultInfo.put("srcbillid", inspResultObj.getLong("splitbatchentity.m_srcbillid"));
        resultInfo.put("srcbillentryid", inspResultObj.getLong("splitbatchentity.m_srcbillentryid"));
        resultInfo.put("srcbillentryseq", inspResultObj.getLong("splitbatchentity.m_srcbillentryseq"));
        resultInfo.put("qualityqty", inspResultObj.getBigDecimal("splitbatchentity.m_qualifqty"));
        resultInfo.put("qualitybaseqty", inspResultObj.getBigDecimal("splitbatchentity.m_qualifybaseqty"));
        resultInfo.put("unqualityqty", inspResultObj.getBigDecimal("splitbatchentity.m_unqualifqty"));
        resultInfo.put("unqualitybaseqty", inspResultObj.getBigDecimal("splitbatchentity.m_unqualifbaseqty"));
        resultInfo.put("ck_unit", inspResultObj.getLong("ck_unitid"));
        resultInfo.put("ck_baseunit", inspResultObj.getLong("ck_baseunitid"));
        resultInfo.put("srcunit", inspResultObj.getLong("splitbatchentity.m_submitunit"));
        String samplingResult = inspResultObj.getString("splitbatchentity.m_samplingresult");
        if(StringUtils.isNotBlank(samplingResult)){
            // Sampling result "B" becomes "Y" and any other non-blank value becomes "N"; a blank
            // value leaves the key out.
            resultInfo.put("samplingresult", StringUtils.equals(samplingResult,"B") ? "Y" : "N");
        }
        list.add(resultInfo);
    }

    /**
     * 依赖服务调用接口
     */
    public static Object callhandleEvent(JSONObject requestObj) {
        // Wraps the single request object in a one-element array, as handleEvent expects, and runs
        // it on the registered singleton. The return value is therefore either the event id or an
        // exception object.
        InspResultSendInfoEvt evt = (InspResultSendInfoEvt) TypesContainer.getOrRegisterSingletonInstance("kd.qmc.qcbd.opplugin.evtservice.InspResultSendInfoEvt");
        JsonEvent jsonEvent = new JsonEvent();
        JSONArray requestArr = new JSONArray();
        requestArr.add(requestObj);
        jsonEvent.setSource(requestArr.toJSONString());
        return evt.handleEvent(jsonEvent);
    }


    /**
     * Acts only for audit with a non-empty id list. It deletes A-flagged results, runs the
     * configured plugins, then applies the operation to B-flagged results per source bill. It
     * mutates effectiveSrcBillIds by removing bills whose results failed, and handleEvent relies
     * on that.
     */
    public void dealInspResult(JSONObject srcObj,List<Long> effectiveSrcBillIds){
        String operationKey = srcObj.getString("operate");
        if(!"audit".equalsIgnoreCase(operationKey) || CollectionUtils.isEmpty(effectiveSrcBillIds)){
            return;
        }
        List<String> effectiveSrcBillIdStrs = effectiveSrcBillIds.stream().map(x -> {
            return String.valueOf(x);
        }).collect(Collectors.toList());
        JSONObject dockParam = srcObj.getJSONObject("dockParam");
        String srcAppid = dockParam.getString("srcAppID");
        String srcMetaKey = dockParam.getString("srcMetaKey");
        // Uses dockParam.srcMetaKey, not the event's metaKey, to find both the result executor and
        // the plugin configuration.
        MainEntityType triggerBillEntityType = MetadataServiceHelper.getDataEntityType(srcMetaKey);
        InspResultExcute resExcute = new InspResultExcute(triggerBillEntityType);
        Set<String> srcBillIdSet = new HashSet<>(effectiveSrcBillIdStrs);
        // 删除标识为A的检验结果
        resExcute.execDockBillResOpr(resExcute.getResPkVals(srcBillIdSet, "A"), "delete");
        // 找到所有注册的的插件，进行业务处理
        List<AbstractInspResultOperationServicePlugIn> plugins = this.getAbstractInspResultOperationServicePlugIns(srcMetaKey, operationKey);
        // Plugins receive the inspection-result entity type, not the trigger bill's type, as their
        // context.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(resExcute.getResEntityNumber());
        OperateOption option = OperateOption.create();
        Map<String, Object> operateMeta = this.getOpreateMeta(srcAppid, srcMetaKey, effectiveSrcBillIdStrs);
        logger.info("call trigger_handleEvent begin");
        long startTime = System.currentTimeMillis();
        try {
            // Each plugin gets its begin and end calls before the next plugin starts. A cancel or
            // any exception stops the loop and is rethrown as a KDBizException carrying the stack
            // trace, which handleEvent then catches to fail the whole request.
            for (AbstractInspResultOperationServicePlugIn plugin : plugins) {
                plugin.setContext(entityType, operateMeta, option);
                BeginInspResOperationTransactionArgs beginArgs = new BeginInspResOperationTransactionArgs(operationKey);
                plugin.beginOperationTransaction(beginArgs);
                if (beginArgs.isCancelOperation()) {
                    throw new KDBizException(ResManager.loadKDString("开始检查资源操作事务参数，取消操作。", "InspResultEventClient_0", "qmc-qcbd-business-commonmodel"));
                }
                EndInspResOperationTransactionArgs endArgs = new EndInspResOperationTransactionArgs(operationKey);
                plugin.endOperationTransaction(endArgs);
            }
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex, new ErrorCode("trigger_handleEvent", ResManager.loadKDString("检验结果插件执行异常。", "InspResultEventClient_1", "qmc-qcbd-business-commonmodel")), new Object[]{ExceptionUtils.getExceptionStackTraceMessage(ex)});
        }
        // After-hooks run only when every begin and end call succeeded. They are outside the try,
        // so their exceptions propagate without wrapping.
        for (AbstractInspResultOperationServicePlugIn plugin : plugins) {
            AfterInspResOperationArgs afterArgs = new AfterInspResOperationArgs(operationKey);
            plugin.afterExecuteOperationTransaction(afterArgs);
        }
        // Captured before the result operations, so the logged duration covers only the plugin
        // calls.
        long endTime = System.currentTimeMillis();
        // 按来源单据对标识为B的检验结果执行当前操作
        Map<String, Set<Long>> resPkMap = resExcute.getResPkMap(srcBillIdSet, "B");
        Set<Map.Entry<String, Set<Long>>> entrySet = resPkMap.entrySet();
        for(Map.Entry<String, Set<Long>> entry : entrySet){
            String billIdStr = entry.getKey();
            Set<Long> inspResIdSet = entry.getValue();
            OperationResult operationResult = resExcute.execDockBillResOpr(inspResIdSet, operationKey);
            // On failure the bill's results are rolled back. For example, with 5 results of which
            // 3 succeeded, those 3 are unaudited and the remaining 2 are unsubmitted, and then the
            // bill is marked failed.
            if (!operationResult.isSuccess()) {
                // 对已审核成功的检验结果执行反审核
                Set<Long> successPkIdSet = operationResult.getSuccessPkIds().stream().map(x -> (Long)x).collect(Collectors.toSet());
                resExcute.execDockBillResOpr(successPkIdSet, "unaudit");
                // 其余检验结果执行反提交
                inspResIdSet.removeAll(successPkIdSet);
                resExcute.execDockBillResOpr(inspResIdSet, "unsubmit");
                //将单据反馈状态置为失败，并从后续处理中剔除
                Long billId = Long.valueOf(billIdStr);
                InspectResultProcessLogHelper.setFeedBackStatus(Collections.singletonList(billId), InspectResProLogConst.FEEDBACK_STATUS_ENUM.F.name(), operationResult.getMessage());
                // billId is a Long, so List.remove(Object) removes that id rather than removing by
                // index.
                effectiveSrcBillIds.remove(billId);
            }
        }
        //完成记录日志
        logger.info(String.format("consum:%s ms", (endTime - startTime)));
        logger.info("call trigger_handleEvent end");
    }

    /**
     * This context map goes to every plugin through setContext, carrying the trigger bill ids,
     * entity, app and the inspection-object entity for that app.
     */
    private Map<String, Object> getOpreateMeta(String srcAppid, String srcMetaKey, List<String> billIds) {
        Map<String, Object> operateMeta = new HashMap<>(10);
        operateMeta.put("trigger_billids", billIds);
        operateMeta.put("trigger_entitynumber", srcMetaKey);
        operateMeta.put("trigger_appid", srcAppid);
        operateMeta.put("trigger_inspobjnumber", InspObjectHelper.getInspObjEntityNumberByAppid(srcAppid));
        return operateMeta;
    }

    /**
     * Reads plugin rows from qcbd_plugin_cfg for the trigger entity in status C and enabled, where
     * an enabled entry matches the operation. Each class name resolves to a shared singleton in
     * query order; a class that is not an AbstractInspResultOperationServicePlugIn aborts the
     * whole lookup with an exception.
     */
    private List<AbstractInspResultOperationServicePlugIn> getAbstractInspResultOperationServicePlugIns(String triggerEntitynumber, String operationKey) {
        List<AbstractInspResultOperationServicePlugIn> plugins = new ArrayList<>();
        QFilter qfilters = new QFilter("entitytype", "=", triggerEntitynumber);
        qfilters.and("status", "=", "C");
        qfilters.and("enable", "=", true);
        qfilters.and("entryentity.resopreate", "=", operationKey);
        qfilters.and("entryentity.resenable", "=", true);
        String selectFields = StringQMCUtil.getCombStr(",", new String[]{"entryentity.resplugin", "entryentity.resplugindesc"});
        DynamicObjectCollection colls = QueryServiceHelper.query("qcbd_plugin_cfg", selectFields, qfilters.toArray());
        for (DynamicObject coll : colls) {
            String className = coll.getString("entryentity.resplugin");
            Object instance = TypesContainer.getOrRegisterSingletonInstance(className);
            if (instance instanceof AbstractInspResultOperationServicePlugIn) {
                plugins.add((AbstractInspResultOperationServicePlugIn) instance);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("插件反射异常：%s", "InspResultEventClient_2", "qmc-qcbd-business-commonmodel"), className));
            }
        }
        return plugins;
    }


}

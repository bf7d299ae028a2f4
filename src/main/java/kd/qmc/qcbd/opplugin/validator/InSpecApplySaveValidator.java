/*
 * Validates inspection apply bills on save or submit. For each bill it checks that the apply org
 * is set and that the org plus bill number pair is unique. When the operation option's
 * interface-check flag is on, it also checks inspection-org delegation, the applying department,
 * and each material entry's unit, inspection department and inspector. Delegation lists and org
 * users are cached per org id in maps shared by every bill in one call. Errors are gathered per
 * bill and added together, then the joint-inspection warning is considered for that bill.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.qmc.qcbd.business.custom.ext.IWithoutJoinItemTipsClean;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.ErrorMsgUtil;
import kd.qmc.qcbd.common.util.OppUtil;
import kd.qmc.qcbd.common.util.OrgUnitUtil;
import kd.qmc.qcbd.common.util.PageCacheQmcUtil;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 * @ClassName: InSpecApplySaveValidator
 * @Description: 验证器-检验申请单保存
 */
public class InSpecApplySaveValidator extends AbstractValidator {
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-opplugin";

    public void validate() {
        ExtendedDataEntity[] dataEntity = this.getDataEntities();
        // Keyed by entity name; each set collects ids touched during this run (multi-measure-unit
        // rows, org structures) and is handed to PageCacheQmcUtil.clearObjCache after the loop.
        Map<String, Set<Object>> cacheMap = new HashMap<>(1000);
        // Apply org id to the orgs returned by getAllToOrg for it, so bills sharing an apply org
        // query only once.
        Map<Long, List<Long>> trustOrgMap = new HashMap<>(10);
        // Inspection org id to its administrative orgs; shared by every entry of every bill in
        // this call.
        Map<Long, List<Long>> trustOrgDeptMap = new HashMap<>(10);
        Map<Long, List<Long>> orgUserCacheMap = new HashMap<>(10);
        Map<Long, List<Long>> applyOrgToDeptMap = new HashMap<>(10);
        OperateOption opt = this.getOption();
        // When false, only the org/bill number check and the joint-inspection warning run for each
        // bill.
        Boolean interFaceCheck = OppUtil.interFaceCheck(opt);
        for (ExtendedDataEntity rowDataEntity : dataEntity) {
            DynamicObject billObj = rowDataEntity.getDataEntity();
            List<String> errMsgs = new ArrayList<>(10);
            // Runs whatever the flag, so a missing apply org or duplicate number is always
            // reported.
            this.setValidOrgAndBillNoMsg(billObj, errMsgs);
            if (interFaceCheck) {
                this.setValidInspecOrgMsg(billObj, errMsgs, trustOrgMap);
                this.validAvailableApplyDept(billObj, errMsgs, cacheMap,applyOrgToDeptMap);
                List<String> errEntryMsgs = this.validBillEntry(billObj, cacheMap, orgUserCacheMap, trustOrgDeptMap);
                if (!errEntryMsgs.isEmpty()) {
                    errMsgs.addAll(errEntryMsgs);
                }
            }
            // Messages are attached only after all checks, so one bill can show several errors at
            // once.
            for (String errMsg : errMsgs) {
                this.addErrorMessage(rowDataEntity, errMsg);
            }
            // Runs even when the bill already has errors, so a warning can accompany them.
            this.JoinInspectAlert(rowDataEntity, billObj);
        }
        PageCacheQmcUtil.clearObjCache(cacheMap);
    }

    private List<String> validBillEntry(DynamicObject dynamicObject, Map<String, Set<Object>> cacheMap,
                                        Map<Long, List<Long>> orgUserCacheMap, Map<Long, List<Long>> trustOrgDeptMap) {
        DynamicObjectCollection entryObjs = dynamicObject.getDynamicObjectCollection("materialentry");
        List<String> errMsgs = new ArrayList<>(10);
        // Filled by getValidUnitMsg with the bd_multimeasureunit row keys loaded for each entry's
        // material.
        Set<Object> bdMultiMeasureUnitCacheSet = PageCacheQmcUtil.setIniObjCache(cacheMap,"bd_multimeasureunit");
        Set<Object> bosOrgStructure = PageCacheQmcUtil.setIniObjCache(cacheMap, "bos_org_structure");
        // i is zero-based, and the unit message reports it as i + 1 to give a one-based row
        // number.
        for (int i = 0; i < entryObjs.size(); ++i) {
            DynamicObject entryObj = entryObjs.get(i);
            String errMsg = this.getValidUnitMsg(i, entryObj, bdMultiMeasureUnitCacheSet);
            if (errMsg.length() > 0) {
                errMsgs.add(errMsg);
            }
            this.setValidInspecOrgDeptMsg(dynamicObject,entryObj, errMsgs, trustOrgDeptMap);
            this.setValidAvailable(dynamicObject, entryObj, errMsgs, bosOrgStructure, orgUserCacheMap);
        }
        return errMsgs;
    }


    /**
     * Returns an empty string when the unit is allowed or the material or unit is unset. The
     * allowed units are every non-null measureunitid from the material's bd_multimeasureunit rows
     * plus its base unit. For example, with base unit 10 and rows for units 11 and 12, an entry
     * unit of 13 in the third row gives the "物料信息" message for row 3.
     */
    private String getValidUnitMsg(int i, DynamicObject entryObj, Set<Object> bdMultiMeasureUnitCacheSet) {
        DynamicObject materielObj = entryObj.getDynamicObject("materielid");
        DynamicObject unitObj = entryObj.getDynamicObject("unit");
        String errMsg = "";

        if (materielObj != null && unitObj != null) {
            DynamicObject baseunitObj = materielObj.getDynamicObject("baseunit");
            QFilter qFilter = new QFilter("materialid", "=", materielObj.getPkValue());
            // The returned map is keyed by the bd_multimeasureunit row keys, and its values carry
            // the measureunitid reference.
            Map<Object, DynamicObject> materialUnitMap = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit","measureunitid", new QFilter[]{qFilter});
            Set<Object> mulitMaterialSet = materialUnitMap.keySet().stream().collect(Collectors.toSet());
            bdMultiMeasureUnitCacheSet.addAll(mulitMaterialSet);
            // Rows without a measure unit are dropped, so they cannot add an allowed unit.
            Set<Long> unitIds = materialUnitMap.values().stream().filter((p) -> {
                return p.getDynamicObject("measureunitid") != null;
            }).map((p) -> {
                return p.getDynamicObject("measureunitid") != null ? p.getDynamicObject("measureunitid").getLong("id") : 0L;
            }).collect(Collectors.toSet());

            // The base unit is always allowed, even when the material has no multi-unit rows.
            unitIds.add(baseunitObj.getLong("id"));
            if (!unitIds.contains(unitObj.getLong("id"))) {
                errMsg = ErrorMsgUtil.getErrMsg(ResManager.loadKDString("物料信息", "InSpecApplySaveValidator_0", SYSTEM_TYPE), i + 1,
                        ResManager.loadKDString("物料无法选择该单位。", "InSpecApplySaveValidator_1", SYSTEM_TYPE));
            }
        }
        return errMsg;

    }
    /**
     * A missing org adds one message and returns early, because the uniqueness query needs the org
     * id.
     */
    private void setValidOrgAndBillNoMsg(DynamicObject dynamicObject, List<String> errMsgs) {
        String billNo = dynamicObject.getString("billno");
        DynamicObject org = dynamicObject.getDynamicObject("org");
        String errMsg = "";
        if (null == org) {
            errMsg = ResManager.loadKDString("申请组织不能为空。", "InSpecApplySaveValidator_2", SYSTEM_TYPE);
            errMsgs.add(errMsg);
            return;
        }
        QFilter qfilters = new QFilter("org", "=", org.getLong("id"));
        qfilters.and("billno", "=", billNo);
        Long pkVal = (Long) DynamicObjDataUtil.getDynamicObjectPK(dynamicObject);
        // Finds every stored bill of this entity with the same org and number.
        DynamicObjectCollection query = QueryServiceHelper.query(this.getEntityKey(), "id",
                qfilters.toArray());
        for (DynamicObject dynamic : query) {
            // The bill's own stored row matches its own primary key and is skipped, so re-saving
            // an existing bill passes; any other id is a duplicate.
            if (!pkVal.equals(dynamic.getLong("id"))) {
                errMsg = ResManager.loadKDString("单据编号和申请组织已存在，请修改其中一项。", "InSpecApplySaveValidator_3", SYSTEM_TYPE);
                break;
            }
        }
        if (errMsg.length() > 0) {
            errMsgs.add(errMsg);
        }
    }


    /**
     * Checks the header inspection org against the orgs that getAllToOrg returns for the apply
     * org. An empty result means no restriction, so no error. For example, apply org 100 returning
     * [200, 300] with inspection org 400 gives an error.
     */
    private void setValidInspecOrgMsg(DynamicObject dynamicObject, List<String> errMsgs,
                                          Map<Long, List<Long>> trustOrgMap) {
        String errMsg = "";
        DynamicObject org = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "org");
        DynamicObject inspecorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "inspecorg");
        if (inspecorg != null && org != null) {
            Long orgID = (Long)DynamicObjDataUtil.getDynamicObjectPK(org);
            List<Long> deftoOrgs = trustOrgMap.get(orgID);
            if (deftoOrgs == null) {
                deftoOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", orgID, true);
                // A null result is cached as an empty list, so that org is not queried again and
                // counts as unrestricted.
                if (deftoOrgs ==null) {
                    deftoOrgs = new ArrayList<>(10);
                }
                trustOrgMap.put(orgID, deftoOrgs);
            }
            if(!deftoOrgs.isEmpty() && !deftoOrgs.contains(Long.parseLong(inspecorg.getPkValue().toString()))){
                errMsg = ResManager.loadKDString("申请组织无法指定此质检组织。", "InSpecApplySaveValidator_4", SYSTEM_TYPE);
            }
            if (errMsg.length() > 0) {
                errMsgs.add(errMsg);
            }
        }
    }

    /**
     * Requires the entry's inspection department to be among the administrative orgs returned for
     * the header inspection org. An empty list again skips the check.
     */
    private void setValidInspecOrgDeptMsg(DynamicObject dynamicObject,DynamicObject entryObj,
                                        List<String> errMsgs, Map<Long, List<Long>> trustOrgDepMap) {
        String errMsg = "";
        DynamicObject inspedept = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryObj, "inspedeptid");
        DynamicObject inspecorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "inspecorg");

        if (inspecorg != null && inspedept != null) {
            Long inspecorgId = (Long)DynamicObjDataUtil.getDynamicObjectPK(inspecorg);
            Long inspedeptId = (Long)DynamicObjDataUtil.getDynamicObjectPK(inspedept);
            List<Long> deptids = trustOrgDepMap.get(inspecorgId);
            if (deptids == null) {
                deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                        OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), inspecorgId, false);
                if (deptids ==null) {
                    deptids = new ArrayList<>(10);
                }
                trustOrgDepMap.put(inspecorgId, deptids);
            }
            if(!deptids.isEmpty() && !deptids.contains(inspedeptId)){
                errMsg = ResManager.loadKDString("质检部门不是质检组织所委托的行政组织。", "InSpecApplySaveValidator_5", SYSTEM_TYPE);
            }
            if (errMsg.length() > 0) {
                errMsgs.add(errMsg);
            }
        }
    }

    /**
     * Adds up to two messages per entry. A non-null result from OrgUnitUtil.unitOrgIsFreeze marks
     * the inspection department unavailable, and that value is recorded in the bos_org_structure
     * set. Separately, the inspector must be among the users UserUtil returns for the inspection
     * org.
     */
    private void setValidAvailable(DynamicObject dynamicObject,DynamicObject entryObj,
                                        List<String> errMsgs, Set<Object> bosOrgStructure,Map<Long, List<Long>> orgUserCacheMap) {
        String errMsg = "";
        DynamicObject inspectoridObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryObj, "inspectorid");
        DynamicObject inspedept = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryObj, "inspedeptid");
        if (inspedept != null) {
            Long inspedeptId = (Long)DynamicObjDataUtil.getDynamicObjectPK(inspedept);
            Object strcutID = OrgUnitUtil.unitOrgIsFreeze(inspedeptId);
            if (strcutID!=null){
                bosOrgStructure.add(strcutID);
                errMsg = ResManager.loadKDString("质检部门不可用。", "InSpecApplySaveValidator_6", SYSTEM_TYPE);
                errMsgs.add(errMsg);
            }
        }
        DynamicObject inspecorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dynamicObject, "inspecorg");
        if (inspecorg != null && inspectoridObj != null) {
            Long inspecorgID = (Long)DynamicObjDataUtil.getDynamicObjectPK(inspecorg);
            List<Long> qualityOrgUserByOrgid = UserUtil.getQualityOrgUserByOrgid(inspecorgID,orgUserCacheMap);
            Long inspectorId = (Long)DynamicObjDataUtil.getDynamicObjectPK(inspectoridObj);
            // Unlike the delegation checks, an empty user list fails here, so every inspector is
            // rejected.
            if(!qualityOrgUserByOrgid.contains(inspectorId)){
                errMsg = ResManager.loadKDString("质检员不在质检业务组内。", "InSpecApplySaveValidator_7", SYSTEM_TYPE);
                errMsgs.add(errMsg);
            }
        }
    }


    /**
     * The header qualityorg field is treated as the applying department. It is first checked for
     * being frozen, as the inspection department is. It must then be among the administrative orgs
     * returned for the apply org, with results cached per apply org id.
     */
    private void validAvailableApplyDept(DynamicObject dynamicObject, List<String> errMsgs, Map<String, Set<Object>> cacheMap,
                                         Map<Long, List<Long>> applyOrgToDeptMap) {
        DynamicObject org = dynamicObject.getDynamicObject("org");
        DynamicObject qualityorg = dynamicObject.getDynamicObject("qualityorg");
        String errMsg = "";
        // Stays 0L only when qualityorg is null, and the delegation check below needs qualityorg
        // anyway.
        Long qualityorgId = 0L;
        Set<Object> bosOrgStructure = PageCacheQmcUtil.setIniObjCache(cacheMap, "bos_org_structure");
        if (qualityorg != null) {
            qualityorgId = (Long)DynamicObjDataUtil.getDynamicObjectPK(qualityorg);
            Object strcutID = OrgUnitUtil.unitOrgIsFreeze(qualityorgId);
            if (strcutID!=null){
                bosOrgStructure.add(strcutID);
                errMsg = ResManager.loadKDString("申请部门不可用。", "InSpecApplySaveValidator_8", SYSTEM_TYPE);
                errMsgs.add(errMsg);
            }
        }

        if (org !=null && qualityorg != null) {
            Long orgId = (Long)DynamicObjDataUtil.getDynamicObjectPK(org);
            List<Long> deptids = applyOrgToDeptMap.get(orgId);
            if (deptids==null) {
                deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                        OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
                if(deptids ==null) {
                    deptids = new ArrayList<>(10);
                }
                applyOrgToDeptMap.put(orgId,deptids);
            }
            if(!deptids.isEmpty() && !deptids.contains(qualityorgId)){
                errMsg = ResManager.loadKDString("申请部门不是申请组织所委托的行政组织。",
                        "InSpecApplySaveValidator_9", SYSTEM_TYPE);
                errMsgs.add(errMsg);
            }
        }
    }

    /**
     * 联合检验启用添加提醒
     */
    private void JoinInspectAlert(ExtendedDataEntity rowDataEntity, DynamicObject billObj) {
        // 收集检验项启用标志
        DynamicObjectCollection isJoinProjCollection = new DynamicObjectCollection();
        // Gathers the check items of every material entry, so one flagged item anywhere in the
        // bill is enough.
        DynamicObjectCollection matEntrys = billObj.getDynamicObjectCollection("materialentry");
        for (DynamicObject matEntry: matEntrys) {
            DynamicObjectCollection projEntrys = matEntry.getDynamicObjectCollection("subprojentry");
            isJoinProjCollection.addAll(projEntrys);
        }

        // Called with null, so only the extension plugins registered under this key are consulted.
        PluginProxy<IWithoutJoinItemTipsClean> pluginProxy = InSpecApplySaveValidator.getDimensPluginProxy(null);
        Boolean isNeedTips = Boolean.TRUE;
        if(!CollectionUtils.isEmpty(pluginProxy.getPlugins())){
            // The first plugin's answer decides; with no plugins or no answers, the tip stays
            // enabled.
            List<Boolean> isNeedTipsList = pluginProxy.callReplace(plugin -> plugin.getIsNeedTips());
            if (!CollectionUtils.isEmpty(isNeedTipsList)){
                isNeedTips = isNeedTipsList.get(0);
            }
        }
        boolean hasJoinProj = isJoinProjCollection.stream().anyMatch(o->o.getBoolean("isjoininspect"));
        // The warning needs all four conditions: the header joint-inspection flag is on, no item
        // is marked for joint inspection, the operation key is "submit", and tips are enabled. It
        // is a warning, so the user can continue.
        if (billObj.getBoolean("joininspectflag") && !hasJoinProj &&
                StringUtils.equals("submit",getOperateKey()) && isNeedTips) {
            addWarningMessage(rowDataEntity, ResManager.loadKDString("联合检验已启用，但未设置联合检验项，是否继续？",
                    "InSpecApplySaveValidator_10", SYSTEM_TYPE));
        }
    }

    /**
     *
     * 获取插件代理
     *
     * @param customDeal 本地单据插件实现类
     */
    public static PluginProxy<IWithoutJoinItemTipsClean> getDimensPluginProxy(IWithoutJoinItemTipsClean customDeal) {
        // 动态加载插件（面向插件编程入口）
        PluginProxy<IWithoutJoinItemTipsClean> pluginProxy = PluginProxy.create(
                IWithoutJoinItemTipsClean.class, "QMC_QCBD_WITHOUTJOINITEM_TIPS");
        // 本地单据插件集合
        if (null != customDeal) {
            // With a local implementation, the proxy is rebuilt around it instead of using the
            // registered plugins alone.
            pluginProxy = PluginProxy.create(customDeal, IWithoutJoinItemTipsClean.class,
                    "QMC_QCBD_WITHOUTJOINITEM_TIPS", null);
        }
        return pluginProxy;
    }
}

/*
 * Validates process route documents on submit. It checks each route's header, its process
 * sequences, and its operations along with their scheduling and activity rows, and it attaches
 * every failure to the route as an error message. validate runs checkData only for the submit and
 * submit-and-new operations. checkData checks main routes before replacement routes, and it runs
 * the sequence and operation checks only when the header passes. When a route with an origin
 * passes all three checks, its uniqueness key goes into one of six batch sets. checkHeadData reads
 * those sets, so it catches duplicates within the same submission as well as duplicates already
 * stored in the database.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线校验器
 *
 */
public class QmcRouteValidator extends AbstractValidator {

    /**
     * Stored ismainprocess values that count as not main. The replacement-route duplicate query
     * matches rows whose flag is any of these three values, while main routes are matched with
     * "1".
     */
    private String[] notMainValues = new String[] {"", "0", " "};

    /**
     * Statuses a stored route must have to count in the duplicate queries; stored routes in any
     * other status never conflict with the route being checked.
     */
    private String[] status = new String[] {"A", "B", "C"};

    /**
     * The six key sets hold the uniqueness keys of routes that already passed every check in the
     * current run: main or replacement, crossed with type A, B or C. checkData adds to them and
     * checkHeadData reads them, so a second route in the same batch with the same key is rejected
     * even though neither route is in the database yet.
     */
    Set<String> aMainSet;// 主工艺-物料

    Set<String> bMainSet;// 主工艺-物料组

    Set<String> cMainSet;// 主工艺-通用

    Set<String> aReplaceSet;// 替代工艺-物料

    Set<String> bReplaceSet;// 替代工艺-物料组

    Set<String> cReplaceSet;// 替代工艺-通用

    /**
     * Resource project name passed to ResManager.loadKDString with each message key to look up the
     * localized message text.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-opplugin";

    /**
     * Called by the validation framework for a batch held in dataEntities. The sets are sized to
     * the batch because checkData stores at most one key per route.
     */
    public void validate() {
        // Fresh sets on each call mean keys recorded for an earlier batch can never raise
        // duplicate errors in this one.
        aMainSet = new HashSet<String>(dataEntities.length);// 主工艺-物料
        bMainSet = new HashSet<String>(dataEntities.length);// 主工艺-物料组
        cMainSet = new HashSet<String>(dataEntities.length);// 主工艺-通用
        aReplaceSet = new HashSet<String>(dataEntities.length);// 替代工艺-物料
        bReplaceSet = new HashSet<String>(dataEntities.length);// 替代工艺-物料组
        cReplaceSet = new HashSet<String>(dataEntities.length);// 替代工艺-通用
        String operate = getOperateKey();
        // Only submit and submit-and-new trigger any checks. Save and every other operation key
        // add no messages, so incomplete routes can still be saved.
        switch (operate) {
            case "submitandnew":
            case "submit":
                checkData();
                break;
            case "save":
            default:
                break;
        }
    }

    /**
     * 基本信息校验
     */
    private boolean checkHeadData(ExtendedDataEntity entity, Map<String, String> param) {
        // Returns true when the header has at least one error. On every path that returns false
        // for a route with a non-blank origin, it writes "ismain" ("1" or "0") and "type" ("A",
        // "B" or "C") into param. checkData reads those two entries right after this call to
        // choose the batch set for the route's key.
        boolean isError = false;
        DynamicObject obj = entity.getDataEntity();
        String origin = obj.getString("origin");// 来源
        // A blank origin makes the method return false with no checks and no param update. The
        // caller then runs the sequence and operation checks, and stores no key.
        if (StringUtils.isBlank(origin)) {
            return false;// 工艺路线提报，不校验,直接保存
        }
        // A missing creating org ends the header check at once, because the duplicate filter and
        // every key below read its primary key.
        if (isNull(obj.getDynamicObject("createorg"))) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("创建组织不能为空。", "QmcRouteValidator_0",
                SYSTEM_TYPE)));
            isError = true;
            return isError;
        }

        // Number and name errors do not return, so these messages, the type checks and the
        // duplicate checks can all be reported for one route.
        if (isNull(obj.getString("number"))) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("工艺路线编码不能为空。", "QmcRouteValidator_2",
                SYSTEM_TYPE)));
            isError = true;
        }
        if (isNull(obj.getString("name"))) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("工艺路线名称不能为空。", "QmcRouteValidator_3",
                SYSTEM_TYPE)));
            isError = true;
        }
        // Type-specific required fields. A missing material (type A) or material group (type B)
        // returns at once because the filter and keys below dereference them. A missing unit only
        // adds a message, and the duplicate checks still run. A type other than A, B or C has no
        // required-field check here.
        if ("A".equals(obj.getString("processtype"))) {// 工艺类型：物料

            if (isNull(obj.getDynamicObject("material"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("物料不能为空。", "QmcRouteValidator_4",
                    SYSTEM_TYPE)));
                isError = true;
                return isError;
            }
        } else if ("B".equals(obj.getString("processtype"))) {// 物料组
            if (isNull(obj.getDynamicObject("unit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "QmcRouteValidator_5",
                    SYSTEM_TYPE)));
                isError = true;
            }
            if (isNull(obj.getDynamicObject("materialgroup"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("物料控制组不能为空。", "QmcRouteValidator_6",
                    SYSTEM_TYPE)));
                isError = true;
                return isError;
            }
        } else if ("C".equals(obj.getString("processtype"))) {// 通用
            if (isNull(obj.getDynamicObject("unit"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "QmcRouteValidator_5",
                    SYSTEM_TYPE)));
                isError = true;
            }
        }

        // Base filter for the database duplicate check. It matches any other route with the same
        // origin; excluding this route's own id keeps a route that already exists from matching
        // itself. The org and status conditions are added below.
        QFilter filter =
            new QFilter("id", "!=", obj.getPkValue()).and(new QFilter("origin", "=", origin));
        // Without a route version no version condition is added, so the route is compared with
        // stored routes of every version. The batch keys use "0" in place of the missing version
        // name.
        if (!isNull(obj.getDynamicObject("routeversion"))) {
            filter.and(new QFilter("routeversion.id", "=", obj.getDynamicObject("routeversion").getPkValue()));
        }

        filter.and(new QFilter("createorg", "=", obj.getDynamicObject("createorg").getPkValue()));
        // Combined with the status list, only stored routes in status A, B or C can trigger the
        // database duplicate messages.
        filter.and(new QFilter("status", "in", status));
        StringBuilder str = new StringBuilder();
        // Main route. The stored conflicts are main routes (flag "1") with the same material,
        // material group or group, depending on the process type.
        if (obj.getBoolean("ismainprocess")) {// 主工艺
            param.put("ismain", "1");
            filter.and(new QFilter("ismainprocess", "=", "1"));
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
                filter.and(new QFilter("material", "in", obj.getDynamicObject("material").getPkValue()));
                if (!isNull(obj.get("auxproperty"))) {
                    filter.and(new QFilter("auxproperty", "in", obj.getDynamicObject("auxproperty").getPkValue()));
                }

                // The batch set is consulted only when the database has no match, so a main route
                // gets at most one of the two duplicate messages.
                if (QueryServiceHelper.exists(obj.getDataEntityType().getName(), new QFilter[] {filter})) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“物料”已存在相同物料、辅助属性、版本号的主工艺路线。",
                        "QmcRouteValidator_7", SYSTEM_TYPE)));
                    isError = true;
                } else {// 本次的数据已存在
                    // This key must match the one checkData stores for type A main routes: org id,
                    // version name or "0", material id, then auxiliary property id or "0". For
                    // example, org 100, version V1, material 200 and no auxiliary property give
                    // "100V12000".
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append(obj.getDynamicObject("material").getPkValue().toString());
                    str.append(obj.getDynamicObject("auxproperty") == null ? "0"
                        : obj.getDynamicObject("auxproperty").getPkValue().toString());
                    if (aMainSet.contains(str.toString())) {
                        addErrorMessage(entity,
                            ResManager.loadKDString("工艺类型“物料”本次已存在相同物料、辅助属性、版本号的主工艺路线。", "QmcRouteValidator_8",
                                SYSTEM_TYPE));
                        isError = true;
                    }
                }
            } else if ("B".equals(obj.getString("processtype"))) {
                // Type B main routes are unique per material group within the shared origin, org,
                // version and status conditions. Unit and auxiliary property play no part in the
                // filter or the key.
                param.put("type", "B");
                filter.and(new QFilter("materialgroup", "=", obj.getDynamicObject("materialgroup").getPkValue()));
                // 处理相同物料组、版本号下提示
                if (QueryServiceHelper.exists(obj.getDataEntityType().getName(), new QFilter[] {filter})) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“物料组”已存在相同物料控制组、版本的主工艺路线。",
                        "QmcRouteValidator_9", SYSTEM_TYPE)));
                    isError = true;
                } else {// 本次的数据已存在
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                    if (bMainSet.contains(str.toString())) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组、版本的主工艺路线。",
                            "QmcRouteValidator_10", SYSTEM_TYPE));
                        isError = true;
                    }
                }

            } else {
                // Every process type other than A and B, blank included, is handled here as type C
                // and recorded in param as "C".
                param.put("type", "C");
                // With no group on this route no group condition is added. Any stored main type C
                // route with the same origin, org and version therefore counts as a duplicate,
                // whatever its group.
                if (isNull(obj.getDynamicObject("group"))) {
                    filter.and(new QFilter("processtype", "=", "C"));
                    if (QueryServiceHelper.exists(obj.getDataEntityType().getName(), new QFilter[] {filter})) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下已存在主工艺路线。",
                            "QmcRouteValidator_11", SYSTEM_TYPE)));
                        isError = true;
                    } else {
                        // 本次的数据已存在
                        str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                        str.append(
                            obj.getDynamicObject("routeversion") == null ? "0"
                                : obj.getDynamicObject("routeversion").getString("name"));
                        // The "0" stands for the missing group and matches the "0" checkData
                        // stores for type C routes without a group.
                        str.append("0");
                        if (cMainSet.contains(str.toString())) {
                            addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组、版本的主工艺路线。",
                                "QmcRouteValidator_10", SYSTEM_TYPE));
                            isError = true;
                        }
                    }
                } else {
                    // With a group, only stored main type C routes in that same group count as
                    // duplicates; the batch key ends with the group id.
                    filter.and(new QFilter("group", "in", obj.getDynamicObject("group").getPkValue()));
                    filter.and(new QFilter("processtype", "=", "C"));
                    if (QueryServiceHelper.exists(obj.getDataEntityType().getName(), new QFilter[] {filter})) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下已存在主工艺路线。",
                            "QmcRouteValidator_11", SYSTEM_TYPE)));
                        isError = true;
                    } else {
                        // 本次的数据已存在
                        str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                        str.append(
                            obj.getDynamicObject("routeversion") == null ? "0"
                                : obj.getDynamicObject("routeversion").getString("name"));
                        str.append(obj.getDynamicObject("group").getPkValue().toString());
                        if (cMainSet.contains(str.toString())) {
                            addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组、版本的主工艺路线。",
                                "QmcRouteValidator_10", SYSTEM_TYPE));
                            isError = true;
                        }
                    }

                }

            }
        } else {// 替代工艺
            // Replacement route. ismain is set to "0" before the replacement number is checked,
            // but an error there returns true, so checkData never reads param for this route.
            param.put("ismain", "0");
            // A replacement route must have a replacement number. The method returns at once
            // because the filter and every replacement key below read its primary key.
            if (isNull(obj.getDynamicObject("routereplace"))) {
                addErrorMessage(entity, ResManager.loadKDString("非主工艺路线,替代号不能为空。", "QmcRouteValidator_12", SYSTEM_TYPE));
                isError = true;
                return isError;
            }
            // notMainFilter limits the database match to stored routes that are not main, so a
            // main route with the same material or group is no conflict for a replacement route.
            // replaceQFilter narrows the match to the same replacement number.
            QFilter notMainFilter = new QFilter("ismainprocess", "in", notMainValues);
            QFilter isMainFilter = new QFilter("ismainprocess", "=", "1");
            QFilter replaceQFilter =
                new QFilter("routereplace", "=", obj.getDynamicObject("routereplace").getPkValue());
            // Type A replacement routes filter by material and, when present, auxiliary property,
            // as the main branch does; a missing auxiliary property leaves that field
            // unrestricted.
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
                filter.and(new QFilter("material", "in", obj.getDynamicObject("material").getPkValue()));
                if (!isNull(obj.get("auxproperty"))) {
                    filter.and(new QFilter("auxproperty", "in", obj.getDynamicObject("auxproperty").getPkValue()));
                }
                str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                str.append(obj.getDynamicObject("routeversion") == null ? "0"
                    : obj.getDynamicObject("routeversion").getString("name"));
                str.append(obj.getDynamicObject("material").getPkValue().toString());
                str.append(obj.getDynamicObject("auxproperty") == null ? "0"
                    : obj.getDynamicObject("auxproperty").getPkValue().toString());

                // The key compared against the batch set is rebuilt from empty. It puts the
                // replacement id right after the version, in the order checkData uses: org,
                // version or "0", replacement id, material id, auxiliary property id or "0".
                str.setLength(0);
                str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                str.append(obj.getDynamicObject("routeversion") == null ? "0"
                    : obj.getDynamicObject("routeversion").getString("name"));
                str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                str.append(obj.getDynamicObject("material").getPkValue().toString());
                str.append(obj.getDynamicObject("auxproperty") == null ? "0"
                    : obj.getDynamicObject("auxproperty").getPkValue().toString());
                // Unlike the main branch, the batch set is checked first and the database only
                // when the batch has no match. Either way, at most one duplicate message results.
                if (aReplaceSet.contains(str.toString())) {// 本次的数据已存在
                    addErrorMessage(entity,
                        ResManager.loadKDString("工艺类型“物料”本次已存在相同物料、辅助属性、替代号、版本号的替代工艺路线。", "QmcRouteValidator_14",
                            SYSTEM_TYPE));
                    isError = true;
                } else if (QueryServiceHelper.exists(obj.getDataEntityType().getName(),
                    new QFilter[] {filter, replaceQFilter, notMainFilter})) {
                    addErrorMessage(entity,
                        ResManager.loadKDString("工艺类型“物料”已存在相同物料、辅助属性、替代号、版本号的替代工艺路线。", "QmcRouteValidator_15",
                            SYSTEM_TYPE));
                    isError = true;
                }
            } else if ("B".equals(obj.getString("processtype"))) {
                param.put("type", "B");
                // Type B replacement routes conflict with stored non-main routes that share the
                // material group and replacement number, plus the origin, org, version and status
                // conditions.
                filter.and(new QFilter("materialgroup", "=", obj.getDynamicObject("materialgroup").getPkValue()));

                str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                str.append(obj.getDynamicObject("routeversion") == null ? "0"
                    : obj.getDynamicObject("routeversion").getString("name"));
                str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                // The final key is org, version or "0", replacement id, then material group id.
                str.setLength(0);
                str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                str.append(obj.getDynamicObject("routeversion") == null ? "0"
                    : obj.getDynamicObject("routeversion").getString("name"));
                str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                if (bReplaceSet.contains(str.toString())) {
                    // 本次的数据已存在
                    addErrorMessage(entity,
                        ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组、版本的替代工艺路线。", "QmcRouteValidator_16",
                            SYSTEM_TYPE));
                    isError = true;
                } else if (QueryServiceHelper.exists(obj.getDataEntityType().getName(),
                    new QFilter[] {filter, replaceQFilter, notMainFilter})) {
                    addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”已存在相同物料控制组、版本的替代工艺路线。",
                        "QmcRouteValidator_17", SYSTEM_TYPE));
                    isError = true;
                }

            } else {
                param.put("type", "C");
                // Without a group the database check ignores groups, as in the main branch, and
                // the batch key ends in "0" for the missing group.
                if (isNull(obj.getDynamicObject("group"))) {
                    filter.and(new QFilter("processtype", "=", "C"));
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append("0");
                    str.setLength(0);
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                    str.append("0");
                    if (cReplaceSet.contains(str.toString())) {
                        // 本次的数据已存在
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下本次已存在替代工艺路线。",
                            "QmcRouteValidator_18", SYSTEM_TYPE));
                        isError = true;
                    } else if (QueryServiceHelper.exists(obj.getDataEntityType().getName(),
                        new QFilter[] {filter, replaceQFilter, notMainFilter})) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下已存在替代工艺路线。",
                            "QmcRouteValidator_19", SYSTEM_TYPE));
                        isError = true;
                    }

                } else {
                    filter.and(new QFilter("group", "in", obj.getDynamicObject("group").getPkValue()));
                    filter.and(new QFilter("processtype", "=", "C"));
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append(obj.getDynamicObject("group").getPkValue().toString());
                    // The final key ends with the group id, so replacements with the same number
                    // in different groups stay apart within the batch.
                    str.setLength(0);
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                    str.append(obj.getDynamicObject("group").getPkValue().toString());
                    if (cReplaceSet.contains(str.toString())) {
                        // 本次的数据已存在
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下本次已存在替代工艺路线。",
                            "QmcRouteValidator_18", SYSTEM_TYPE));
                        isError = true;
                    } else if (QueryServiceHelper.exists(obj.getDataEntityType().getName(),
                        new QFilter[] {filter, replaceQFilter, notMainFilter})) {
                        addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下已存在替代工艺路线。",
                            "QmcRouteValidator_19", SYSTEM_TYPE));
                        isError = true;
                    }

                }

            }

        }

        // True if any message was added above. The duplicate checks themselves never return early.
        return isError;
    }

    /**
     * Checks the process sequence rows (entryentity) of one route and returns true if it added any
     * message. operaNoMap comes from getOperaNoMap and lists the operation numbers under each
     * sequence. It is used to confirm that a sequence's input and output operations exist in the
     * sequence it references. Every row is checked fully, so one call can add many messages.
     */
    private boolean checkEntryData(ExtendedDataEntity extendedDataEntity, Map<String, Set<String>> operaNoMap) {

        boolean isError = false;
        DynamicObject dynamicObjectEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection processEntrys = dynamicObjectEntity.getDynamicObjectCollection("entryentity");
        // An empty sequence list is reported, and the loop below then has no rows to check.
        if (processEntrys.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                String.format(ResManager.loadKDString("工序序列不能为空。", "QmcRouteValidator_20", SYSTEM_TYPE)));
            isError = true;
        }

        DynamicObject entryObj;
        for (int j = 0; j < processEntrys.size(); j++) {
            entryObj = processEntrys.get(j);
            if (isNull(entryObj.getString("processseq"))) {
                addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("工序序列分录序列号不能为空。", "QmcRouteValidator_21", SYSTEM_TYPE)));
                isError = true;
            }
            if (isNull(entryObj.getString("processseqname"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(
                        ResManager.loadKDString("工序序列分录序列[%s],序列名称不能为空。", "QmcRouteValidator_22", SYSTEM_TYPE),
                        entryObj.getString("processseq")));
                isError = true;
            }

            String processSeq = entryObj.getString("processseq");// 序列号
            // Sequence "1" counts as the main sequence and needs no reference, relation, input or
            // output. Every other sequence number, blank included, is checked here.
            if (!"1".equals(processSeq)) {// 非主序列
                if (isNull(entryObj.getString("reference"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(
                            ResManager.loadKDString("工序序列分录序列[%s],参照不能为空。", "QmcRouteValidator_23", SYSTEM_TYPE),
                            entryObj.getString("processseq")));
                    isError = true;
                } else {
                    // A sequence may not name itself as its reference; for example, sequence "2"
                    // with reference "2" is rejected.
                    if (entryObj.getString("reference").equals(entryObj.getString("processseq"))) {
                        addErrorMessage(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString("工序序列分录序列[%s],参照不能为自身序列。", "QmcRouteValidator_24",
                                    SYSTEM_TYPE),
                                entryObj.getString("processseq")));
                        isError = true;
                    }

                }
                if (isNull(entryObj.getString("relation"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(
                            ResManager.loadKDString("工序序列分录序列[%s],并行关系不能为空。", "QmcRouteValidator_25", SYSTEM_TYPE),
                            entryObj.getString("processseq")));
                    isError = true;
                }
                // When both operations are present they are compared as integers, and
                // Integer.parseInt throws NumberFormatException if either is not a whole number.
                // For example, input "20" with output "30" fails because 20 < 30, while input "30"
                // with output "20", or equal values, pass.
                if (!isNull(entryObj.getString("output")) && !isNull(entryObj.getString("input"))) {
                    // 判断转入工序和转出工序
                    if (Integer.parseInt(entryObj.getString("input")) < Integer
                        .parseInt(entryObj.getString("output"))) {
                        addErrorMessage(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString("工序序列分录序列[%s],转入工序不能小于转出工序。", "QmcRouteValidator_28",
                                    SYSTEM_TYPE),
                                entryObj.getString("processseq")));
                        isError = true;
                    }
                } else {
                    // When one or both are missing, each missing side gets its own message.
                    if (isNull(entryObj.getString("input"))) {
                        addErrorMessage(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString("工序序列分录序列[%s],转入工序不能为空。", "QmcRouteValidator_26",
                                    SYSTEM_TYPE),
                                entryObj.getString("processseq")));
                        isError = true;
                    }
                    if (isNull(entryObj.getString("output"))) {
                        addErrorMessage(extendedDataEntity,
                            String.format(
                                ResManager.loadKDString("工序序列分录序列[%s],转出工序不能为空。", "QmcRouteValidator_27",
                                    SYSTEM_TYPE),
                                entryObj.getString("processseq")));
                        isError = true;
                    }
                }

            }

            // Operation rows are read from the route itself, not from the sequence row, and are
            // tied to a sequence only through their parent field.
            DynamicObjectCollection subEntryCol =
                extendedDataEntity.getDataEntity().getDynamicObjectCollection("processentry");

            boolean isExist = false;

            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                // Each sequence must own at least one operation, matched by the operation's
                // "parent" field equal to the sequence number.
                if (Objects.equals(processSeq, subEntryObj.getString("parent"))) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列分录序列[%s]，至少需要录入一条工序。", "QmcRouteValidator_29",
                        SYSTEM_TYPE), entryObj.getString("processseq")));
                isError = true;
            }

            // These values are read again because the reference check below runs for every
            // sequence, including sequence "1".
            String ouput = entryObj.getString("output");
            String input = entryObj.getString("input");
            String reference = entryObj.getString("reference");

            // Input and output are checked only when the referenced sequence has at least one
            // operation. For example, operations "10" and "20" under sequence "2" mean that
            // sequence "3" referencing "2" with input "30" gets the input message, while output
            // "20" passes. A referenced sequence with no operation rows skips both checks.
            Set<String> operatNoSet = operaNoMap.get(reference);
            boolean inputNotNullFlag = !Objects.isNull(operatNoSet) && !operatNoSet.contains(input);
            boolean ouputNotNullFlag = !Objects.isNull(operatNoSet) && !operatNoSet.contains(ouput);
            if (inputNotNullFlag) {
                // 工序序列[%1$s]的参照序列[%2$s]中工序[%3$s]不存在，请修改转入工序。
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString(
                        "工序序列[%1$s]的参照序列[%2$s]中工序[%3$s]不存在，请修改转入工序。", "QmcRouteValidator_63",
                        SYSTEM_TYPE), entryObj.getString("processseq"),
                        reference, input));
                isError = true;
            }
            if (ouputNotNullFlag) {
                // 工序序列[%1$s]的参照序列[%2$s]中工序[%3$s]不存在，请修改转出工序。
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString(
                        "工序序列[%1$s]的参照序列[%2$s]中工序[%3$s]不存在，请修改转出工序。", "QmcRouteValidator_64",
                        SYSTEM_TYPE), entryObj.getString("processseq"),
                        reference, ouput));
                isError = true;
            }

        }

        // True if any sequence row, or the empty list, produced a message.
        return isError;
    }

    /**
     * Checks the operation rows (processentry) of one route, together with their
     * scheduling-resource and activity rows, and returns true if it added any message. Every row
     * is checked in full, so errors accumulate instead of stopping at the first one.
     */
    private boolean checkSubEntryData(ExtendedDataEntity extendedDataEntity) {
        boolean isError = false;
        DynamicObject entryObj;
        DynamicObject subEntryObj;
        DynamicObjectCollection entryCol = extendedDataEntity.getDataEntity().getDynamicObjectCollection("processentry");

        // The storage point rule runs only when the operation row type has a storagepoint
        // property, found by searching the property list's text. When it applies, at most one
        // operation may be marked as the storage point.
        String processEntry = entryCol.getDynamicObjectType().getProperties().toString();
        if (processEntry.contains("storagepoint")) {
            List<Object> alist = new ArrayList<>();
            Iterator<DynamicObject> it = entryCol.iterator();
            while (it.hasNext()) {
                DynamicObject sup = it.next();
                // A row counts as marked when the field reads as the string "true"; two marked
                // rows already fail the rule.
                if ("true".equals(sup.getString("storagepoint"))) {
                    alist.add(sup.get("storagepoint"));
                }
            }
            if (alist.size() > 1) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("入库点唯一。", "QmcRouteValidator_30",
                    SYSTEM_TYPE)));
                isError = true;
            }
        }

        // An empty operation list is reported. The sequence check in checkEntryData then also
        // reports every sequence as having no operation.
        if (entryCol.isEmpty()) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("工序分录不能为空。", "QmcRouteValidator_31",
                SYSTEM_TYPE)));
            isError = true;
        }

        // 正则表达式定义规则
        String pattern = "^[1-9][0-9]{0,4}$";
        // Operation numbers must have 1 to 5 digits with no leading zero: "10" and "99999" pass,
        // while "0", "010" and "100000" fail. A missing number is reported through the same
        // message.
        Pattern p = Pattern.compile(pattern);
        for (int j = 0; j < entryCol.size(); j++) {
            entryObj = entryCol.get(j);
            // 工序号
            if (isNull(entryObj.getString("operationno")) || !p.matcher(entryObj.getString("operationno")).find()) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序号不合法，请输入5位以内的正整数。",
                        "QmcRouteValidator_32", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            boolean flag = false;
            // The parent must equal an existing sequence number. An empty parent adds the
            // empty-sequence message and, because flag stays false, the does-not-exist message as
            // well.
            if (!isNull(entryObj.get("parent"))) {
                for (int j2 = 0; j2 < extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")
                    .size(); j2++) {
                    if (entryObj.get("parent").equals(
                        extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(j2)
                            .getString("processseq"))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("工序[%s]工序序列不能为空。", "QmcRouteValidator_33", SYSTEM_TYPE),
                    entryObj.getString("operationno")));
                isError = true;
            }
            if (!flag) {
                addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("工序序列[%s]不存在。", "QmcRouteValidator_34", SYSTEM_TYPE),
                    entryObj.getString("parent")));
                isError = true;
            }
            // 当加工类型为“1002”外协加工时结算单位，结算系数必录
            if ("1002".equals(entryObj.getString("machiningtype"))) {
                // Outsourced rows need both settlement fields. The coefficient's sign is checked
                // only when it is present, and zero is accepted.
                if (isNull(entryObj.get("settlementunit"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为委外加工，结算单位不能为空。",
                            "QmcRouteValidator_35", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
                if (isNull(entryObj.get("settlementcoefficient"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]为委外加工，结算系数不能为空。",
                            "QmcRouteValidator_36", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                } else {
                    if (entryObj.getBigDecimal("settlementcoefficient").compareTo(BigDecimal.ZERO) < 0) {
                        addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠批量不能小于0。",
                                "QmcRouteValidator_37", SYSTEM_TYPE), entryObj.getString("parent"),
                                entryObj.getString("operationno")));
                        isError = true;
                    }
                }
            }

            // 工作中心
            if (isNull(entryObj.getDynamicObject("workcenter"))) {
                // A missing work center also leaves the activity base-quantity rule below without
                // data, since queryWorkCenter then returns an empty map.
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工作中心不能为空。",
                        "QmcRouteValidator_38", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            // 生产组织
            if (isNull(entryObj.getDynamicObject("productionorg"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]生产组织不能为空。",
                        "QmcRouteValidator_39", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 工序说明
            if (isNull(entryObj.getString("operationdesc"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下[%2$s]工序说明不能为空。",
                        "QmcRouteValidator_40", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            // 工序控制策略
            if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序控制策略不能为空。",
                        "QmcRouteValidator_41", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 汇报上限比例
            if (isNull(entryObj.getBigDecimal("upperratio"))
                || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                // Both report ratios accept zero; only a missing or negative value is rejected.
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]汇报上限比例不能小于0。",
                        "QmcRouteValidator_42", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            // 汇报下限比例
            if (isNull(entryObj.getBigDecimal("floorratio"))
                || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]汇报下限比例不能小于0。",
                        "QmcRouteValidator_43", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 基本批量
            if (isNull(entryObj.getBigDecimal("basebatchqty"))
                || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) <= 0) {
                // Base batch, header quantity and operation quantity must be strictly positive, so
                // zero is rejected along with missing or negative values.
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]基本批量不能小于0。",
                        "QmcRouteValidator_44", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            // 表头数量
            if (isNull(entryObj.getBigDecimal("headqty"))
                || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]表头数量不能小于0。",
                        "QmcRouteValidator_45", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 表头单位
            if (isNull(entryObj.getDynamicObject("headunit"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]表头单位不能为空。",
                        "QmcRouteValidator_46", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 工序数量
            if (isNull(entryObj.getBigDecimal("operationqty"))
                || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序数量不能小于0。",
                        "QmcRouteValidator_47", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }

            // 工序单位
            if (isNull(entryObj.getDynamicObject("operationunit"))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序单位不能为空。",
                        "QmcRouteValidator_48", SYSTEM_TYPE), entryObj.getString("parent"),
                        entryObj.getString("operationno")));
                isError = true;
            }
            // With split scheduling on, split quantity and minimum working time must be greater
            // than 0. With it off, 0 is allowed and only negative values are rejected.
            if (entryObj.getBoolean("issplit")) {
                // 建议拆分数
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否拆分排程，建议拆分数必须大于0。",
                            "QmcRouteValidator_49", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
                // 最小加工时间
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否拆分排程，最小加工时间必须大于0。",
                            "QmcRouteValidator_50", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
            } else {
                // 建议拆分数
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]建议拆分数不能小于0。",
                            "QmcRouteValidator_51", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
                // 最小加工时间
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]最小加工时间不能小于0。",
                            "QmcRouteValidator_52", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
            }
            // Overlap follows the same pattern. When it is enabled, minimum overlap time and
            // overlap quantity must be greater than 0 and an overlap unit is required. When it is
            // disabled, only negative values are rejected and the unit is not checked.
            if (entryObj.getBoolean("isprocessoverlap")) {
                // 重叠最小时间
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，重叠最小时间必须大于0。",
                            "QmcRouteValidator_53", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }

                // 重叠批量
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，重叠批量必须大于0。",
                            "QmcRouteValidator_54", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }

                // 计量单位
                if (isNull(entryObj.getDynamicObject("overlapunit"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]已勾选了是否工序重叠，计量单位不能为空。",
                            "QmcRouteValidator_55", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
            } else {
                // 重叠最小时间
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠最小时间不能小于0。",
                            "QmcRouteValidator_56", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }

                // 重叠批量
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]重叠批量不能小于0。",
                            "QmcRouteValidator_37", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
            }

            // 资源编码
            DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
            // Each scheduling resource row must name a resource. Nothing else on these rows is
            // checked, and an operation may have no such rows.
            for (int k = 0; k < subEntryCol.size(); k++) {
                subEntryObj = subEntryCol.get(k);
                if (isNull(subEntryObj.getDynamicObject("resource"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序排程子分录，资源编码不能为空。",
                            "QmcRouteValidator_57", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno")));
                    isError = true;
                }
            }

            // 工序活动子分录
            subEntryCol = entryObj.getDynamicObjectCollection("actentryentity");
            // The work center's activity settings are queried once per operation row, even when it
            // has no activity rows, and are reused for each of its activity rows.
            Map<Object, Boolean> queryWorkCenter = queryWorkCenter(entryObj);
            for (int k = 0; k < subEntryCol.size(); k++) {
                subEntryObj = subEntryCol.get(k);
                if (isNull(subEntryObj.getString("processstage"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，工序阶段不能为空。",
                            "QmcRouteValidator_58", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                if (isNull(subEntryObj.getDynamicObject("standardformula"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，标准公式不能为空。",
                            "QmcRouteValidator_59", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                // standardformula1 is required as well, and its message uses the same key as
                // standardformula.
                if (isNull(subEntryObj.getDynamicObject("standardformula1"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行，标准公式不能为空。",
                            "QmcRouteValidator_59", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno"), k + 1));
                    isError = true;
                }
                // A base quantity of zero passes here; whether zero is allowed for a given
                // activity is decided by the work-center rule below.
                if (subEntryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行重叠批量不能小于0。",
                            "QmcRouteValidator_60", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                // 活动编码
                if (isNull(subEntryObj.getDynamicObject("activity"))) {
                    addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行活动编码不能为空。",
                            "QmcRouteValidator_61", SYSTEM_TYPE), entryObj.getString("parent"),
                            entryObj.getString("operationno"), k + 1));
                    isError = true;
                } else {

                    // An activity marked in the work center with route control "1" needs a base
                    // quantity greater than 0. Activities not listed in the work center have no
                    // such rule.
                    if (queryWorkCenter.containsKey(subEntryObj.getDynamicObject("activity").getPkValue())
                        && queryWorkCenter.get(subEntryObj.getDynamicObject("activity").getPkValue())
                        && !(BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("baseqty")) < 0)) {
                        addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("工序序列[%1$s]下工序[%2$s]工序活动子分录第[%3$s]行基本数量需要大于0。",
                                "QmcRouteValidator_62", SYSTEM_TYPE), entryObj.getString("parent"),
                                entryObj.getString("operationno"), k + 1));
                        isError = true;
                    }

                }
            }

        }
        return isError;
    }

    /**
     * Looks up the work center of one operation row and maps each activity number in its activity
     * table to whether its route-control value is "1". Rows with a missing or zero activity number
     * are skipped. With no work center the map is empty, so no activity gets the strict
     * base-quantity rule.
     */
    private Map<Object, Boolean> queryWorkCenter(DynamicObject entryObj) {

        Map<Object, Boolean> map = new HashMap<>(16);
        DynamicObject dynamicObject = entryObj.getDynamicObject("workcenter");

        if (null != dynamicObject) {
            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workcentre",
                "id,processactivetable.processnumber processnumber,processactivetable.processroutecontrol processroutecontrol",
                new QFilter[] {new QFilter("id", "=", dynamicObject.getPkValue())});
            for (int i = 0; i < col.size(); i++) {
                DynamicObject entry = col.get(i);
                // Keys are Long values from getLong. A later row with the same activity number
                // overwrites the flag of an earlier one.
                if (null != entry.get("processnumber") && 0 != entry.getLong("processnumber")) {
                    map.put(entry.getLong("processnumber"), "1".equals(entry.getString("processroutecontrol")));
                }
            }
        }

        return map;
    }

    /**
     * Runs the three checks on every route of the batch. It records the key of each route that
     * passes, so routes later in the batch are compared against it.
     */
    private void checkData() {
        // 存储先处理主工艺数据
        List<ExtendedDataEntity> allDataList = new ArrayList<ExtendedDataEntity>(dataEntities.length);
        List<ExtendedDataEntity> isMainDataList = new ArrayList<ExtendedDataEntity>(dataEntities.length);
        List<ExtendedDataEntity> notMainDataList = new ArrayList<ExtendedDataEntity>(dataEntities.length);

        // Routes are split by ismainprocess and joined again with main routes first. All main
        // routes are therefore checked and recorded before any replacement route, and batch order
        // is kept within each group.
        int n = dataEntities.length;
        for (int i = 0; i < n; i++) {
            if (dataEntities[i].getDataEntity().getBoolean("ismainprocess")) {// 主工艺
                isMainDataList.add(dataEntities[i]);
            } else {
                notMainDataList.add(dataEntities[i]);
            }
        }
        allDataList.addAll(isMainDataList);
        allDataList.addAll(notMainDataList);

        boolean checkDataHead;

        boolean checkEntryData;

        boolean checkSubEntryData;

        StringBuilder str = new StringBuilder();

        // param is shared across all routes and never cleared. checkHeadData overwrites its two
        // entries for each route that reaches the uniqueness checks, and they are read only right
        // after that call.
        Map<String, String> param = new HashMap<>(3);

        for (int i = 0; i < allDataList.size(); i++) {
            checkDataHead = checkHeadData(allDataList.get(i), param);
            // 存储本次已存在的列表
            if (!checkDataHead) {
                // Sequence and operation checks run only when the header passed, so a route with
                // header errors shows header messages only.
                DynamicObject obj;
                // Operation numbers per sequence are gathered first because checkEntryData needs
                // them for the input and output reference checks.
                Map<String, Set<String>> operatNoMap = getOperaNoMap(allDataList.get(i));
                checkEntryData = checkEntryData(allDataList.get(i), operatNoMap);
                checkSubEntryData = checkSubEntryData(allDataList.get(i));
                str.setLength(0);
                // A key is stored only when all three checks passed and the route has an origin.
                // The origin test also stops a blank-origin route from being filed under the
                // previous route's ismain and type, because checkHeadData returns false for it
                // without touching param.
                if (!checkDataHead && !checkEntryData && !checkSubEntryData
                    && StringUtils.isNotBlank(allDataList.get(i).getDataEntity().getString("origin"))) {
                    obj = allDataList.get(i).getDataEntity();
                    // All six key formats share this prefix of org id, then version name or "0".
                    // It must stay in the same order as the keys built in checkHeadData, or batch
                    // duplicates would go unnoticed.
                    str.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    str.append(obj.getDynamicObject("routeversion") == null ? "0"
                        : obj.getDynamicObject("routeversion").getString("name"));
                    // 主工艺存储
                    if ("1".equals(param.get("ismain"))) {
                        // For example, a type A main route with org 100, version V1, material 200
                        // and auxiliary property 7 is stored as "100V12007".
                        if ("A".equals(param.get("type"))) {
                            str.append(obj.getDynamicObject("material").getPkValue().toString());
                            str.append(obj.getDynamicObject("auxproperty") == null ? "0"
                                : obj.getDynamicObject("auxproperty").getPkValue().toString());
                            aMainSet.add(str.toString());

                        } else if ("B".equals(param.get("type"))) {
                            str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                            bMainSet.add(str.toString());
                        } else {
                            // Type C without a group appends "0", matching the key checkHeadData
                            // compares in that case.
                            str.append(obj.getDynamicObject("group") == null ? "0"
                                : obj.getDynamicObject("group").getPkValue().toString());
                            cMainSet.add(str.toString());
                        }
                    } else {
                        // 替代工艺存储
                        str.append(obj.getDynamicObject("routereplace").getPkValue().toString());
                        // For replacement routes the replacement id follows the version and comes
                        // before the type-specific part, in the same order checkHeadData uses.
                        if ("A".equals(param.get("type"))) {
                            str.append(obj.getDynamicObject("material").getPkValue().toString());
                            str.append(obj.getDynamicObject("auxproperty") == null ? "0"
                                : obj.getDynamicObject("auxproperty").getPkValue().toString());
                            aReplaceSet.add(str.toString());
                        } else if ("B".equals(param.get("type"))) {
                            str.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                            bReplaceSet.add(str.toString());
                        } else {
                            str.append(obj.getDynamicObject("group") == null ? "0"
                                : obj.getDynamicObject("group").getPkValue().toString());
                            cReplaceSet.add(str.toString());
                        }
                    }
                }

            }
        }
    }

    /**
     * Groups the operation numbers of a route's operation rows by their parent sequence number.
     * For example, rows (parent "1", number "10"), ("1", "20") and ("2", "10") give "1" mapped to
     * {"10", "20"} and "2" mapped to {"10"}. Repeated numbers under one parent collapse into one
     * set entry.
     */
    private Map<String, Set<String>> getOperaNoMap(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dynamicObjectEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection processEntrys = dynamicObjectEntity.getDynamicObjectCollection("processentry");
        Map<String, Set<String>> operaNoMap = new HashMap<>(16);
        for (DynamicObject entry : processEntrys) {
            String parentKey = entry.getString("parent");
            String operatNo = entry.getString("operationno");
            if (operaNoMap.containsKey(parentKey)) {
                Set<String> operatNoSet = operaNoMap.get(parentKey);
                operatNoSet.add(operatNo);
                operaNoMap.put(parentKey, operatNoSet);
                continue;
            }
            Set<String> operatNoSet = new HashSet<>();
            operatNoSet.add(operatNo);
            operaNoMap.put(parentKey, operatNoSet);
        }
        return operaNoMap;
    }

    /**
     * Treats null and, for strings only, empty or whitespace-only text as missing. Any other
     * object, such as a BigDecimal zero, counts as present.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        }
        return obj == null;
    }

}

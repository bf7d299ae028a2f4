/*
 * On submit, checks every material row of each incoming inspection bill. Each row needs a filled
 * quality decision and quantity totals that add up, base quantities must come with nonzero counts,
 * and joint inspections must be finished. validate walks the rows once and records offending row
 * numbers in one map per rule, then hands each map to errorMessageDeal, which turns every entry
 * into a message through addErrMessgae. Messages follow a fixed rule order: decision, totals,
 * sample totals, joint inspection, base qualified, then base unqualified. The sample-total and
 * joint-inspection rules raise warnings; the other rules raise errors.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.qmc.qcbd.common.util.ErrorMsgUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * @Description: 来料检验单校验类
 */
public class IncInspectionBillValidator extends AbstractValidator {


    private static final String SYSTEM_TYPE = "qmc-qcbd-opplugin";

    /**
     * 比较器的值
     */
    private static final String[] COMPARISON = new String[] {"[ ]", "( )", "[ )", "( ]", "<", "<=", ">", ">=", "=", "≠"};

    /**
     * 检验项目分录
     */
    private static final String INSPSUBENTITY = "inspsubentity";

    /**
     * 判定方案分录
     */
    private static final String DECISUBENTITY = "decisubentity";

    private static final String MATERIALQTY = "materialqty";

    private static final String RINSQTY = "rinsqty";

    private static final String MATINTOENTITY = "matintoentity";

    @Override
    public String getEntityKey() {
        return entityKey;
    }

    @Override
    public void validate() {
        //获取所有单据数据
        ExtendedDataEntity[] dataEntity = this.getDataEntities();
        //操作的类型
        String operate = this.getOperateKey();
        // Only submit is checked; save and every other operation return before any row is read.
        if(!StringQMCUtil.inside(operate, new String[]{"submit"})){
            return;
        }

        // The maps are created inside this loop, so findings never carry from one bill to the
        // next. In each map the key is the 1-based material row number. A null value stands for
        // the whole row, while a list holds 1-based inspection sub-row numbers.
        for (ExtendedDataEntity rowDataEntity : dataEntity) {
            //合格数+不合格数与检验数量不等的分录
            Map<Integer, List<Integer>> batchErrorMl = new HashMap<>(16);
            //样本合格数+样本不合格数与样本数量不等的分录
            Map<Integer, List<Integer>> batchErrorSl = new HashMap<>(16);
            //判定结果错误列表
            Map<Integer, List<Integer>> batchErrorRl = new HashMap<>(16);
            //联合检验单状态错误分录
            Map<Integer, List<Integer>> joinInspErrs = new HashMap<>(16);
            //基本合格数必填
            Map<Integer, List<Integer>> batchErrorQualiQty = new HashMap<>(16);
            //基本不合格数必填
            Map<Integer, List<Integer>> batchErrorUnQualiQty = new HashMap<>(16);
            // Rows are processed in collection order, which fixes the row numbers used in every
            // message.
            DynamicObjectCollection matEntry = (DynamicObjectCollection) rowDataEntity.getValue(MATINTOENTITY);
            // m counts material rows from 0 and is raised after each row, so m + 1 is the row
            // number shown to the user.
            Integer m = 0;
            //提示名称常量声明-物料分录
            String matEntryName = ResManager.loadKDString("物料信息", "IncInspectionBillValidator_0",
                    SYSTEM_TYPE);
            //提示名称常量声明-检验信息分录
            String inbSubEntryName = ResManager.loadKDString("检验信息", "IncInspectionBillValidator_1",
                    SYSTEM_TYPE);

            //遍历物料分录
            for (DynamicObject matRow : matEntry) {
                //样本数量
                BigDecimal rinsqty = matRow.getBigDecimal(RINSQTY);
                //检验数量
                BigDecimal materialqty = matRow.getBigDecimal(MATERIALQTY);
                //合格数量
                BigDecimal qualiqty = matRow.getBigDecimal("qualiqty");
                //基本合格数量
                BigDecimal baseQualiqty = matRow.getBigDecimal("basequaliqty");
                //不合格数量
                BigDecimal unqualiqty = matRow.getBigDecimal("unqualiqty");
                //基本不合格数量
                BigDecimal baseUnqualiqty = matRow.getBigDecimal("baseunqlyqty");
                //样本合格数量
                BigDecimal sampqualqty = matRow.getBigDecimal("sampqualqty");
                //样本不合格数量
                BigDecimal samunqualqty = matRow.getBigDecimal("samunqualqty");
                //判定结果
                String samplingresult = matRow.getString("samplingresult");
                //校验判定结果是否填写
                if (samplingresult == null || "".equals(samplingresult)) {
                    // A null or empty decision flags the row; the value is null because the rule
                    // concerns the whole row.
                    batchErrorRl.put(m + 1, null);
                }
                //校验总量
                if (materialqty.compareTo(qualiqty.add(unqualiqty)) != 0) {
                    //存储错误的行号
                    batchErrorMl.put(m + 1, null);
                }
                //样本数量等于样本合格数量加样本不合格数量
                if (rinsqty.compareTo(sampqualqty.add(samunqualqty)) != 0) {
                    // compareTo ignores scale, so a sample quantity of 5.0 matches 3 plus 2.00,
                    // while 5 against 3 plus 1 is flagged and later raised as a warning. The
                    // quantity total above works the same way: 10 against 7 plus 2 is flagged.
                    batchErrorSl.put(m + 1, null);
                }
                //合格数量大于0时,基本合格数量必须大于0
                if (qualiqty.compareTo(BigDecimal.ZERO) > 0 && baseQualiqty.compareTo(BigDecimal.ZERO) <= 0 ) {
                    // 存储错误的行号
                    batchErrorQualiQty.put(m + 1, null);
                }

                //不合格数量大于0时,基本不合格数量必须大于0
                if (unqualiqty.compareTo(BigDecimal.ZERO) > 0 && baseUnqualiqty.compareTo(BigDecimal.ZERO) <= 0 ) {
                    // 存储错误的行号
                    batchErrorUnQualiQty.put(m + 1, null);
                }

                //检验信息分录
                DynamicObjectCollection inspSubEntry = matRow.getDynamicObjectCollection(INSPSUBENTITY);
                // A sub-row is flagged only when joint inspection is on and its status is
                // non-blank and not Y, ignoring case; a blank status passes.
                int size = inspSubEntry.size();
                for(int i = 0; i < size; i++){
                    DynamicObject inspRow = inspSubEntry.get(i);
                    //联合检验状态
                    String joinInspectStatus = inspRow.getString("joininspectstatus");
                    //是否联合检验
                    boolean join = inspRow.getBoolean("isjoininspect");
                    //如果启用联合检验，则必须确认联合检验状态为已完成
                    if(join && StringUtils.isNotBlank(joinInspectStatus) && !"Y".equalsIgnoreCase(joinInspectStatus)){
                        // The first unfinished sub-row of a material row creates its list and
                        // later ones append. Row 2 with sub-rows 1 and 3 unfinished therefore
                        // becomes key 2 with list [1, 3] and yields two warnings.
                        if(!joinInspErrs.containsKey(m + 1)){
                            joinInspErrs.put(m + 1, new LinkedList<>());
                        }
                        List<Integer> integers = joinInspErrs.get(m + 1);
                        integers.add(i+1);
                    }
                }
                // Raised at the end of every row, including rows with no finding, so numbering
                // stays aligned with the collection.
                m++;
            }

            //判定结果错误处理
            errorMessageDeal(rowDataEntity, batchErrorRl, matEntryName, "",
                    ResManager.loadKDString("请填写质量判定。", "IncInspectionBillValidator_2",
                            SYSTEM_TYPE), false);
            //检验数量校验
            errorMessageDeal(rowDataEntity, batchErrorMl, matEntryName, "",
                    ResManager.loadKDString("合格数+不合格数不等于检验数量。", "IncInspectionBillValidator_3",
                            SYSTEM_TYPE), false);
            //物料分录上的样本数量和样本合格数量+样本不合格数量不等,提示是否确认提交
            errorMessageDeal(rowDataEntity, batchErrorSl, matEntryName, "",
                    ResManager.loadKDString("样本合格数+样本不合格数不等于样本数量，是否提交？","IncInspectionBillValidator_4" ,
                            SYSTEM_TYPE), true);

            //联合检验状态为未完成，则提示是否确认提交
            errorMessageDeal(rowDataEntity, joinInspErrs, matEntryName, inbSubEntryName,
                    ResManager.loadKDString("联合检验状态为未完成，请确认是否提交？","IncInspectionBillValidator_5" ,
                            SYSTEM_TYPE), true);

            //合格数不为0时，基本合格数不能为0
            errorMessageDeal(rowDataEntity, batchErrorQualiQty, matEntryName, "",
                    ResManager.loadKDString("合格数不为0时，基本合格数不能为0。","IncInspectionBillValidator_6" ,
                            SYSTEM_TYPE), false);
            //不合格数不为0时，基本不合格数不能为0
            errorMessageDeal(rowDataEntity, batchErrorUnQualiQty, matEntryName, "",
                    ResManager.loadKDString("不合格数不为0时，基本不合格数不能为0。","IncInspectionBillValidator_7" ,
                            SYSTEM_TYPE), false);
        }
    }

    /**
     * 错误消息处理
     * @param rowDataEntity
     * @param batchErrorMl
     * @param entityName
     * @param subentityName
     * @param errorStr
     * @param isWarning 是否显示警告
     */
    private void errorMessageDeal(ExtendedDataEntity rowDataEntity, Map<Integer, List<Integer>> batchErrorMl, String entityName, String subentityName, String errorStr, boolean isWarning) {
        // An empty map adds nothing; otherwise each entry becomes one or more messages.
        if (!batchErrorMl.isEmpty()) {
            for (Map.Entry<Integer, List<Integer>> entry : batchErrorMl.entrySet()) {
                List<Integer> entryValue = entry.getValue();
                // A list yields one message per sub-row number, each carrying both the material
                // row and the sub-row.
                if(null != entryValue){
                    for (Integer subIndex : entryValue) {
                        addErrMessgae(rowDataEntity, entityName, subentityName, errorStr, isWarning, entry, subIndex);
                    }
                }else{
                    // Whole-row findings pass sub-row index 1 so ErrorMsgUtil still receives a
                    // value; every map with null values is passed an empty subentityName by
                    // validate.
                    addErrMessgae(rowDataEntity, entityName, subentityName, errorStr, isWarning, entry, 1);
                }
            }
        }
    }

    /**
     * 添加信息
     * @param rowDataEntity
     * @param entityName
     * @param subentityName
     * @param errorStr
     * @param isWarning
     * @param entry
     * @param subIndex
     */
    private void addErrMessgae(ExtendedDataEntity rowDataEntity, String entityName, String subentityName,
                               String errorStr, boolean isWarning, Map.Entry<Integer, List<Integer>> entry,
                               Integer subIndex) {
        // The sample-total and joint-inspection rules set isWarning, which matches their
        // ask-to-submit wording, and they go to addWarningMessage; all other rules go to
        // addErrorMessage. In both cases the text comes from ErrorMsgUtil.getErrMsg with the
        // material row number taken from the entry key.
        if(isWarning){
            addWarningMessage(rowDataEntity,
                    ErrorMsgUtil.getErrMsg(entityName,
                            entry.getKey(), subentityName, subIndex, errorStr));
        }else{
            addErrorMessage(rowDataEntity,
                    ErrorMsgUtil.getErrMsg(entityName,
                            entry.getKey(), subentityName, subIndex, errorStr));
        }

    }

}

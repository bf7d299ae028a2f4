/*
 * Saves incoming-inspection bills whose material rows ("matintoentity") each carry inspection
 * items, sample results and measured values. Before the transaction, blank transaction types and
 * material masters are filled in. Inside the transaction, formatBillObj runs for each bill in this
 * order: match inspection schemes, build the rows from the standard and sampling schemes, fold in
 * measured values, then clear sub-entries that the transaction type switches off. The
 * operateOption flags (import or API) pick the path a row takes. One InspectProGlobalCache is
 * shared by every bill in the batch.
 */
package kd.qmc.qcbd.opplugin;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.TransacTypeHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProGlobalCache;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProMatchHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationInspect;
import kd.qmc.qcbd.business.helper.InspObjectHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillSampleHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCommonHelper;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.BizChangeWinUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.OppUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;
import kd.qmc.qcbd.opplugin.validator.InSpecUniqueValidatorCommon;
import kd.qmc.qcbd.opplugin.validator.IncInspectionBillSaveValidator;
import kd.qmc.qcbd.opplugin.validator.IncInspectionBillValidator;
import kd.qmc.qcbd.opplugin.validator.projentry.InspectProjEntryValidator;

/**
 * Hooks run in the platform order: onPreparePropertys, onAddValidators,
 * beforeExecuteOperationTransaction, then beginOperationTransaction.
 */
public class IncInspectionMatSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only the property keys listed here are loaded onto the entities, so every field that a
		// later hook reads or writes must appear in this list.
		e.getFieldKeys().add("materialcfg");
		e.getFieldKeys().add("materialid");
		e.getFieldKeys().add("supplier");
		OppUtil.setFieldKeys(e, new String[] { "billtype", "biztype" });
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("insdepartment");
		e.getFieldKeys().add("subinspector");
		e.getFieldKeys().add("sampscheme");
		e.getFieldKeys().add("inspectionstd");
		e.getFieldKeys().add("matintoentity");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("samplingtype");
		e.getFieldKeys().add("transactype");
		e.getFieldKeys().add("qualiqty");
		e.getFieldKeys().add("unqualiqty");
		e.getFieldKeys().add("basequaliqty");
		e.getFieldKeys().add("baseunqlyqty");
		e.getFieldKeys().add("materialqty");
		e.getFieldKeys().add("sampqualqty");
		e.getFieldKeys().add("samunqualqty");
		e.getFieldKeys().add("sampckval");
		e.getFieldKeys().add("sampckvalstr");
		// Loads the id column of the measured-value entry, so that the rows can be told apart when
		// addCkRes and InspectCkvalHelper process them.
		e.getFieldKeys().add(String.format("%s.id", "submeasuredvalentity"));
		e.getFieldKeys().add("rinsqty");
		e.getFieldKeys().add("samplingresult");
		e.getFieldKeys().add("normtype");
		e.getFieldKeys().add("matchflag");
		e.getFieldKeys().add("specvalue");
		e.getFieldKeys().add("topvalue");
		e.getFieldKeys().add("downvalue");
		e.getFieldKeys().add("normtype");
		e.getFieldKeys().add("inspectionitem");
		e.getFieldKeys().add("inspectioncontent");
		e.getFieldKeys().add("matintoentity.seq");
		e.getFieldKeys().add("chkobjid");
		e.getFieldKeys().add("chkobjentryid");
		e.getFieldKeys().add("sourcebillno");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillentryid");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("sourcebilltype");
		e.getFieldKeys().add("scsystem");
		e.getFieldKeys().add("secondck");
		e.getFieldKeys().add("joininspectflag");
		e.getFieldKeys().add("isjoininspect");
		e.getFieldKeys().add("joininspectstatus");
		e.getFieldKeys().add("inspsubentity");
		e.getFieldKeys().add("subsampleresentity");
		e.getFieldKeys().add("submeasuredvalentity");
		e.getFieldKeys().add("projckval");
		e.getFieldKeys().add("choosesampqty");
		e.getFieldKeys().add("projckvalstr");

		e.getFieldKeys().add("sampckval");
		e.getFieldKeys().add("sampckvalstr");
		// Appends the source-bill and unit keys, but only for save or submit run from a form
		// rather than a list.
		setSrcPreparePropertys(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The base validators come first, then the four bill-specific validators, which all run
		// before the transaction hooks.
		super.onAddValidators(e);
		e.addValidator(new IncInspectionBillValidator());
		e.addValidator(new IncInspectionBillSaveValidator());
		e.addValidator(new InspectProjEntryValidator());
		e.addValidator(new InSpecUniqueValidatorCommon());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// This boxed flag is unboxed in the loop condition below, so OppUtil.isImport must not
		// return null.
		Boolean importFlag = OppUtil.isImport(operateOption);
		// 遍历体上物料，设置物料master字段
		for (DynamicObject billObj : dataEntities) {
			// A bill drawn for the first time with no transaction type gets the first default type
			// for its org and business type. The org must be set here, because its id is read
			// without a null check. If the business type is empty, the transaction type stays
			// null.
			if (DynamicObjPropUtil.isFirstDrawByDyo(billObj) && Objects.isNull(billObj.get("transactype"))) {
				Long orgId = billObj.getDynamicObject("org").getLong("id");
				DynamicObject biTypeDyo = billObj.getDynamicObject("biztype");
				if (Objects.nonNull(biTypeDyo)) {
					DynamicObject firstDefaultTransacType = TransacTypeHelper.getFirstDefaultTransacType(orgId,
							biTypeDyo.getLong("id"));
					billObj.set("transactype", firstDefaultTransacType);
				}
			}
			DynamicObjectCollection matEntry = billObj.getDynamicObjectCollection("matintoentity");
			if (matEntry != null) {
				for (DynamicObject matRow : matEntry) {
					// When only the material configuration is filled in, the master material is
					// loaded from cache through the configuration's "masterid" primary key. A row
					// that already has a material is left as it is.
					if (matRow.getDynamicObject("materialcfg") != null
							&& matRow.getDynamicObject("materialid") == null) {
						Object materialPkVal = matRow.getDynamicObject("materialcfg").getDynamicObject("masterid")
								.getPkValue();
						matRow.set("materialid",
								BusinessDataServiceHelper.loadSingleFromCache(materialPkVal, "bd_material"));
					}
					// Every row of an imported bill is stamped with "qmc" as its source system.
					if (importFlag) {
						matRow.set("scsystem", "qmc");
					}
				}
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Boolean apiFlag = OppUtil.isFromApi(operateOption);
		Boolean importFlag = OppUtil.isImport(operateOption);
		// Created once outside the loop, so scheme-matching lookups made for one bill can be
		// reused by the next bill in the same batch.
		InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();
		for (DynamicObject billObj : dataEntities) {
			formatBillObj(apiFlag, importFlag, inspectProGlobalCache, billObj);
		}
		// The entities were changed in place, so the same array is handed back.
		e.setDataEntities(dataEntities);
	}

	private void dealStdAndSamp(DynamicObject billObj, DynamicObject entry, Boolean changeRinsqty) {
		// This one model is reused: setProjectSample points its scheme at each item's own scheme.
		// The row-level scheme is therefore set on it again only after that loop, just before the
		// row sample is computed.
		CkSampleCaleModel ckSampleCaleModel = getCkSampleCaleModel(entry, InspectCommonHelper.getSampNumRule(billObj));
		// 检验标准如果存在，则需要处理检验项
		DynamicObject inspectstd = entry.getDynamicObject("inspectionstd");
		// Items from the standard are created first, so the loop below can size their samples.
		// setSampleSchemMaterial then reads their projsampqty when it picks rinsqty.
		if (Objects.nonNull(inspectstd)) {
			setStdEntry(entry, inspectstd);
		}
		// 检验项目方案
		for (DynamicObject projEntry : entry.getDynamicObjectCollection("inspsubentity")) {

			setProjectSample(billObj, entry, projEntry, ckSampleCaleModel);
		}
		// 抽样方案不为空，需要调用抽样获取接口计算抽样数量
		DynamicObject sampleSchem = entry.getDynamicObject("sampscheme");
		if (sampleSchem != null) {
			ckSampleCaleModel.setSampeSchemObj(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "sampscheme"));
			CkSampleCaleResModel sampleResModel = InspectBillSampleHelper.getSampleInfo(ckSampleCaleModel);
			setSampleSchemMaterial(entry, sampleResModel, changeRinsqty);
		}

	}

	/**
	 * 进行检验方案的匹配
	 * 
	 * @param billObj
	 */
	private void matchInspPro(DynamicObject billObj, InspectProGlobalCache inspectProGlobalCache) {
		// Builds the matching request: the bill, an inspection valuation factory, the operate
		// scene, a creation type for import or API, and the field keys of the material entry that
		// matching fills in.
		InspectDealArgs args = new InspectDealArgs();
		args.setBillData(billObj);
		args.setFactory(new InspectProVoluationInspect());
		args.setVolustionScene(InspectDealArgs.VOLUSTIONSCENE.OPERATE);
		if (OppUtil.isImport(operateOption)) {
			args.setBillCreType(InspectDealArgs.BILLCRETYPE.IMPORT);
		} else if (OppUtil.isFromApi(operateOption)) {
			args.setBillCreType(InspectDealArgs.BILLCRETYPE.API);
		}
		InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
		voluationKeyModel.setEntryKey("matintoentity");
		voluationKeyModel.setInspectDeptKey("insdepartment");
		voluationKeyModel.setInspectUserKey("subinspector");
		voluationKeyModel.setInspectStdKey("inspectionstd");
		voluationKeyModel.setInspectSampKey("sampscheme");
		voluationKeyModel.setInspectWsKey("wsrule");
		// 获取单据体需要匹配的行索引
		DynamicObjectCollection entrys = billObj.getDynamicObjectCollection("matintoentity");
		// Import and API bills have every row matched and drawn at once. Otherwise only
		// first-drawn rows are matched, and drawing happens only if at least one such row exists.
		// Example: three rows where only row 2 is new give the index set {1}.
		if (OppUtil.isFromApi(operateOption) || OppUtil.isImport(operateOption)) {
			for (int i = 0; i < entrys.size(); i++) {
				args.getRowIndexSet().add(i);
			}
			args.setDrawNow(Boolean.TRUE);
		} else {
			for (int i = 0; i < entrys.size(); i++) {
				if (DynamicObjPropUtil.isFirstDrawByDyo(entrys.get(i))) {
					args.getRowIndexSet().add(i);
				}
			}
			args.setDrawNow(args.getRowIndexSet().size() > 0);
		}
		// 进行检验方案的匹配
		InspectProMatchHelper.inspectProDeal(args, inspectProGlobalCache);
	}

	/**
	 * Bundles the row's sampling scheme, material quantity and unit with the bill's sample-number
	 * rule. Later calls reuse this model while swapping its scheme object.
	 */
	private CkSampleCaleModel getCkSampleCaleModel(DynamicObject entryObj, String rule) {
		DynamicObject sampScheme = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryObj, "sampscheme");
		BigDecimal qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryObj, "materialqty");
		DynamicObject unitObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryObj, "unitfield");
		return new CkSampleCaleModel(sampScheme, qty, unitObj, rule);
	}

	/**
	 * 设置检验标准分录到表现样值分录中
	 * 
	 * @param entry
	 * @param inspectstd
	 */
	private void setStdEntry(DynamicObject entry, DynamicObject inspectstd) {
		DynamicObjectCollection stdEntrys = inspectstd.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection inspsubEntrys = entry.getDynamicObjectCollection("inspsubentity");
		// Standard rows are copied only when the standard has rows and the row has no items yet,
		// so items already on the row are never duplicated. Rows are numbered from 1: a standard
		// with three entries yields items numbered 1, 2 and 3.
		if (!stdEntrys.isEmpty() && inspsubEntrys.isEmpty()) {
			int i = 1;
			// 设置检验项目
			for (DynamicObject stdEntry : stdEntrys) {
				DynamicObject inspsubEntry = new DynamicObject(inspsubEntrys.getDynamicObjectType());
				InspectBillHelper.setStandardProjectRow(stdEntry, inspsubEntry, i);
				inspsubEntrys.add(inspsubEntry);
				i++;
			}
		}
	}

	/**
	 * 设置表现样值检验项目抽样数
	 * 
	 * @param billObj
	 * @param entryObj
	 */
	private void setProjectSample(DynamicObject billObj, DynamicObject entryObj, DynamicObject inspsubEntry,
			CkSampleCaleModel sampleModel) {
		// 参加抽检，且已经执行过了
		if (billObj.getBoolean("joininspectflag") && inspsubEntry.getBoolean("isjoininspect")) {
			return;
		}
		BigDecimal qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryObj, "materialqty");
		BigDecimal projQty = inspsubEntry.getBigDecimal("projsampqty");
		DynamicObject projSampScheme = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(inspsubEntry, "projsamp");
		// 抽样方案不为空且样本数数量为0，需要调用抽样获取接口计算抽样数量
		if (projSampScheme != null && qty.compareTo(BigDecimal.ZERO) > 0
				&& projQty.compareTo(BigDecimal.ZERO) <= 0) {
			sampleModel.setSampeSchemObj(projSampScheme);
			InspectBillSampleHelper.setCKProjectSampleRow(entryObj, inspsubEntry,
					InspectBillHelper.getSampleInfo(sampleModel));
		}
	}

	/**
	 * 设置抽样方案抽样数据
	 * 
	 * @param entry
	 * @param sampleResModel
	 */
	private void setSampleSchemMaterial(DynamicObject entry, CkSampleCaleResModel sampleResModel,
			Boolean changeRinsqty) {
		// 设置抽样信息
		DynamicObject acceptObj = sampleResModel.getAcceptyObj();
		BigDecimal samplePercentage = DynamicObjDataUtil.getDynamicObjectBigDecimalData(acceptObj, "samppercentage");
		String formulaStr = DynamicObjDataUtil.getDynamicObjectStringData(acceptObj, "formula");

		DataEntityState entityState = entry.getDataEntityState();

		entry.set("samppercentage", samplePercentage);
		entry.set("formula", formulaStr);
		entry.set("acstr", sampleResModel.getAcceptyQty());
		entry.set("re", sampleResModel.getRejQty());
		entry.set("samplingsize", sampleResModel.getSampleSize());
		// 如果用户没有手工录入样本数数量，才默认设置上
		if (changeRinsqty && !BizChangeWinUtil.isPropChanged(entityState, "rinsqty")) {
			DynamicObjectCollection subProjEntrys = entry.getDynamicObjectCollection("inspsubentity");
			// 表现样值放行数量取最大的那个
			Optional<BigDecimal> maxProjSampQtyOpt = subProjEntrys.stream().map(o -> {
				return o.getBigDecimal("projsampqty");
			}).max(Comparator.naturalOrder());
			BigDecimal matSampQty = sampleResModel.getRinsQty();
			maxProjSampQtyOpt
					.ifPresent(maxProjSampQty -> entry.set("rinsqty",
							maxProjSampQty.compareTo(matSampQty) > 0 ? maxProjSampQty : matSampQty));
		}
	}

	/**
	 * 处理表现样值结果数据
	 *
	 * @param isWebApi
	 */
	private void addCkRes(DynamicObject matRow, boolean isWebApi) {
		DynamicObjectCollection subMeasureEntry = matRow.getDynamicObjectCollection("submeasuredvalentity");
		// A row without measured values needs no sample or item result processing.
		if (subMeasureEntry.isEmpty()) {
			return;
		}
		DynamicObjectCollection inspEntry = matRow.getDynamicObjectCollection("inspsubentity");
		// 项目行数
		int inspSize = inspEntry.size();
		if (isWebApi) {
			// api接口 先根据实测值分录填写检验项目分录 (影响前端校验)
			addMeasureResult(subMeasureEntry, inspEntry);
		}
		DynamicObjectCollection sampEntry = matRow.getDynamicObjectCollection("subsampleresentity");
		// 样本数
		int sampCount = sampEntry.size();
		// 处理样本分录
		InspectCkvalHelper.dealSampEntry(isWebApi, subMeasureEntry, sampEntry, inspSize);
		// 处理检验项目行，传入删除标志
		InspectCkvalHelper.dealProjEntry(isWebApi, subMeasureEntry, sampCount, inspEntry, false);
	}

	/**
	 * 将实测值分录的实测值判定结果带入检验项目
	 * 
	 * @param subMeasureEntry
	 * @param inspEntry
	 */
	private void addMeasureResult(DynamicObjectCollection subMeasureEntry, DynamicObjectCollection inspEntry) {
		// 项目uuid与检验项目对应关系
		Map<String, DynamicObject> inspUuidMap = inspEntry.stream()
				.collect(Collectors.toMap(x -> x.getString("uquuid"), x -> x));
		CheckProjectCaleFactory ckProjFactory = CheckProjectCaleFactory.getInstance();
		for (DynamicObject subMeasureRow : subMeasureEntry) {
			// 对应的项目分录
			String projUuid = subMeasureRow.getString("projuuid");
			DynamicObject inspRow = inspUuidMap.get(projUuid);
			// Measured rows whose "projuuid" matches no item on this row are left unjudged.
			if (null == inspRow) {
				continue;
			}
			String normType = inspRow.getString("normtype");
			// A missing match flag becomes an empty string. The strategy is chosen by match flag
			// and norm type together, and measured rows with no strategy for that pair are
			// skipped.
			String matchFlag = "";
			DynamicObject matchFlagObj = inspRow.getDynamicObject("matchflag");
			if (null != matchFlagObj) {
				matchFlag = matchFlagObj.getString("number");
			}
			String specValue = inspRow.getString("specvalue");
			BigDecimal topValue = inspRow.getBigDecimal("topvalue");
			BigDecimal downValue = inspRow.getBigDecimal("downvalue");
			ICheckProjectCaleStrategy strategy = ckProjFactory.getCkProjectStrategy(matchFlag, normType);
			if (null == strategy) {
				continue;
			}
			String measuredValDeter = subMeasureRow.getString("measuredval_deter");
			String measuredValRatStr = subMeasureRow.getString("measuredval_rat");
			BigDecimal measuredValRat = null;
			// The ratio text is parsed only when present; otherwise null reaches the strategy.
			if (StringUtils.isNotEmpty(measuredValRatStr)) {
				measuredValRat = BigDecimalUtil.toBigDecimal(measuredValRatStr);
			}
			CheckProjectCaleModel paramModel = new CheckProjectCaleModel(normType, matchFlag, specValue, topValue,
					downValue, measuredValDeter, measuredValRat);
			String measureJudgeRes = strategy.judgmentResultMain(paramModel);
			// The strategy's verdict is written back onto the measured-value row, not onto the
			// item.
			subMeasureRow.set("measuredval_judge", measureJudgeRes);
		}
	}

	/**
	 * 在单据上保存或提交时，补充来源单据相关字段
	 * 
	 * @param e
	 */
	private void setSrcPreparePropertys(PreparePropertysEventArgs e) {
		// The operation type is read from the operation metadata, and list-side operations are
		// excluded through the operate option.
		String oprType = (String) operateMeta.get("type");
		Boolean isBillList = InspObjectHelper.isOperateOnList(getOption());
		if (!isBillList && StringQMCUtil.inside(oprType, new String[] { "save", "submit" })) {
			// Each key is added only if absent, so keys that onPreparePropertys already added are
			// not appended again.
			if (!e.getFieldKeys().contains("srcbillentryid")) {
				e.getFieldKeys().add("srcbillentryid");
			}
			if (!e.getFieldKeys().contains("srcbillentity")) {
				e.getFieldKeys().add("srcbillentity");
			}
			if (!e.getFieldKeys().contains("srcbillid")) {
				e.getFieldKeys().add("srcbillid");
			}
			if (!e.getFieldKeys().contains("sourcebillno")) {
				e.getFieldKeys().add("sourcebillno");
			}
			if (!e.getFieldKeys().contains("srcbillentryseq")) {
				e.getFieldKeys().add("srcbillentryseq");
			}
			if (!e.getFieldKeys().contains("scsystem")) {
				e.getFieldKeys().add("scsystem");
			}
			if (!e.getFieldKeys().contains("srcunitid")) {
				e.getFieldKeys().add("srcunitid");
			}
			if (!e.getFieldKeys().contains("basequaliqty")) {
				e.getFieldKeys().add("basequaliqty");
			}
			if (!e.getFieldKeys().contains("secondck")) {
				e.getFieldKeys().add("secondck");
			}
			OppUtil.setFieldKeys(e, new String[] { "baseunit", "baseqty", "unitfield" });
		}
	}

	/**
	 * 适当格式化单据对象
	 * 
	 * @param apiFlag
	 * @param importFlag
	 * @param inspectProGlobalCache
	 * @param billObj
	 */
	private void formatBillObj(Boolean apiFlag, Boolean importFlag, InspectProGlobalCache inspectProGlobalCache,
			DynamicObject billObj) {
		// 是否需要删除分录的标志
		DynamicObject transactype = billObj.getDynamicObject("transactype");
		// Without a transaction type both flags stay false, so no sub-entries are cleared for that
		// bill.
		boolean delSubInspEntry = false;
		boolean delSubMeasureEntry = false;
		if (null != transactype) {
			delSubInspEntry = !transactype.getBoolean("inspsampprojflag");
			delSubMeasureEntry = !transactype.getBoolean("ckvalflag");
		}
		// Matching runs first, so the standard and sampling schemes that dealStdAndSamp reads are
		// already on the rows.
		matchInspPro(billObj, inspectProGlobalCache);
		DynamicObjectCollection matRows = billObj.getDynamicObjectCollection("matintoentity");
		for (DynamicObject matRow : matRows) {
			if (importFlag) {
				// 导入料单，强制刷新抽检标准与抽检方案获取
				dealStdAndSamp(billObj, matRow, Boolean.FALSE);
				matRow.set("sourcebilltype", null);
				matRow.set("sourcebillno", null);
				matRow.set("srcbillentity", null);
				matRow.set("srcbillid", null);
				matRow.set("srcbillentryid", null);
				matRow.set("srcbillentryseq", null);
				// 处理实测值结果
				addCkRes(matRow, Boolean.FALSE);
			} else {
				// 首次带出，需要处理抽检标准和抽样方案的信息
				if (apiFlag) {
					// 外部系统单据推送，如果抽检标准有值，需要先根据标准写入检验项目值；
					// 强制刷新抽检方案
					dealStdAndSamp(billObj, matRow, !apiFlag);
					// 增加实测值
					addCkRes(matRow, Boolean.TRUE);
				} else if (DynamicObjPropUtil.isFirstDrawByDyo(matRow)) {
					// Interactive saves rebuild only first-drawn rows, so rows edited earlier keep
					// their sample data.
					dealStdAndSamp(billObj, matRow, !apiFlag);
				}
			}
			// 如果需要删除分录
			if (delSubInspEntry) {
				// 删除体上检验项目分录
				matRow.getDynamicObjectCollection("inspsubentity").clear();
				// 删除体上表现样值分录
				matRow.getDynamicObjectCollection("subsampleresentity").clear();
				// 删除体上的实测分录
				matRow.getDynamicObjectCollection("submeasuredvalentity").clear();
			} else if (delSubMeasureEntry) {
				// 主要是数据其实只需要删除实测分录，但是检验项目分录跟样本分录已经依赖了实测分录的数据
				// 需要将检验项目分录及样本分录内记录的检验值都恢复默认值
				matRow.getDynamicObjectCollection("submeasuredvalentity").clear();
				// Items remain but their measured counts must go back to zero, because they were
				// derived from the measured rows just cleared.
				DynamicObjectCollection subEntrys = matRow.getDynamicObjectCollection("inspsubentity");
				for (DynamicObject subEntryObj : subEntrys) {
					subEntryObj.set("projckval", 0);
					subEntryObj.set("choosesampqty", 0);
					subEntryObj.set("projckvalstr", ResManager.loadKDString("实测值(0/0)", "IncInspectionMatSaveOp_0",
							"qmc-qcbd-opplugin"));
				}
				// The item count feeds the sample label. Example: four item rows give each sample
				// the text with 0/4.
				int subEntrySize = subEntrys.size();
				DynamicObjectCollection subSamps = matRow.getDynamicObjectCollection("subsampleresentity");
				for (DynamicObject subSamp : subSamps) {
					subSamp.set("sampckval", 0);
					subSamp.set("sampckvalstr",
							String.format(ResManager.loadKDString("实测值(0/%s)", "IncInspectionMatSaveOp_1",
									"qmc-qcbd-opplugin"), subEntrySize));
				}
			}
		}
	}

}

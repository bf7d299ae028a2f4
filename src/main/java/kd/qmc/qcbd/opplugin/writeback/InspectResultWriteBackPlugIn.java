/*
 * Rewrites the over-quantity message of a write-back into the split batch entry so that it names
 * the triggering bill rather than the default target text. afterExcessCheck looks up the source
 * bill linked to the target row through getTrggerBillHeadinfo, which uses getEntityCaption to pick
 * an entry caption. It then swaps the message's leading part for the prefix that the lookup
 * builds.
 */
package kd.qmc.qcbd.opplugin.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * @description:检验结果单过量检验返回单据时,翻译成单据模板名称(body)
 */
public class InspectResultWriteBackPlugIn extends AbstractWriteBackPlugIn {
	private static Log logger = LogFactory.getLog(InspectResultWriteBackPlugIn.class);

	@Override
	public void afterExcessCheck(AfterExcessCheckEventArgs e) {
		super.afterExcessCheck(e);
		EntityType entityType = e.getTargetEntity();
		// Any other target entity leaves the message unchanged; the name match ignores case.
		if (entityType == null || !StringUtils.equalsIgnoreCase(entityType.getName(), "splitbatchentity") ) {
			return;
		}
		//检验结果单反写检验通知单批号维度表，附带表体信息
		if (e.isExcess() && e.getMessage() != null) {
			DynamicObject targetRowObj = e.getTargetActiveRow();
			String headInfo = getTrggerBillHeadinfo(targetRowObj.getLong("id"));
			// An empty result means no linked row was found, so the original message is kept.
			if (headInfo.length() > 0) {
				//获取反写信息
				String writeMessage = e.getMessage();
				logger.info(writeMessage);
				// Substituting "] " makes the keyword match a closing bracket followed by the
				// localized write-back word in the original message.
				String keyWordWriteBack = String.format(ResManager.loadKDString("%s反写", "InspectResultWriteBackPlugIn_0", "qmc-qcbd-opplugin"), "] ");
				// If the keyword is absent, the whole message is kept after the new prefix.
				int keyIndex = writeMessage.indexOf(keyWordWriteBack);
				// Example: keyword found at index 10 with length 4 gives start 14, so everything
				// through the keyword is dropped.
				int startIndex = keyIndex < 0 ? 0 : keyIndex + keyWordWriteBack.length();
				int endIndex = writeMessage.length();
				writeMessage = writeMessage.substring(startIndex, endIndex);
				e.setMessage(headInfo + writeMessage);
			}
		}
	}

	private String getTrggerBillHeadinfo(Long entryid) {
		String selectField = StringQMCUtil.getCombStr(",",
				new String[] { "ass_billno",
						"ass_billentryseq",
						"ass_entitynumber" });
		// Selects the single split batch entry row whose id is the target row's id.
		QFilter qfilters = new QFilter("splitbatchentity" + ".id", "=", entryid);
		String resEntityNumber = getTargetSubMainType().getName();
		DynamicObject resultRow = QueryServiceHelper.queryOne(resEntityNumber, selectField,
				qfilters.toArray());
		if (resultRow == null) {
			return "";
		}
		MainEntityType triggerBillEntityType = MetadataServiceHelper
				.getDataEntityType(resultRow.getString("ass_entitynumber"));
		String entityCaption = getEntityCaption(triggerBillEntityType);
		// Arguments in order are the bill display name, the bill number, the entry caption or a
		// generic fallback, and the entry row sequence.
		return String.format(ResManager.loadKDString("[%1$s(%2$s)%3$s第%4$s行] 反写 ",
				"InspectResultWriteBackPlugIn_2", "qmc-qcbd-opplugin"),
				triggerBillEntityType.getDisplayName().getLocaleValue(),
				resultRow.getString("ass_billno"),
				(entityCaption.length() > 0) ? entityCaption
						: ResManager.loadKDString("单据体信息", "InspectResultWriteBackPlugIn_1", "qmc-qcbd-opplugin"),
				resultRow.getString("ass_billentryseq"));
	}

	private String getEntityCaption(MainEntityType triggerBillEntityType) {
		LocaleString triggerEntityTypeCaption = null;
		Map<String, EntityType> triggerEntityTypeMap = triggerBillEntityType.getAllEntities();
		// Names are tried in this order, and the first entry the bill has supplies the caption.
		String[] triggerEntityNames = { "materialentry", "matintoentity" };
		for (String triggerEntityName : triggerEntityNames) {
			EntityType triggerEntityType = triggerEntityTypeMap.get(triggerEntityName);
			if (triggerEntityType != null) {
				triggerEntityTypeCaption = triggerEntityType.getDisplayName();
				break;
			}
		}
		// Yields an empty string when neither entry exists, which the caller replaces with generic
		// entry text.
		return (triggerEntityTypeCaption == null) ? "" : triggerEntityTypeCaption.getLocaleValue();
	}
}

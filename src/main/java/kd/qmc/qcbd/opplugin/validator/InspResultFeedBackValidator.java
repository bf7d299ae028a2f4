/*
 * Stops manual handling of an inspection result feedback record that has expired (status U). It
 * also stops a record still being processed (status P) when the helper reports its processing
 * start date as not legal, and tells the user how many seconds to wait.
 */
package kd.qmc.qcbd.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.KDDateUtils;
import kd.qmc.qcbd.business.commonmodel.helper.inspres.InspectResultProcessLogHelper;

/**
 * 对检验结果执行的表单回传校验控制
 *
 */
public class InspResultFeedBackValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Taken once before the loop, so every record's wait is measured from the same moment.
		Date now = KDDateUtils.now();
		int effectiveSeconds = InspectResultProcessLogHelper.getEffectiveSeconds();
		for(ExtendedDataEntity extendedDataEntity : dataEntities){
			DynamicObject entity = extendedDataEntity.getDataEntity();
			String feedbackStatus = entity.getString("feedback_status");
			// U：失效，P：处理中
			if("U".equalsIgnoreCase(feedbackStatus)){
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("不允许手工处理状态为失效的记录。", "InspResultFeedBackValidator_1",
					"qmc-qcbd-opplugin"));
			}else if("P".equalsIgnoreCase(feedbackStatus)){
				Date processDate = entity.getDate("processstartdate");
				//处理状态判断
				boolean legal = InspectResultProcessLogHelper.processDateLegal(processDate);
				if(!legal){
					// Elapsed seconds truncate toward zero; with 60 effective seconds and a start
					// 45 seconds ago, the message asks the user to wait 15 more seconds.
					long processSeconds = (now.getTime() - processDate.getTime()) / 1000;

					addErrorMessage(extendedDataEntity, String.format(
						ResManager.loadKDString("检验结果处理中，请%s秒钟后再试。", "InspResultFeedBackValidator_0", "qmc-qcbd-opplugin"),
						effectiveSeconds - processSeconds));
				}
			}

		}
	}
}

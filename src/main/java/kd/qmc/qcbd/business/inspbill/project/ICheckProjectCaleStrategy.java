package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 检验项目实测值判定策略
 */
public interface ICheckProjectCaleStrategy {

    /**
     * "Y" qualified, "N" not, "" when the value it needs is missing.
     */
    String judgmentResultMain(CheckProjectCaleModel model);
}

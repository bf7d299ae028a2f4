/*
 * Singleton that picks the judging strategy for an inspection item from its norm type and
 * comparator. Type A is paired with QuantitativeCheckStrategy and type B with
 * QualitativeCheckStrategy, each gated by that strategy's COMPARISON list. Both strategies have no
 * fields and are shared by every caller.
 */
package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.util.StringQMCUtil;

/**
 * 检验项目判定策略工厂
 */
public class CheckProjectCaleFactory {

    /**
     * 定量
     */
    private static final String NORMTYPE_QUANTITATIVE = "A";

    /**
     * 定性
     */
    private static final String NORMTYPE_QUALITATIVE = "B";

    private static final CheckProjectCaleFactory INSTANCE = new CheckProjectCaleFactory();

    private final ICheckProjectCaleStrategy quantitativeStrategy = new QuantitativeCheckStrategy();

    private final ICheckProjectCaleStrategy qualitativeStrategy = new QualitativeCheckStrategy();

    private CheckProjectCaleFactory() {
    }

    public static CheckProjectCaleFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The strategy for the comparator and norm type, or null when they do not go together.
     */
    public ICheckProjectCaleStrategy getCkProjectStrategy(String matchFlag, String normType) {
        // The comparator must also pass StringQMCUtil.inside against the strategy's COMPARISON
        // list, or this branch is skipped.
        if (NORMTYPE_QUANTITATIVE.equals(normType)
                && StringQMCUtil.inside(matchFlag, QuantitativeCheckStrategy.COMPARISON)) {
            return quantitativeStrategy;
        }
        if (NORMTYPE_QUALITATIVE.equals(normType)
                && StringQMCUtil.inside(matchFlag, QualitativeCheckStrategy.COMPARISON)) {
            return qualitativeStrategy;
        }
        // Callers must handle null, which is also what any other or null norm type gets.
        return null;
    }
}

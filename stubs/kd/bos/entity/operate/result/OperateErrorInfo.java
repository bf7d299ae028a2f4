// Stand-in for the host platform (kd.bos): one message of an operation or validation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** A message with its level and the pk of the bill it is about. */
public class OperateErrorInfo {
    private final String message;
    private final ErrorLevel level;
    private final Object pkValue;
    private final int dataEntityIndex;

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue, int dataEntityIndex) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    /** Position of the bill among the operation's data entities, -1 when none. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}

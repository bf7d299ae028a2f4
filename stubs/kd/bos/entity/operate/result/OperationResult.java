// Stand-in for the host platform (kd.bos): outcome of OperationServiceHelper.executeOperate.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Success, the pks that went through and every message with its level. */
public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds;
    private final String message;
    private final List<OperateErrorInfo> allInfo;

    public OperationResult(boolean success, List<Object> successPkIds, String message, List<OperateErrorInfo> allInfo) {
        this.success = success;
        this.successPkIds = successPkIds == null ? new ArrayList<Object>() : successPkIds;
        this.message = message == null ? "" : message;
        this.allInfo = allInfo == null ? new ArrayList<OperateErrorInfo>() : allInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The error messages, one a line; "" when none. */
    public String getMessage() {
        return message;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allInfo;
    }
}

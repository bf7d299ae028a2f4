// Stand-in for the host platform (kd.bos): a business exception.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String msg) {
        super(msg);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    /** The code's message filled with the args as String.format does. */
    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        try {
            return args == null || args.length == 0 || code.message == null ? code.message : String.format(code.message, args);
        } catch (IllegalFormatException e) {
            return code.message;
        }
    }
}

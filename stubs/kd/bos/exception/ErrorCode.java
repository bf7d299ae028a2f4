// Stand-in for the host platform (kd.bos): an error code with its message template.
package kd.bos.exception;

public class ErrorCode {
    final String message;

    public ErrorCode(String code, String message) {
        // The code argument is dropped here, unlike the platform's ErrorCode, which keeps it.
        this.message = message;
    }
}

// Stand-in for the host platform's business exception (kd.bos): ends the operation as failed.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}

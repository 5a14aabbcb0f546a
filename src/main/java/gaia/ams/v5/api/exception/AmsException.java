/*
 * Unchecked exception carrying an AMS Status alongside the usual message and cause; Lombok
 * generates the status getter and toString.
 */
package gaia.ams.v5.api.exception;

import gaia.ams.v5.api.statics.Status;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AmsException extends RuntimeException {
    
    private static final long serialVersionUID = -1988654162152507373L;
    
    private final Status status;

    public AmsException(Status errorCode) {
        // Without an explicit message, the status name becomes the message, or an empty string
        // when the status is null.
        super(errorCode != null ? errorCode.name() : "");
        this.status = errorCode;
    }

    public AmsException(Status errorCode, String message) {
        super(message);
        this.status = errorCode;
    }

    public AmsException(Status errorCode, String message, Throwable cause) {
        super(message, cause);
        this.status = errorCode;
    }

    public AmsException(Status errorCode, Throwable cause) {
        super(cause);
        this.status = errorCode;
    }
}

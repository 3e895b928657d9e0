package com.wellebex.jrescloud.middleware.exception.exceptions;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class MiddlewareBaseException extends RuntimeException {

    private ErrorCode errorCode;

    private String requestId;

    public MiddlewareBaseException(String message){
        // Message-only constructors store an empty requestId, not null.
        this("",message);

    }
    public MiddlewareBaseException(String requestId, String message){
        this(requestId,message,null);

    }

    public MiddlewareBaseException(String message, Throwable cause){
        this("",message,cause);

    }

    public MiddlewareBaseException(String requestId,String message, Throwable cause){
        super(message, cause);
        this.requestId = requestId;
    }

    /**
     * These ErrorCode and Throwable constructors leave requestId null.
     */
    public MiddlewareBaseException(Throwable throwable){
        super(throwable);
    }
    public MiddlewareBaseException(ErrorCode errorCode,Throwable throwable){
        super(throwable);
        this.errorCode = errorCode;
    }
    public MiddlewareBaseException(ErrorCode errorCode){
        this.errorCode = errorCode;
    }
    /**
     * A call with only an ErrorCode binds to the single-argument constructor above, not here. This
     * keeps a formatted copy of the passed ErrorCode, which stays as it is: "id %s" with obj {"7"}
     * becomes "id 7".
     */
    public MiddlewareBaseException(ErrorCode errorCode, Object... obj){
        String resultMsg = errorCode.getErrorMsg();
        this.errorCode = errorCode.toBuilder().errorMsg(String.format(resultMsg, obj)).build();
    }


}

package com.wellebex.jrescloud.rpc.result;

import java.util.Map;

/**
 * A result object that carries its own error: a non-zero return code makes it a failed call
 * with the given error code, message and properties.
 */
public interface IRpcResultDTO {

    Integer getReturnCode();

    void setReturnCode(int returnCode);

    String getErrorCode();

    void setErrorCode(String errorCode);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    Map<String, Object> getErrorProperties();

    void setErrorProperties(Map<String, Object> errorProperties);
}

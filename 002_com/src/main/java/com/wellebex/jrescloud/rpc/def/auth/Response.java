package com.wellebex.jrescloud.rpc.def.auth;

import lombok.Data;

/**
 * The reply of the authentication function: the RSA-encrypted token message.
 */
@Data
public class Response {

    private String message;
}

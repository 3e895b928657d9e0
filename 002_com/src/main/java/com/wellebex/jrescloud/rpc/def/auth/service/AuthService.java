package com.wellebex.jrescloud.rpc.def.auth.service;

import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.def.auth.Response;

/**
 * The authentication function of a provider with certificate-token auth: the caller sends its
 * identity request in the {@code invoke.auth} attachment and gets its token back.
 */
@CloudService
public interface AuthService {

    @CloudFunction(functionId = "98")
    Response identity();
}

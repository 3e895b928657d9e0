package com.wellebex.jrescloud.rpc.def.service.api;

import com.wellebex.jrescloud.rpc.annotation.CloudService;

/**
 * jres内置服务-接口
 */
@CloudService
public interface IJresCommonService {

}

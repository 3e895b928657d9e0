package com.wellebex.jrescloud.rpc.def.service.impl;

import com.wellebex.jrescloud.rpc.def.service.api.IJresCommonService;

/**
 * jres内置服务-实现
 */
public class JresCommonServiceImpl implements IJresCommonService {

}

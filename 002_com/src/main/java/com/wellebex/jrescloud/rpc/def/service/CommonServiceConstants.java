package com.wellebex.jrescloud.rpc.def.service;

/**
 * 定义jres内置服务
 */
public class CommonServiceConstants {

    /**
     * 内置服务-接口
     */
    public static final String JRES_COMMON_SERVICE_INTERFACE_NAME = "com.wellebex.jrescloud.rpc.def.service.api.IJresCommonService";

    /**
     * 内置服务-实现
     */
    public static final String JRES_COMMON_SERVICE_IMPLEMENT_NAME = "com.wellebex.jrescloud.rpc.def.service.impl.JresCommonServiceImpl";
}

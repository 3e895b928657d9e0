package com.wellebex.jrescloud.monitor.rule.check;

import com.alibaba.dubbo.common.extension.SPI;

import java.util.Map;

/**
 * 规则类监控检查接口
 */
@SPI
public interface RuleCheckApi {

    /**
     * 规则开关
     */
    boolean isEnable();

    /**
     * 规则检查
     */
    Map<String, Object> check();


}

/*
 * Spring condition that lets beans be created only when the configured registry is ZooKeeper,
 * judged from the scheme of the registry address.
 */
package com.wellebex.jrescloud.rpc.def.register;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 目的是在 spring boot中判断是否要生成 zookeeper 对应的bean文件，
 * 而不再是仅仅以依赖包的形式拿到zk相关代码
 */
public class OnZookeeperRegistryCondition implements Condition {

    private static final String ZOOKEEPER = "zookeeper";
    private static final String NULL_STR = "null";
    
    
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        // rpc.registry.protocol 配置为 null 时不启用注册中心
        String registryProtocol = ConfigUtils.get("rpc.registry.protocol", String.class);
        // The comparison ignores case, so NULL or Null also disables the registry.
        if (null != registryProtocol && NULL_STR.equalsIgnoreCase(registryProtocol)) {
            return false;
        }

        // 根据注册中心地址的协议前缀判断是否为 zookeeper
        String registry = ConfigUtils.get("app.registry.address", String.class);
        // Without a registry address the condition fails, even though a bare address would
        // otherwise default to zookeeper.
        if (com.alibaba.dubbo.common.utils.ConfigUtils.isEmpty(registry)) {
            return false;
        }

        String regType = getRegistryType(registry);
        if (ZOOKEEPER.equalsIgnoreCase(regType)) {
            return true;
        } else {
            return false;
        }
    }



    public String getRegistryType(String addressString) {
        String addressStringInner = addressString;
        int regTypePos = addressStringInner.indexOf("://");
        String regType = ZOOKEEPER;

        if (regTypePos <= 0) {
            return regType;
        } else {
            String subStr = addressStringInner.substring(0, regTypePos);
            if (com.alibaba.dubbo.common.utils.ConfigUtils.isEmpty(subStr)) {
                return regType;
            } else {
                return subStr;
            }
        }
    }
}

/*
 * Decides whether the JWT auto-configuration loads, reading its settings through ConfigUtils
 * rather than from the condition context.
 */
package com.wellebex.jrescloud.common.jwt.condition;

import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_ENABLE;
import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_SECRET;

import com.wellebex.jrescloud.common.util.ConfigUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

/**
 * @Description: 是否启动 jwt
 */
public class JwtEnableCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        //必须配置 secret
        String secret = ConfigUtils.get(JWT_SECRET);
        // Without a secret no signing algorithm can be built, so JWT stays off whatever the switch
        // says.
        if (StringUtils.isEmpty(secret)) {
            return false;
        }

        //启动开关，默认为 true，不配置也代表启动
        Boolean jwtEnable = ConfigUtils.get(JWT_ENABLE, Boolean.class, Boolean.TRUE);
        // A missing switch falls back to TRUE, so only an explicit false turns JWT off.
        if (jwtEnable) {
            return true;
        }
        return false;
    }
}

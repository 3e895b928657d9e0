/*
 * Runs once the Spring Boot application is running. It waits for the global handler chain,
 * registers annotation-declared service configs, marks the service register as started and exports
 * services, then publishes a ready event. Any exception in the registration and export steps ends
 * the method before the event. Failures in the event or redirect cache steps are only logged.
 */
package com.wellebex.jrescloud.rpc.def.register;

import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.config.support.GlobalSpringHandlerChainCache;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.def.router.ServiceRedirectCache;
import com.wellebex.jrescloud.rpc.event.JresApplicationReadyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

/**
 *  应用启动完成后注册并导出服务，随后发布应用就绪事件
 */
public class HsAppStartListener implements SpringApplicationRunListener {

    protected final Logger logger = LoggerFactory.getLogger(HsAppStartListener.class);

    /**
     * Spring Boot creates run listeners through a constructor with this signature; the arguments
     * are not used.
     */
    public HsAppStartListener(SpringApplication application, String[] args) {

    }


    @Override
    public void running(ConfigurableApplicationContext context) {
        try {
            //处理链未通过时不再导出服务
            if (!GlobalSpringHandlerChainCache.waitAndShutDownApp(context)) return;
            AnnotationBean annotationBean = SpringUtils.getBean(AnnotationBean.class);
            // When annotationBean is null its registration is skipped and the export below still
            // proceeds.
            if (null != annotationBean) {
                annotationBean.registerServiceConfigs();
            }
            //开始批量导出服务
            ServiceLevelRegister serviceLevelRegister = SpringUtils.getBean(ServiceLevelRegister.class);
            if (serviceLevelRegister != null) {
                serviceLevelRegister.setApplicationStarted(true);
                serviceLevelRegister.export();
            }
        } catch (Exception e) {
            // Any startup failure is logged as an error and the ready event below is not published.
            logger.error("Unexpected error occur at HSAppStartListener: " + e.getMessage(), e);
            return;
        }

        // The ready event and the redirect cache step run only when the app.name property is
        // non-empty.
        if (!StringUtils.isEmpty(getAppName(context))){
            try {
                context.publishEvent(new JresApplicationReadyEvent(context));
            } catch (Exception e) {
                logger.warn("JresApplicationReadyEvent execute error occur : " + e.getMessage(), e);
            }
            try {
                // 服务重定向缓存未启用时，显式设置为关闭
                if (!ServiceRedirectCache.enable()) {
                    ServiceRedirectCache.setEnable(false);
                }

            } catch (Exception e) {
                logger.debug("Set service redirect cache enable false failed");
            }
        }
    }


    private String getAppName(ConfigurableApplicationContext context) {
        // Returns null when the context or its environment is null, and the caller treats that as
        // an empty name.
        return null == context ? null : context.getEnvironment() == null ? null : context.getEnvironment().getProperty("app.name");
    }
}

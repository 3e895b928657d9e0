/*
 * Registers the RabbitMQ binders of an AMQP context with a multi-tenant service and points them at
 * the tenant's virtual host. This only happens when the Spring application context defines that
 * service and its token map holds a RabbitMQ token. Each binder's address is then registered as
 * RabbitMQ middleware, and the returned tenant prefix becomes the vhost of the context's AMQP
 * binders. Without the service bean or the token, the binders are left unchanged. Any registration
 * failure is logged and rethrown as a RuntimeException.
 */
package com.wellebex.jrescloud.mq.amqp.tenant;

import com.wellebex.jrescloud.middleware.tenant.api.IMultiTenantCommonService;
import com.wellebex.jrescloud.middleware.tenant.domain.InvalidTenantTokenException;
import com.wellebex.jrescloud.middleware.tenant.domain.MiddlewareConfig;
import com.wellebex.jrescloud.middleware.tenant.domain.RegistryConstant;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;
import com.wellebex.jrescloud.middleware.tenant.domain.UnreachableTenantServiceException;
import com.wellebex.jrescloud.middleware.tenant.impl.MultiTenantCommonServiceImpl;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.tenant.AbstractTenantRegister;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class AmqpTenantRegister extends AbstractTenantRegister {
    private static final Logger logger = LoggerFactory.getLogger(AmqpTenantRegister.class);

    @Override
    public void registerTenant(AbstractContext abstractContext, ApplicationContext applicationContext) {
        if (abstractContext instanceof AmqpContext){
            String[] beanNamesForType = applicationContext.getBeanNamesForType(IMultiTenantCommonService.class);
            // The bean names are checked first, so the lookup through SpringContext is only
            // attempted when a bean of this type is defined.
            if(beanNamesForType!=null && beanNamesForType.length!=0){
                // The bean is cast to MultiTenantCommonServiceImpl, so any other implementation
                // throws ClassCastException here.
                MultiTenantCommonServiceImpl multiTenantCommonService = (MultiTenantCommonServiceImpl)SpringContext.getBean(IMultiTenantCommonService.class);
                Map<String, String> tokenMap = multiTenantCommonService.getToken();
                // Tokens are keyed by middleware short name. A missing RabbitMQ entry skips tenant
                // registration entirely.
                String amqpToken = tokenMap.get(RegistryConstant.MidType.RABBITMQ.getShortName());
                if(amqpToken!=null){
                    Map<String, Binder> binders = abstractContext.getBinders();
                    // One register call is made per binder, iterating the context's generic binder
                    // map.
                    for(Map.Entry<String,Binder> binderEntry:binders.entrySet()){
                        //注册
                        MiddlewareConfig middlewareConfig = new MiddlewareConfig();
                        middlewareConfig.setConnectString(binderEntry.getValue().getAddress());
                        middlewareConfig.setMidType(RegistryConstant.MidType.RABBITMQ.getShortName());
                        // All three catch branches wrap the cause in a RuntimeException, which
                        // ends the loop before the remaining binders are registered. Token and
                        // reachability failures are logged with their own messages.
                        try {
                            TenantInfo tenantInfo = multiTenantCommonService.register(middlewareConfig);
                            AmqpContext amqpContext = (AmqpContext)abstractContext;
                            Map<String, AmqpBinder> amqpBinderMap = amqpContext.getBinders();
                            // Each registration writes its prefix to every AMQP binder. With
                            // several binders, each pass overwrites all of them, so they all end
                            // up with the prefix returned for the last binder iterated.
                            for(Map.Entry<String,AmqpBinder> entry: amqpBinderMap.entrySet()){
                                //设置vhost
                                entry.getValue().setVhost(tenantInfo.getTenantPrefix());
                            }
                        } catch (InvalidTenantTokenException e) {
                            logger.error("租户token无效",e);
                            throw new RuntimeException(e);
                        } catch (UnreachableTenantServiceException e) {
                            logger.error("租户中心服务不可用",e);
                            throw new RuntimeException(e);
                        }  catch (Exception e) {
                            logger.error("租户中心服务注册失败",e);
                            throw new RuntimeException(e);
                        }
                    }
                }

            }
        }
    }
}

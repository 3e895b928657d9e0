/*
 * Spring configuration for database-backed reliable messaging. It registers the MyBatis mappers
 * and enables `@Scheduled` methods. It then declares a chain of beans: the table-name generator,
 * the message service that needs it, and the retry scheduler that needs the service. A PageHelper
 * interceptor is added only when none exists, and the transactional message listener is registered
 * unconditionally.
 */
package com.wellebex.jrescloud.mq.entrust.context;

import com.wellebex.jrescloud.mq.entrust.GenerateTableName;
import com.wellebex.jrescloud.mq.entrust.cron.RetryScheduler;
import com.wellebex.jrescloud.mq.entrust.listener.TransactionalMessageListener;
import com.wellebex.jrescloud.mq.entrust.service.MqMsgService;
import com.wellebex.jrescloud.mq.entrust.service.impl.MqMsgServiceImpl;

import org.mybatis.spring.annotation.MapperScan;
import com.github.pagehelper.PageInterceptor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@MapperScan(basePackages = "com.wellebex.jrescloud.mq.entrust.mapper")
public class MqDbAutoConfiguration {

    @Bean
    public GenerateTableName createGenerateTable() {
       return new GenerateTableName();
    }

    /**
     * Created only when a `GenerateTableName` bean is present.
     */
    @Bean
    @ConditionalOnBean(GenerateTableName.class)
    public MqMsgService createMqMsgService() {
        return new MqMsgServiceImpl();
    }

    /**
     * Created only when an `MqMsgService` bean is present; without it the retry and purge jobs do
     * not exist.
     */
    @Bean
    @ConditionalOnBean(MqMsgService.class)
    public RetryScheduler createRetryScheduler() {
        return new RetryScheduler();
    }

    /**
     * PageHelper's MyBatis interceptor, which pages the resend query (MqMsgServiceImpl); the
     * dialect comes from the data source's URL.
     */
    @Bean
    @ConditionalOnMissingBean(PageInterceptor.class)
    public PageInterceptor mqMsgPageInterceptor() {
        return new PageInterceptor();
    }

    /**
     * Registered without conditions, unlike the service and scheduler above.
     */
    @Bean
    public TransactionalMessageListener transactionalMessageListener(){
        return new TransactionalMessageListener();
    }


}

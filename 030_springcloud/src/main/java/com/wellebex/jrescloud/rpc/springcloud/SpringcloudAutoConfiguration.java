/*
 * Registers the beans that route HTTP requests to @CloudService methods: a URL mapping for
 * @CloudFunction methods, two decorators that rewire the RequestMappingHandlerAdapter's argument
 * resolvers and return value handlers, a resolver for BaseException, and a Jackson customization.
 * Each bean except the Jackson customizer is created only when the context holds no bean of its
 * type, so an application can supply its own replacement. The mapping bean builds the URL table.
 * The two decorator beans change how the adapter binds arguments for the mapped methods and how it
 * writes their results.
 */
package com.wellebex.jrescloud.rpc.springcloud;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.wellebex.jrescloud.common.serializer.LocalDateJsonDeserializer;
import com.wellebex.jrescloud.common.serializer.LocalDateJsonSerializer;
import com.wellebex.jrescloud.common.serializer.LocalDateTimeJsonDeserializer;
import com.wellebex.jrescloud.common.serializer.LocalDateTimeJsonSerializer;
import com.wellebex.jrescloud.common.serializer.LocalTimeJsonDeserializer;
import com.wellebex.jrescloud.common.serializer.LocalTimeJsonSerializer;
import com.wellebex.jrescloud.rpc.springcloud.handler.SpringcloudArgumentWrapFactoryBean;
import com.wellebex.jrescloud.rpc.springcloud.handler.SpringcloudExceptionResolver;
import com.wellebex.jrescloud.rpc.springcloud.handler.SpringcloudRequestMappingHandlerMapping;
import com.wellebex.jrescloud.rpc.springcloud.handler.SpringcloudReturnValueWrapFactoryBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class SpringcloudAutoConfiguration {
    /**
     * 使用springcloud的自定义RequestMappingHandlerMapping，使用自己的url写法@CloudFunction("url")。
     * @return SpringcloudRequestMappingHandlerMapping
     */
    @Bean
    @ConditionalOnMissingBean
    public SpringcloudRequestMappingHandlerMapping cloudRequestMappingHandlerMapping() {
        SpringcloudRequestMappingHandlerMapping mapping = new SpringcloudRequestMappingHandlerMapping();
        // Lower order values are consulted first, so -1 puts this mapping ahead of handler
        // mappings with order 0 or higher, and a URL mapped by @CloudFunction is matched here
        // first.
        mapping.setOrder(-1);
        return mapping;
    }

    /**
     * 仅包含一个属性，用了使当前类中的方法返回值在返回前能够被统一处理。
     * @return SpringcloudReturnValueWrapFactoryBean
     */
    @Bean
    @ConditionalOnMissingBean
    public SpringcloudReturnValueWrapFactoryBean getCloudReturnValueWrapFactoryBean() {
        // Only constructed here; in afterPropertiesSet the bean rewires the autowired
        // RequestMappingHandlerAdapter itself, so no other bean has to reference it.
        return new SpringcloudReturnValueWrapFactoryBean();
    }

    /**
     * 仅包含一个属性，用了使@CloudFunction注解的方法的参数能够被SpringcloudArgumentResolver优先处理。
     * @return SpringcloudArgumentWrapFactoryBean
     */
    @Bean
    @ConditionalOnMissingBean
    public SpringcloudArgumentWrapFactoryBean getCloudArgumentWrapFactoryBean() {
        // Like the return value bean, it takes effect through its own afterPropertiesSet and not
        // through any caller.
        return new SpringcloudArgumentWrapFactoryBean();
    }

    /**
     * BaseException的处理例外
     */
    @Bean
    @ConditionalOnMissingBean
    public SpringcloudExceptionResolver springcloudExceptionResolver() {
        // Spring MVC uses HandlerExceptionResolver beans from the context; this one answers only
        // for BaseException and returns null for any other exception.
        return new SpringcloudExceptionResolver();
    }

    /**
     * With no havingValue, the condition matches when rpc.provider.return.snakeCase is absent or
     * set to anything but false, so snake_case output is on by default and is turned off with
     * false.
     */
    @Bean
    @ConditionalOnProperty(name = "rpc.provider.return.snakeCase",matchIfMissing = true)
    public Jackson2ObjectMapperBuilderCustomizer customJackson() {
        return new Jackson2ObjectMapperBuilderCustomizer() {
            @Override
            public void customize(Jackson2ObjectMapperBuilder jacksonObjectMapperBuilder) {
                // Applies in both directions, for example a field orderTime is written and read as
                // order_time.
                jacksonObjectMapperBuilder.propertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
                JavaTimeModule timeModule = new JavaTimeModule();
                // Each of the three java.time types gets the project's own serializer and
                // deserializer pair in place of JavaTimeModule's defaults.
                timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeJsonSerializer());
                timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeJsonDeserializer());
                timeModule.addSerializer(LocalDate.class, new LocalDateJsonSerializer());
                timeModule.addDeserializer(LocalDate.class, new LocalDateJsonDeserializer());
                timeModule.addSerializer(LocalTime.class, new LocalTimeJsonSerializer());
                timeModule.addDeserializer(LocalTime.class, new LocalTimeJsonDeserializer());
                // modules(...) sets the complete module list for the mapper, so this time module
                // replaces, rather than joins, modules the builder would otherwise register.
                jacksonObjectMapperBuilder.modules(new Module[]{timeModule});
            }
        };
    }
}

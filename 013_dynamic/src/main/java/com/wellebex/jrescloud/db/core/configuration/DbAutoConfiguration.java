package com.wellebex.jrescloud.db.core.configuration;

import com.wellebex.jrescloud.db.api.IDbService;
import com.wellebex.jrescloud.db.core.service.DbServiceImpl;
import com.wellebex.jrescloud.db.def.dynamic.DynamicDataSourceRegister;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Multi data sources from hs.datasource.&lt;name&gt;.*: registers the routing "dataSource" bean
 * (before Boot's own DataSource auto-configuration, which then backs off) and the IDbService.
 * Lives in 013 because it imports 013's register while 012 holds the service.
 */
@Configuration
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@Conditional(DbAutoConfiguration.DataSourcesConfiguredCondition.class)
@Import(DynamicDataSourceRegister.class)
public class DbAutoConfiguration {

    @Bean
    public IDbService dbService(DataSource dataSource) {
        return new DbServiceImpl(dataSource);
    }

    /**
     * Active only when some hs.datasource.* property exists; the register cannot start without one.
     */
    static class DataSourcesConfiguredCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return Binder.get(context.getEnvironment())
                    .bind("hs.datasource", Bindable.mapOf(String.class, Object.class)).isBound();
        }
    }
}

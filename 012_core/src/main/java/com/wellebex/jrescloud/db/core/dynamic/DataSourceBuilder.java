/*
 * Builds one initialised Druid pool for a data source prefix from that source's property map and
 * the global hs.druid.* properties, and records the source's bizkeys in the shared business-key
 * map of AbstractDynamicDataSourceRegister. It follows getDruidDataSource in that class step for
 * step, but it is static and creates the DruidDataSource itself.
 */
package com.wellebex.jrescloud.db.core.dynamic;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.filter.logging.Log4j2Filter;
import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.wellebex.jrescloud.common.util.PropertySetter;
import com.wellebex.jrescloud.db.exception.BaseDBException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 数据源创建
 *
 */
public class DataSourceBuilder {

    /**
     * dsMap holds the source's own settings (url, username, password, an optional driver and
     * druid.validationQuery) and is not modified, because removals happen on a copy. Throws
     * BaseDBException 2004, 2005 or 2006 for an empty url, username or password, and SQLException
     * from setFilters or init.
     */
    public static DataSource build(String dsPrefix, Map<String, Object> dsMap, Environment env) throws SQLException {
        DruidDataSource druidDs = new DruidDataSource();

        // getDsIds returns the static map itself, so these puts are visible to getDsId: with
        // "svc.order, svc.bill" both keys map to dsPrefix, replacing any earlier prefix. They run
        // before the url, username and password checks, so a source that then fails validation
        // still leaves its keys in the map.
        Map<String, String> dsIds = AbstractDynamicDataSourceRegister.getDsIds();
        String bizkeys = (String) dsMap.get("bizkeys");
        if (!StringUtils.isEmpty(bizkeys)) {
            String[] keyArray = AbstractDynamicDataSourceRegister.BIZKEY_SPLIT_PATTERN.split(bizkeys);
            for (String key : keyArray) {
                dsIds.put(key, dsPrefix);
            }
        }
        // driverClassName is preferred and driver-class-name is the fallback; with neither, no
        // driver class is set on the pool.
        Object driverClassName = dsMap.get("driverClassName");
        if (driverClassName == null) {
            driverClassName = dsMap.get("driver-class-name");
        }

        // url
        String url = (String) dsMap.get("url");
        if (StringUtils.isEmpty(url)) {
            throw new BaseDBException(2004, new String[]{"数据源[" + dsPrefix + "]url未配置!"});
        }

        // username
        String username = (String) dsMap.get("username");
        if (StringUtils.isEmpty(username)) {
            throw new BaseDBException(2005, new String[]{"数据源[" + dsPrefix + "]username未配置!"});
        }

        // password
        String password = (String) dsMap.get("password");
        if (StringUtils.isEmpty(password)) {
            throw new BaseDBException(2006, new String[]{"数据源[" + dsPrefix + "]password未配置!"});
        }

        // 验证SQL
        String validationQuery = (String) dsMap.get("druid.validationQuery");
        // The per-source query comes first, then the global druid.validationQuery property, then
        // select 1 from dual; an empty string counts as unset at each step.
        if (!StringUtils.isEmpty(validationQuery)) {
            druidDs.setValidationQuery(validationQuery);
        } else {
            validationQuery = env.getProperty("druid.validationQuery", String.class);
            if (!StringUtils.isEmpty(validationQuery)) {
                druidDs.setValidationQuery(validationQuery);
            } else {
                // 如果未配置取此默认值
                druidDs.setValidationQuery("select 1 from dual");
            }
        }

        String filters = env.getProperty("hs.druid.filters", String.class);
        if (!StringUtils.isEmpty(filters)) {
            druidDs.setFilters(filters);
        }

        List<Filter> proxyFilters = new ArrayList<Filter>();
        String log4j2FilterEnable =
                env.getProperty("hs.druid.log4j2Filter.statementExecutableSqlLogEnable", "false");
        // Only the literal true turns on statement logging; any other text, including TRUE, keeps
        // the filter out.
        if (!StringUtils.isEmpty(log4j2FilterEnable) && "true".equals(log4j2FilterEnable)) {
            Log4j2Filter log4j2Filter = new Log4j2Filter();
            log4j2Filter.setStatementExecutableSqlLogEnable(true);
            log4j2Filter.setStatementCreateAfterLogEnabled(
                    env.getProperty("hs.druid.log4j2Filter.statementCreateAfterLogEnabled", Boolean.class, true));
            log4j2Filter.setStatementCloseAfterLogEnabled(
                    env.getProperty("hs.druid.log4j2Filter.statementCloseAfterLogEnabled", Boolean.class, true));
            log4j2Filter.setResultSetOpenAfterLogEnabled(
                    env.getProperty("hs.druid.log4j2Filter.resultSetOpenAfterLogEnabled", Boolean.class, true));
            log4j2Filter.setResultSetCloseAfterLogEnabled(
                    env.getProperty("hs.druid.log4j2Filter.resultSetCloseAfterLogEnabled", Boolean.class, true));
            proxyFilters.add(log4j2Filter);
        }
        // Slow-SQL statistics use the threshold hs.druid.stat.slowSqlMillis, 3000 ms by default,
        // with SQL merging off by default.
        boolean logSlowSql = env.getProperty("hs.druid.stat.logSlowSql", Boolean.class, false);
        if (logSlowSql) {
            StatFilter statFilter = new StatFilter();
            statFilter.setLogSlowSql(true);
            statFilter.setSlowSqlMillis(env.getProperty("hs.druid.stat.slowSqlMillis", Long.class, 3000L));
            statFilter.setMergeSql(env.getProperty("hs.druid.stat.mergeSql", Boolean.class, false));
            proxyFilters.add(statFilter);
        }

        // The proxy filter list is replaced only when at least one filter was built.
        if (!proxyFilters.isEmpty()) {
            druidDs.setProxyFilters(proxyFilters);
        }

        // Pool defaults when unset: initial 1, min idle 1, max active 20, max wait 60000 ms, and
        // eviction every 60000 ms for connections idle 300000 ms.
        druidDs.setInitialSize(env.getProperty("hs.druid.initialSize", Integer.class, 1));

        druidDs.setMinIdle(env.getProperty("hs.druid.minIdle", Integer.class, 1));
        druidDs.setMaxActive(env.getProperty("hs.druid.maxActive", Integer.class, 20));

        druidDs.setMaxWait(env.getProperty("hs.druid.maxWait", Long.class, 60000L));
        druidDs.setTimeBetweenEvictionRunsMillis(
                env.getProperty("hs.druid.timeBetweenEvictionRunsMillis", Long.class, 60000L));
        druidDs.setMinEvictableIdleTimeMillis(
                env.getProperty("hs.druid.minEvictableIdleTimeMillis", Long.class, 300000L));

        // By default idle checks are on and borrow and return checks are off, all running the
        // validation query chosen above.
        druidDs.setTestWhileIdle(env.getProperty("hs.druid.testWhileIdle", Boolean.class, true));
        druidDs.setTestOnBorrow(env.getProperty("hs.druid.testOnBorrow", Boolean.class, false));
        druidDs.setTestOnReturn(env.getProperty("hs.druid.testOnReturn", Boolean.class, false));

        druidDs.setPoolPreparedStatements(
                env.getProperty("hs.druid.poolPreparedStatements", Boolean.class, true));
        druidDs.setMaxPoolPreparedStatementPerConnectionSize(
                env.getProperty("hs.druid.maxPoolPreparedStatementPerConnectionSize", Integer.class, 20));

        druidDs.setRemoveAbandoned(env.getProperty("hs.druid.removeAbandoned", Boolean.class, false));
        // The timeout (180 seconds) and abandon logging are read only when removeAbandoned is
        // true.
        if (druidDs.isRemoveAbandoned()) {
            druidDs.setRemoveAbandonedTimeout(
                    env.getProperty("hs.druid.removeAbandonedTimeout", Integer.class, 180));
            druidDs.setLogAbandoned(env.getProperty("hs.druid.logAbandoned", Boolean.class, true));
        }
        druidDs.setKeepAlive(env.getProperty("hs.druid.keepAlive", Boolean.class, false));

        druidDs.setUrl(url);
        druidDs.setUsername(username);
        if (driverClassName != null) {
            druidDs.setDriverClassName(driverClassName.toString());
        }
        druidDs.setPassword(password);
        // Copying keeps the caller's map intact; removing the explicitly applied keys leaves the
        // remaining entries for PropertySetter.setValue.
        dsMap = new HashMap<>(dsMap);
        dsMap.remove("driver-class-name");
        dsMap.remove("url");
        dsMap.remove("username");
        dsMap.remove("password");
        dsMap.remove("druid.validationQuery");
        PropertySetter.setValue(druidDs, dsMap);

        // Opens the pool and its initial connections, so a connection failure surfaces here as
        // SQLException instead of on first use.
        druidDs.init();

        return druidDs;
    }
}

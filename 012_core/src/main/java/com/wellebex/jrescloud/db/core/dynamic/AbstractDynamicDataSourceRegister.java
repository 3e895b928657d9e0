/*
 * Reads every data source configured under hs.datasource, builds a pool for each through the
 * subclass's buildDataSource, and registers one primary bean named dataSource of type
 * DynamicDataSource that holds them all. Spring calls setEnvironment before
 * registerBeanDefinitions, so the first fills defaultDataSource and customDataSources and the
 * second reads them. The static dsIds map is filled from each source's bizkeys list, maps a
 * business key to a data source prefix, and is handed out live through getDsIds.
 * getDruidDataSource is a shared helper that turns one source's map plus the global hs.druid
 * properties into an initialised Druid pool.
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
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

/**
 * 描述 : 注册动态数据源
 */
public abstract class AbstractDynamicDataSourceRegister implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    protected static final Log logger = LogFactory.getLog(AbstractDynamicDataSourceRegister.class);

    protected static final String DATASOURCE_TYPE_JNDI_WEBLOGIC = "weblogic-jndi";

    protected static final String DATASOURCE_TYPE_JNDI_TOMCAT = "tomcat-jndi";

    /**
     * 数据库代理池
     */
    protected static final String DATASOURCE_TYPE_DBP = "dbp";

    /**
     * ZDal
     */
    protected static final String DATASOURCE_TYPE_ZDAL = "zdal";

    /**
     * 默认数据源
     */
    protected DataSource defaultDataSource;

    /**
     * 其它数据源
     */
    protected Map<String, DataSource> customDataSources = new HashMap<>();

    /**
     * 业务ID与数据源ID映射
     * key : 业务关键字 如 testservice.order
     * value : 数据源关键字 如 order
     */
    protected static Map<String, String> dsIds = new HashMap<>();

    /**
     * 动态数据源的默认名称
     */
    public static final String UNIQUE_RESOURCE_NAME_DEFAULT = "default";

    /**
     * 点字符
     */
    public static final Pattern KEY_SPLIT_PATTERN = Pattern.compile("\\s*[.]+\\s*");

    /**
     * Splits a bizkeys list on one or more commas and the whitespace around them, so "a.x ,
     * b.y,,c" gives the three keys a.x, b.y and c.
     */
    public static final Pattern BIZKEY_SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");

    /**
     * Called once per loaded prefix from setEnvironment; the returned pool becomes the default
     * source when the prefix is default, otherwise a custom one stored under the prefix.
     */
    public abstract DataSource buildDataSource(String dsPrefix, Map<String, Object> dsMap, Environment env);

    /**
     * Returns null for a business key that no loaded source listed in its bizkeys.
     */
    public static String getDsId(String key) {
        return dsIds.get(key);
    }

    /**
     * Returns the static field itself, not a copy, so callers such as DataSourceBuilder.build
     * write straight into the map getDsId reads.
     */
    public static Map<String, String> getDsIds() {
        return dsIds;
    }

    /**
     * 加载多数据源配置
     */
    @Override
    public void setEnvironment(Environment environment) {
        // BindResult.get() throws NoSuchElementException when nothing is bound under
        // hs.datasource, so at least one source has to be configured.
        Map<String, Object> map = Binder.get(environment).bind("hs.datasource", Bindable.mapOf(String.class, Object.class))
                .get();
        // The contains check keeps each prefix in the list once, even when several keys share it.
        List<String> dsPrefixes = new ArrayList<>();
        if (null != map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                if (!StringUtils.isEmpty(key)) {
                    // Only the part before the first dot names a source: a key "order . url"
                    // splits into order and url, and order becomes the prefix.
                    String name = KEY_SPLIT_PATTERN.split(key)[0];
                    if (!dsPrefixes.contains(name)) {
                        dsPrefixes.add(name);
                    }
                }
            }
        }

        // Bound again per prefix with String values, so nested properties come back under dotted
        // keys such as druid.validationQuery; the HashMap copy gives buildDataSource a mutable
        // Object-valued map.
        for (String dsPrefix : dsPrefixes) {
            Map<String, Object> dsMap = new HashMap<String, Object>(
                Binder.get(environment)
                    .bind("hs.datasource." + dsPrefix, Bindable.mapOf(String.class, String.class))
                    .get());
            // 自动加载
            String loading = (String) dsMap.get("loading");
            // Only the exact string false skips a source; a missing value or any other text loads
            // it, and a skipped source gets neither a pool nor any bizkeys mapping.
            if ("false".equals(loading)) {
                continue;
            }

            DataSource ds = buildDataSource(dsPrefix, dsMap, environment);
            // A prefix named default becomes the fallback source and is never stored in
            // customDataSources, so it cannot clash with the default entry added in
            // registerBeanDefinitions.
            if (UNIQUE_RESOURCE_NAME_DEFAULT.equals(dsPrefix)) {
                this.defaultDataSource = ds;
            } else {
                customDataSources.put(dsPrefix, ds);
            }

            String bizkeys = (String) dsMap.get("bizkeys");
            if (!StringUtils.isEmpty(bizkeys)) {
                // Each business key maps to this prefix; a key listed by two sources ends up
                // pointing at whichever prefix was processed last, because put replaces the
                // earlier value.
                String[] keyArray = BIZKEY_SPLIT_PATTERN.split(bizkeys);
                for (String key : keyArray) {
                    dsIds.put(key, dsPrefix);
                }
            }

        }
    }

    /**
     * Fills a caller-supplied DruidDataSource from the source's own map and the global hs.druid
     * properties, then initialises it. url, username and password are required per source and
     * raise BaseDBException with codes 2004, 2005 and 2006 when empty. Every pool size, timeout
     * and test flag comes from hs.druid.* and so is shared by all sources.
     */
    protected DruidDataSource getDruidDataSource(String dsPrefix, Map<String, Object> dsMap, Environment env,
                                                 DruidDataSource druidDs, String type) throws SQLException {
        // The camel-case key wins; the kebab-case key is read only when driverClassName is absent.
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
        // The validation query is resolved in order: the source's druid.validationQuery, then the
        // global druid.validationQuery property, then select 1 from dual; an empty string counts
        // as unset at each step.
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

        // Global filter names are passed to Druid's setFilters, which declares SQLException.
        String filters = env.getProperty("hs.druid.filters", String.class);
        if (!StringUtils.isEmpty(filters)) {
            druidDs.setFilters(filters);
        }

        List<Filter> proxyFilters = new ArrayList<Filter>();
        String log4j2FilterEnable =
            env.getProperty("hs.druid.log4j2Filter.statementExecutableSqlLogEnable", "false");
        // The SQL-logging filter is added only when the property is exactly true, so True or TRUE
        // leave it off; once it is on, its four sub-flags default to true.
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
        // Slow-SQL logging adds a StatFilter whose threshold defaults to 3000 ms, with SQL merging
        // off unless hs.druid.stat.mergeSql is true.
        boolean logSlowSql = env.getProperty("hs.druid.stat.logSlowSql", Boolean.class, false);
        if (logSlowSql) {
            StatFilter statFilter = new StatFilter();
            statFilter.setLogSlowSql(true);
            statFilter.setSlowSqlMillis(env.getProperty("hs.druid.stat.slowSqlMillis", Long.class, 3000L));
            statFilter.setMergeSql(env.getProperty("hs.druid.stat.mergeSql", Boolean.class, false));
            proxyFilters.add(statFilter);
        }

        // Proxy filters are set only when at least one was built, leaving Druid's list untouched
        // otherwise.
        if (!proxyFilters.isEmpty()) {
            druidDs.setProxyFilters(proxyFilters);
        }

        // Defaults when unset: one connection at start and one kept idle, at most 20 active,
        // borrowers wait up to 60000 ms, and an eviction run every 60000 ms for connections idle
        // 300000 ms.
        druidDs.setInitialSize(env.getProperty("hs.druid.initialSize", Integer.class, 1));

        druidDs.setMinIdle(env.getProperty("hs.druid.minIdle", Integer.class, 1));
        druidDs.setMaxActive(env.getProperty("hs.druid.maxActive", Integer.class, 20));

        druidDs.setMaxWait(env.getProperty("hs.druid.maxWait", Long.class, 60000L));
        druidDs.setTimeBetweenEvictionRunsMillis(
            env.getProperty("hs.druid.timeBetweenEvictionRunsMillis", Long.class, 60000L));
        druidDs.setMinEvictableIdleTimeMillis(
            env.getProperty("hs.druid.minEvictableIdleTimeMillis", Long.class, 300000L));

        // By default connections are checked while idle but not on borrow or return, each check
        // running the validation query set above.
        druidDs.setTestWhileIdle(env.getProperty("hs.druid.testWhileIdle", Boolean.class, true));
        druidDs.setTestOnBorrow(env.getProperty("hs.druid.testOnBorrow", Boolean.class, false));
        druidDs.setTestOnReturn(env.getProperty("hs.druid.testOnReturn", Boolean.class, false));

        druidDs.setPoolPreparedStatements(
            env.getProperty("hs.druid.poolPreparedStatements", Boolean.class, true));
        druidDs.setMaxPoolPreparedStatementPerConnectionSize(
            env.getProperty("hs.druid.maxPoolPreparedStatementPerConnectionSize", Integer.class, 20));

        druidDs.setRemoveAbandoned(env.getProperty("hs.druid.removeAbandoned", Boolean.class, false));
        // The abandon timeout (180 seconds by default) and abandon logging are read only when
        // removal is switched on.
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
        // Works on a copy so the caller's map is left unchanged; url, username, password, the
        // kebab-case driver key and druid.validationQuery are removed before the remaining entries
        // go to PropertySetter.setValue.
        dsMap = new HashMap<>(dsMap);
        dsMap.remove("driver-class-name");
        dsMap.remove("url");
        dsMap.remove("username");
        dsMap.remove("password");
        dsMap.remove("druid.validationQuery");
        PropertySetter.setValue(druidDs, dsMap);

        // init opens the pool with its initial connections and throws SQLException when that
        // fails, so a bad source fails while it is being built rather than on first use.
        druidDs.init();

        return druidDs;
    }

    /**
     * 使用java类声明BEAN方式生成。
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata,
                                        BeanDefinitionRegistry registry) {

        // Keys are data source prefixes; default is put first and the custom pools are added after
        // it.
        Map<Object, Object> targetDataSources = new HashMap<Object, Object>();
        // 将默认数据源与其它数据源放入MAP
        targetDataSources.put(UNIQUE_RESOURCE_NAME_DEFAULT, defaultDataSource);

        // Every id, default included, is recorded in DynamicDataSourceContextHolder.dataSourceIds,
        // even when no default source was loaded and defaultDataSource is still null.
        DynamicDataSourceContextHolder.dataSourceIds.add(UNIQUE_RESOURCE_NAME_DEFAULT);
        targetDataSources.putAll(customDataSources);
        for (String key : customDataSources.keySet()) {
            DynamicDataSourceContextHolder.dataSourceIds.add(key);
        }

        // 创建DynamicDataSource
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        // Registered as primary under the name dataSource, so injecting a plain DataSource
        // resolves to this bean; synthetic marks it as created by the framework.
        beanDefinition.setBeanClass(DynamicDataSource.class);
        beanDefinition.setSynthetic(true);
        beanDefinition.setPrimary(true);
        // The same map feeds both targetDataSources and dataSourcesMap; defaultTargetDataSource is
        // the pool loaded under default, or null if none was.
        MutablePropertyValues mpv = beanDefinition.getPropertyValues();
        // 设置默认数据源
        mpv.addPropertyValue("defaultTargetDataSource", defaultDataSource);
        // 添加其它数据源
        mpv.addPropertyValue("targetDataSources", targetDataSources);
        // 注入数据源
        mpv.addPropertyValue("dataSourcesMap", targetDataSources);

        // 注册 - BeanDefinitionRegistry
        registry.registerBeanDefinition("dataSource", beanDefinition);
    }

}

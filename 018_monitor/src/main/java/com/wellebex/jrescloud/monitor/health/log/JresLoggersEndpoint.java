/*
 * Actuator endpoint "jreslogger" that lets callers query, change, add, delete and reset logger
 * levels at runtime through request parameters. invoke initializes its Spring and logging objects
 * on demand, decodes the request with JresLoggerUtils and LoggerOperationEnum, and dispatches to
 * one handler whose status map it returns. Two caches are shared across calls: the level each
 * logger had before this endpoint first touched it, and the loggers whose configuration the
 * endpoint created. resetLevel replays the first cache, delete accepts only names in the second,
 * and reset clears both. Deleting works only under Log4j2.
 */
package com.wellebex.jrescloud.monitor.health.log;

import com.wellebex.jrescloud.common.util.SpringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggerConfiguration;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.logging.log4j2.Log4J2LoggingSystem;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.Assert;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

@Endpoint(id = "jreslogger")
public class JresLoggersEndpoint {

    private static final Log logger = LogFactory.getLog(JresLoggersEndpoint.class);

    /**
     * These five fields are filled by initialize; a field that is already set is kept, so each
     * lookup runs until it yields a value and not again after.
     */
    private LoggingSystem system;
    private ConfigurableEnvironment environment;
    private String logConfig;
    private LogFile logFile;
    private LoggingInitializationContext loggingInitializationContext;
    /**
     * reset does not treat a logging.config value starting with this prefix as a file location.
     */
    private static final String D_ARG = "-D";

    //日志器的原始log4j2级别配置
    private Map<String, String> cachedOriginalLoggerLevel = new HashMap<>();
    //本次会话中新增的日志器配置(logger相同则覆盖)
    private Set<String> cachedAddedLoggers = new HashSet<>();

    /**
     * Level string used when a logger has no configuration; resetLevel skips entries holding it.
     */
    private static final String NON_LEVEL = "N/A";
    /**
     * A "*" among the queried names returns every configured logger instead of the named ones.
     */
    private static final String ALL = "*";

    /**
     * Runs at the start of every invoke; it is synchronized so concurrent requests fill the fields
     * one at a time. A failure is only logged and leaves the later fields null, so the handler
     * then fails and invoke's catch reports the error.
     */
    protected synchronized void initialize() {
        try {
            //获取spring上下文、ConfigurableEnvironment对象
            environment = null == environment ? SpringUtils.getBean(ConfigurableEnvironment.class) : environment;
            //获取日志系统接口
            system = null == system ? LoggingSystem.get(JresLoggersEndpoint.class.getClassLoader()) : system;
            //日志文件格式化
            logFile = null == logFile ? LogFile.get(environment) : logFile;
            //日志上下文
            loggingInitializationContext = null == loggingInitializationContext ? new LoggingInitializationContext(environment) : loggingInitializationContext;
            //获取spring启动时设置的日志配置文件
            logConfig = StringUtils.isEmpty(logConfig) ? environment.getProperty("logging.config") : logConfig;
        } catch (Exception e) {
            logger.warn("Exception during initialize jresloggersendpoint. " + e.getMessage());
        }
    }

    @ReadOperation
    public Map<String, Object> invoke() {
        try {
            //初始化
            initialize();

            LoggerRequest request = JresLoggerUtils.getCurrentLoggerRequest();
            // An empty type means QUERY; an unknown type throws, and the catch below turns the
            // exception message into an error map.
            LoggerOperationEnum loggerType = LoggerOperationEnum.ofType(request.getOperationType());
            switch (loggerType) {
                case QUERY:
                    return query(request);
                case CHANGE:
                    return modify(request);
                case ADD:
                    return add(request);
                case DELETE:
                    return delete(request);
                case RESET:
                    return reset();
                case RESET_LEVEL:
                    return resetLevel();
                // Every constant has a case above, so this branch is reached only by a constant
                // added later without a case.
                default:
                    return JresLoggerUtils.constructFailureReturnInfo("Not supported operation type!");
            }
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo(e.getMessage());
        }
    }


    /**
     * 重置日志配置(根据启动时指定的日志配置文件或者默认配置文件进行根据文件进行重置)
     *
     * @return
     */
    protected Map<String, Object> reset() {
        // Rebuilds the logging setup from the startup config file, or from Spring Boot's default
        // when none was set or it starts with "-D". The caches are cleared in finally, so the
        // cached originals and added markers are dropped even when reinitialization fails.
        try {
            //清理日志配置
            system.cleanUp();
            if (!StringUtils.isEmpty(logConfig) && !logConfig.startsWith(D_ARG)) {
                //设置了日志配置文件
                ResourceUtils.getURL(logConfig).openStream().close();
                system.initialize(loggingInitializationContext, logConfig, logFile);
            } else {
                //未设置日志配置文件，使用spring boot默认文件进行设置
                system.initialize(loggingInitializationContext, null, logFile);
            }
            return JresLoggerUtils.constructSuccessReturnInfo();
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during roll back logger config. " + e.getMessage());
        } finally {
            cachedOriginalLoggerLevel.clear();
            cachedAddedLoggers.clear();
        }
    }

    /**
     * Sets every cached logger back to its cached original level, skipping empty and N/A values.
     * The caches are kept, so loggers created here stay configured and marked as added. A cached
     * value that is not a LogLevel name makes valueOf throw, which ends the loop and yields an
     * error map.
     */
    protected Map<String, Object> resetLevel() {
        try {
            cachedOriginalLoggerLevel.entrySet().stream()
                    .filter(it -> !StringUtils.isEmpty(it.getKey())
                            && !StringUtils.isEmpty(it.getValue())
                            && !NON_LEVEL.equalsIgnoreCase(it.getValue()))
                    .forEach(it -> {
                        LogLevel originLogLevel = LogLevel.valueOf(it.getValue().toUpperCase().trim());
                        system.setLogLevel(it.getKey(), originLogLevel);
                    });
            return JresLoggerUtils.constructSuccessReturnInfo();
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during roll back logger level config. " + e.getMessage());
        }
    }

    /**
     * 修改指定日志器的日志级别
     *
     * @param request 重新设置的日志器、日志级别
     * @return
     */
    @SuppressWarnings(value = "all")
    protected Map<String, Object> modify(LoggerRequest request) {
        // Every comma-separated name gets the same level, in order, and a failure leaves the
        // earlier names changed. For example, loggers=a,,b sets a and then fails on the empty
        // middle name. A name made only of blanks passes the check and becomes ROOT.
        try {
            Assert.hasLength(request.getLoggers(), "Logger Name can't be empty");
            Assert.hasLength(request.getLevel(), "Logger Level can't be empty");
            List<String> toChangeLoggers = Arrays.asList(request.getLoggers().split(","));

            for (String logger : toChangeLoggers) {
                Assert.hasLength(logger, "Logger Name can't be empty");
                logger = getLoggerName(logger);

                //缓存当前日志器的原始日志级别
                String originLevel = getConfiguredOrEffectiveLevel(logger);
                // putIfAbsent keeps the level from before the first change, so repeated changes
                // never overwrite the original.
                cachedOriginalLoggerLevel.putIfAbsent(logger, originLevel);

                // Parsed case-insensitively after trimming, so " debug " gives DEBUG. A word that
                // is not a level throws after the original has already been cached.
                LogLevel toChangeLogLevel = LogLevel.valueOf(request.getLevel().toUpperCase().trim());
                //新增日志器后，有自身级别配置的日志器个数会比设置日志前的大(getLoggerConfigurations also lists
                //loggers without a configuration of their own, e.g. the one just looked up above)
                Integer originSize = countConfiguredLoggers();
                //log4j2设置日志级别，如果当前日志器不存在，则会基于当前日志器的父日志器配置创建，并放入到loggerConfigs中去
                system.setLogLevel(logger, toChangeLogLevel);
                //如果系统的日志器个数大于旧的，则说明新增了一个日志器配置
                if (countConfiguredLoggers() > originSize) {
                    //日志器新增配置时，新增配置名为传入日志器名
                    cachedAddedLoggers.add(logger);
                }
            }
            return JresLoggerUtils.constructSuccessReturnInfo();
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during changing logger config. " + e.getMessage());
        }
    }

    /**
     * 静态添加日志器配置
     *
     * @param request
     * @return
     */
    protected Map<String, Object> add(LoggerRequest request) {
        // Applies each name=level pair from addLoggers. A name must not already have its own
        // configured level; its inherited level is cached as the original and it is marked as
        // added. The map's order is not fixed, so when one pair fails it is not fixed which others
        // were applied.
        try {
            request.getToAddLoggerConfigs().entrySet().forEach(it -> {
                String logger = getLoggerName(it.getKey());

                //要添加的日志器不能在现有的日志器配置中，必须是新加的
                getAllLoggersConfiguration().stream().forEach(entity -> {
                    // Only loggers with their own configured level are listed, so a logger that
                    // merely inherits its level can still be added. The name comparison ignores
                    // case.
                    if (entity.getLogger().equalsIgnoreCase(logger)) {
                        throw new IllegalArgumentException("Can not add existed Loggers");
                    }
                });
                // The name has no configuration of its own, so this is the level it inherits;
                // caching it lets resetLevel put it back.
                String originLevel = getConfiguredOrEffectiveLevel(logger);
                //缓存当前待新增日志器的原始日志级别
                cachedOriginalLoggerLevel.putIfAbsent(logger, originLevel);
                LogLevel toChangeLogLevel = LogLevel.valueOf(it.getValue().toUpperCase().trim());
                //设置日志级别
                system.setLogLevel(logger, toChangeLogLevel);
                //新增日志器配置
                cachedAddedLoggers.add(logger);
            });
            return JresLoggerUtils.constructSuccessReturnInfo();
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during adding logger config. " + e.getMessage());
        }
    }

    /**
     * Removes loggers created by this endpoint from the live Log4j2 configuration. Names are
     * handled in order, so a rejected name leaves the earlier ones removed. Names not in
     * cachedAddedLoggers are refused before the logging system is checked.
     */
    protected Map<String, Object> delete(LoggerRequest request) {
        try {
            Assert.hasLength(request.getLoggers(), "Logger Name can't be null");
            String[] loggerNames = request.getLoggers().split(",");

            for (String loggerName : loggerNames) {
                Assert.hasLength(loggerName, "Logger Name can't be null");
                loggerName = getLoggerName(loggerName);
                if (!cachedAddedLoggers.contains(loggerName)) {
                    throw new IllegalArgumentException("Can only delete added loggers");
                }
                //删除日志器对象
                if (system instanceof Log4J2LoggingSystem) {
                    ((LoggerContext) LogManager.getContext(false)).getConfiguration().removeLogger(loggerName);
                    ((LoggerContext) LogManager.getContext(false)).updateLoggers();
                    //从缓存移除
                    cachedOriginalLoggerLevel.remove(loggerName);
                    // After removal the logger follows its nearest configured ancestor. With its
                    // cache entries gone, a later query reports the original level as equal to the
                    // current one.
                    cachedAddedLoggers.remove(loggerName);
                } else {
                    throw new IllegalArgumentException("Current logging system doesn't support delete action");
                }
            }
            return JresLoggerUtils.constructSuccessReturnInfo();
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during deleting logger config. " + e.getMessage());
        }
    }

    /**
     * Counts only entries with their own configured level; modify compares this count before and
     * after setLogLevel.
     */
    private int countConfiguredLoggers() {
        return (int) system.getLoggerConfigurations().stream().filter(c -> c.getConfiguredLevel() != null).count();
    }

    /**
     * Trims the name, and maps null, empty or any casing of root to ROOT, so " Root " gives ROOT
     * and " com.a " gives com.a. Both caches are keyed by names passed through here, so lookups
     * match.
     */
    protected String getLoggerName(String loggerName) {
        //如果日志器为空(默认root)或者为ROOT(大小写不敏感)，调用ROOT日志器
        return StringUtils.isEmpty(loggerName) || "ROOT".equalsIgnoreCase(loggerName.trim()) ? "ROOT" : loggerName.trim();
    }

    /**
     * 查询日志级别
     *
     * @param request 带查询参数的请求对象
     * @return
     */
    protected Map<String, Object> query(LoggerRequest request) {
        // Without a loggers parameter getLoggers is null, and split throws into the catch, which
        // returns an error map.
        try {
            List<String> toValidateLoggers = Arrays.asList(request.getLoggers().split(","));
            //查询所有日志
            if (toValidateLoggers.contains(ALL)) {
                return JresLoggerUtils.constructSuccessReturnInfo(getAllLoggersConfiguration());
            }
            //查询单个日志信息
            List<LogLevelEntity> foundLoggers = new LinkedList<>();
            // Names are looked up one by one, so duplicates give duplicate entries and unknown
            // names still get a level.
            toValidateLoggers.forEach(it -> {
                foundLoggers.add(getSingleLoggerConfiguration(it));
            });
            return JresLoggerUtils.constructSuccessReturnInfo(foundLoggers);
        } catch (Exception e) {
            return JresLoggerUtils.constructFailureReturnInfo("Exception during query logger config. " + e.getMessage());
        }
    }

    /**
     * Lists only configurations that have their own level, each with its current level, its
     * original level and its added flag.
     */
    protected List<LogLevelEntity> getAllLoggersConfiguration() {
        List<LogLevelEntity> foundLoggers = new LinkedList<>();
        List<LoggerConfiguration> configurations = system.getLoggerConfigurations();
        for (LoggerConfiguration configuration : configurations) {
            if (null != configuration && null != configuration.getConfiguredLevel()) {
                String loggerName = getLoggerName(configuration.getName());
                /**
                 * 如果Added=true,说明是新增的配置（或者刷新时直接使用日志系统返回的子日志器配置），
                 * 并且新增日志器的配置名为当前设置的日志器，新增日志器配置的原始日志设置为父亲日志器的日志级别
                 * 如果Added=false, 说明是原始的日志器配置。
                 */
                foundLoggers.add(new LogLevelEntity(loggerName,
                        getConfiguredOrEffectiveLevel(configuration),
                        getOriginalLevel(loggerName),
                        cachedAddedLoggers.contains(loggerName)));
            }
        }
        return foundLoggers;
    }

    protected LogLevelEntity getSingleLoggerConfiguration(String loggerName) {
        Assert.notNull(loggerName, "Logger Name can't be null");
        String newLoggerName = getLoggerName(loggerName);
        return new LogLevelEntity(newLoggerName,
                getConfiguredOrEffectiveLevel(newLoggerName),
                getOriginalLevel(newLoggerName),
                cachedAddedLoggers.contains(newLoggerName));
    }

    /**
     * 获取日志器的有效日志等级(如果配置文件或者前面配置的有的话，则返回配置文件指定的否则查询父日志器等级)
     *
     * @param configuration 日志器配置信息
     * @return
     */
    protected String getConfiguredOrEffectiveLevel(LoggerConfiguration configuration) {
        if (null == configuration) {
            return NON_LEVEL;
        }
        // A configured level wins; otherwise the inherited effective level is used, e.g. INFO for
        // an unconfigured child of an INFO root.
        return null != configuration.getConfiguredLevel() ? configuration.getConfiguredLevel().name() : configuration.getEffectiveLevel().name();
    }

    protected String getConfiguredOrEffectiveLevel(String loggerName) {
        LoggerConfiguration configuration = system.getLoggerConfiguration(loggerName);
        if (null == configuration && system instanceof Log4J2LoggingSystem) {
            //返回该日志器的父级日志器级别(如果该日志器非自配置，则会在获取日志器时创建一个)
            return ((LoggerContext) (LogManager.getContext(false))).getLogger(loggerName).getLevel().name();
        }
        // Reached when a configuration exists or the system is not Log4j2; a null configuration
        // gives N/A.
        return getConfiguredOrEffectiveLevel(configuration);
    }

    /**
     * 获取日志器变更前的日志级别
     *
     * @param logger 日志器
     * @return
     */
    protected String getOriginalLevel(String logger) {
        // A name with no cached entry was never changed here, so its current level is reported as
        // its original.
        return cachedOriginalLoggerLevel.containsKey(logger) ? cachedOriginalLoggerLevel.get(logger) : getConfiguredOrEffectiveLevel(logger);
    }

}

/*
 * Assembles the registry URL that describes an HTTP provider. The two-argument build fills fixed
 * defaults, then host and port, then application fields from the configs. The four-argument build
 * starts from that result, lets class annotations override application, group and version, and
 * records one handler method's mapping. append then adds more mappings to the same URL, extending
 * each comma-separated list by one entry so that positions stay aligned. The servlet context path
 * is read once and cached in a static field for all later mappings.
 */
package com.wellebex.jrescloud.registry.util;

import com.wellebex.jrescloud.common.annotation.CloudRequestMapping;
import com.wellebex.jrescloud.common.annotation.CloudRestController;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class URLBuilder {
    private static final Logger logger = LoggerFactory.getLogger(URLBuilder.class);

    /**
     * Normalized servlet context path, computed for the first mapping and never recomputed, so
     * later changes to the context path are not seen.
     */
    private static String CONTEXT_PATH;

    private static final String LEFT_SLASH = "/";

    /**
     * 构造基本 url
     *
     * @param registerConfig
     * @param appConfig
     * @return
     */
    public static URL build(RegisterConfig registerConfig, AppConfig appConfig) {
        // Constants go first because they also seed apidescs, apiurls and partitions with empty
        // strings, which append later concatenates onto.
        URL url = new URL();
        buildConstants(url);
        buildHostAndPort(url, registerConfig, appConfig);
        buildApplicationInfo(url, registerConfig, appConfig);
        return url;
    }

    private static void buildConstants(URL url) {
        //默认ACCEPTS 请求数量
        String accepts = "1000";
        //默认ALIVE
        String alive = "60000";
        //默认ANYHOST
        String anyhost = "true";
        //默认CORETHREADS 请求线程数量
        String corethreads = "300";
        //默认GENERIC
        String generic = "false";
        //默认REVISION
        String revision = "1.0";
        //默认SIDE
        String side = "provider";
        //默认THREADS
        String threads = "500";
        url.setAccepts(accepts);
        url.setAlive(alive);
        url.setAnyhost(anyhost);
        url.setCorethreads(corethreads);
        url.setGeneric(generic);
        url.setRevision(revision);
        url.setSide(side);
        url.setThreads(threads);
        // 初始化默认值为""
        url.setApidescs("");
        url.setApiurls("");
        url.setPartitions("");
    }

    private static void buildHostAndPort(URL url, RegisterConfig registerConfig, AppConfig appConfig) {
        String address = appConfig.getServerAddress();
        String appport = appConfig.getServerPort();
        String port = appConfig.getAppServerPort();
        // server.port wins when it is set to anything but 8080, then app.server.port under the
        // same rule, and otherwise both become 8080. Example: server.port 8080 with
        // app.server.port 9090 gives 9090, and both empty gives 8080.
        if (StringUtils.isNotEmpty(appport) && !"8080".equals(appport)) {
            port = appport;
        } else if (StringUtils.isNotEmpty(port) && !"8080".equals(port)) {
            appport = port;
        } else {
            // 此处默认为 8080
            appport = "8080";
            port = "8080";
        }
        // Port 0 means the web server picked the port, so registerConfig.getPort() replaces it
        // when that value is non-negative; otherwise 0 is registered. Example: server.port 0 and a
        // registry port of 43210 give 43210.
        if ("0".equals(appport) || "0".equals(port)) {
            int actualPort = registerConfig.getPort(); // HS_REGISTRY_PORT
            if (actualPort >= 0) {
                appport = port = String.valueOf(actualPort);
            }
        }
        url.setHost(address);
        // Only appport is registered. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        url.setPort(Integer.valueOf(appport));
    }

    private static void buildApplicationInfo(URL url, RegisterConfig registerConfig, AppConfig appConfig) {
        // 应用信息
        String application = appConfig.getApplication();
        String appalias = appConfig.getAlias();
        String group = appConfig.getGroup();
        String version = appConfig.getVersion();
        String charset = appConfig.getProtocolCharset();
        String pid = String.valueOf(com.wellebex.jrescloud.common.util.ConfigUtils.getPid());
        String timestamp = String.valueOf(System.currentTimeMillis());
        String apppartition = appConfig.getPartition();
        String extraName = appConfig.getExtraName();
        String urlLowercase = appConfig.getUrlLowercase();
        String keepalive = appConfig.getKeepalive();
        // 默认优先使用 extra.name
        url.setApplication(StringUtils.isNotEmpty(extraName) ? extraName : application);
        url.setAppalias(appalias);
        url.setGroup(group);
        url.setVersion(version);
        url.setCharset(charset);
        url.setPid(pid);
        url.setTimestamp(timestamp);
        // Keepalive and partition are set only when they are non-empty; otherwise the URL keeps
        // its own values.
        if (StringUtils.isNotEmpty(keepalive)) {
            url.setKeepalive(keepalive);
        }
        if (StringUtils.isNotEmpty(apppartition)) {
            url.setApppartition(apppartition);
        }
        // urllowercase is passed on only when it reads true or false in any letter case; any other
        // value is dropped.
        if (isBoolean(urlLowercase)) {
            url.setUrllowercase(urlLowercase);
        }
    }

    /**
     * 构造basic url
     *
     * @param registerConfig
     * @param appConfig
     * @return
     */
    public static URL build(RegisterConfig registerConfig, AppConfig appConfig, RequestMappingInfo requestMappingInfo, HandlerMethod handlerMethod) {
        URL url = build(registerConfig, appConfig);
        // The annotations are applied after the base build, so they override config values for
        // this controller only.
        resetGroupVersionAndApplication(url, handlerMethod);
        // 请求信息
        //此处用类名作为 path 和 interface
        String protocol = "http";
        String interfaceName = handlerMethod.getBeanType().getName();
        // Only the first pattern of the mapping is registered.
        String requestMapping = requestMappingInfo.getPatternValues().toArray()[0].toString();
        String name = requestMappingInfo.getName();
        String methodName = handlerMethod.getMethod().getName();
        // Example: context path /app and mapping /users give apis /app/users and apiurls
        // app/users.
        requestMapping = getRequestMappingWithContextPath(requestMapping);

        url.setProtocol(protocol);
        url.setPath(interfaceName);
        url.setInterface(interfaceName);
        url.setApis(requestMapping);
        url.setMethods(methodName);
        url.setApidescs(StringUtils.isNotEmpty(name) ? name : "");
        // Only one leading slash is removed for apiurls; apis keeps it.
        url.setApiurls(requestMapping.startsWith(LEFT_SLASH) ? requestMapping.substring(1) : requestMapping);
        return url;
    }

    /**
     * 根据类上的注解覆盖 application、group、version
     */
    private static void resetGroupVersionAndApplication(URL url, HandlerMethod handlerMethod) {
        // Any failure while reading the annotations is logged, and the config values stay in
        // place.
        try {
            CloudRestController cloudControllerAnnotation = handlerMethod.getBeanType()
                    .getDeclaredAnnotation(CloudRestController.class);
            CloudRequestMapping classRequestMappingAnnotation = handlerMethod.getBeanType()
                    .getDeclaredAnnotation(CloudRequestMapping.class);
            String application = getApplication(cloudControllerAnnotation, classRequestMappingAnnotation);
            if (null != application) {
                url.setApplication(application);
            }
            String group = getGroup(cloudControllerAnnotation, classRequestMappingAnnotation);
            if (null != group) {
                url.setGroup(group);
            }
            String version = getVersion(cloudControllerAnnotation, classRequestMappingAnnotation);
            if (null != version) {
                url.setVersion(version);
            }
        } catch (Exception e) {
            logger.warn("解析http方法注解gsv属性失败", e);
        }

    }

    /**
     * CloudRestController takes precedence over a class-level CloudRequestMapping. Empty strings
     * count as unset, and null tells the caller to keep the current value. getGroup and getVersion
     * follow the same order.
     */
    private static String getApplication(CloudRestController controllerAnnotation, CloudRequestMapping classRequestMappingAnnotation) {
        if (null != controllerAnnotation && StringUtils.isNotEmpty(controllerAnnotation.application())) {
            return controllerAnnotation.application();
        }
        if (null != classRequestMappingAnnotation && StringUtils.isNotEmpty(classRequestMappingAnnotation.application())) {
            return classRequestMappingAnnotation.application();
        }
        return null;
    }

    private static String getGroup(CloudRestController controllerAnnotation, CloudRequestMapping classRequestMappingAnnotation) {
        if (null != controllerAnnotation && StringUtils.isNotEmpty(controllerAnnotation.group())) {
            return controllerAnnotation.group();
        }
        if (null != classRequestMappingAnnotation && StringUtils.isNotEmpty(classRequestMappingAnnotation.group())) {
            return classRequestMappingAnnotation.group();
        }
        return null;
    }

    private static String getVersion(CloudRestController controllerAnnotation, CloudRequestMapping classRequestMappingAnnotation) {
        if (null != controllerAnnotation && StringUtils.isNotEmpty(controllerAnnotation.version())) {
            return controllerAnnotation.version();
        }
        if (null != classRequestMappingAnnotation && StringUtils.isNotEmpty(classRequestMappingAnnotation.version())) {
            return classRequestMappingAnnotation.version();
        }
        return null;
    }

    /**
     * Normalizes once: "/" becomes "", "/app/" becomes "/app", and "/app" or "" stay as they are.
     * Joined with a mapping that starts with a slash, the result then has a single slash at the
     * join.
     */
    private static String getRequestMappingWithContextPath(String requestMapping) {
        if (null == CONTEXT_PATH) {
            String contextPath = com.wellebex.jrescloud.common.util.ConfigUtils.getServletContextPath();
            if (contextPath.length() == 1 && contextPath.endsWith(LEFT_SLASH)) {
                contextPath = "";
            } else if (contextPath.endsWith(LEFT_SLASH)) {
                contextPath = contextPath.substring(0, contextPath.length() - 1);
            }
            CONTEXT_PATH = contextPath;
        }
        return CONTEXT_PATH + requestMapping;
    }

    /**
     * Expects a URL made by the four-argument build, whose apis and methods are already non-null.
     * Path, interface, application, group and version stay as that build set them, and the class
     * annotations are not read again.
     */
    public static void append(URL url, RequestMappingInfo requestMappingInfo, HandlerMethod handlerMethod) {
        String requestMapping = requestMappingInfo.getPatternValues().toArray()[0].toString();
        String name = requestMappingInfo.getName();
        String methodName = handlerMethod.getMethod().getName();
        requestMapping = getRequestMappingWithContextPath(requestMapping);

        // Example: apis /app/a plus mapping /b gives /app/a,/app/b. An unnamed method adds an
        // empty description, which keeps apidescs aligned with apis.
        url.setApis(url.getApis() + "," + requestMapping);
        url.setMethods(url.getMethods() + "," + methodName);
        url.setApidescs(url.getApidescs() + "," + (StringUtils.isNotEmpty(name) ? name : ""));
        url.setApiurls(url.getApiurls() + "," + (requestMapping.startsWith(LEFT_SLASH) ? requestMapping.substring(1) : requestMapping));
        // 每个接口追加一个空分区
        url.setPartitions(url.getPartitions() + ",");
    }

    /**
     * Accepts only "true" or "false" in any letter case; null returns false.
     */
    private static boolean isBoolean(String param) {
        return Boolean.TRUE.toString().equalsIgnoreCase(param) || Boolean.FALSE.toString().equalsIgnoreCase(param);
    }
}

/*
 * Static helpers for the Dubbo-based RPC layer: they work out a call's function id, description
 * and timeout, filter nested maps of registry URLs, push events to connected clients over Netty
 * channels, and classify requests and pending calls. A function id comes from the
 * "invoke.functionId" attachment, a generic call's first argument, a ServiceDefinition found
 * through getMethod, or "interface.method", and it feeds the per-function timeout lookup. Two
 * configuration tables, function id to timeout and interface to service, are parsed from
 * ConfigUtils on first use. They are then kept in volatile static fields and matched in configured
 * order through one shared AntPathMatcher. A concurrent map keeps group/version mismatch messages
 * per consumer reference key; setInterfaceMismatchingGroupAndVersion writes it and
 * getInterfaceMismatchingGroupAndVersionMsg reads it. The URL filters use up the filter map they
 * are given, removing the category and service keys before matching the rest.
 */
package com.wellebex.jrescloud.rpc.def.util;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.remoting.transport.netty4.NettyChannel;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.util.AntPathMatcher;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.constant.CharsetEnum;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;
import com.wellebex.jrescloud.rpc.t2.base.ServiceDefinition;
import com.wellebex.jrescloud.rpc.t2.util.ServiceDefinitionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcUtils {
    private static final Logger logger = LoggerFactory.getLogger(RpcUtils.class);

    /** service过滤参数 Key */
    public static final String SERVICE_FILTER_KEY = ".service";
    /** address过滤参数 Key */
    public static final String ADDRESS_FILTER_KEY = ".address";
    /** id过滤参数 Key */
    public static final String ID_FILTER_KEY = ".id";
    /** 函数超时配置项的缓存 */
    private static volatile Map<String, Integer> functionIdTimeoutMap;
    /**
     * consumer的interface和provider的service对应缓存
     * key：interface，value：service
     */
    private static volatile Map<String, String> interfaceToServiceMap;
    /** Ant风格的匹配类 */
    private static AntPathMatcher pathMatcher = new AntPathMatcher();
    /** 逗号或分号分隔模式 */
    private static final Pattern PARAMS_SEPARATOR = Pattern.compile("\\s*[,;]+\\s*");
    /**
     * group和version不匹配的错误信息，按引用键保存，内层map按提供者应用名区分保存
     */
    private static Map<String, Map<String, String>> INTERFACE_TO_SERVICE_MISMATCHING_G_V_MAP = new ConcurrentHashMap<String, Map<String, String>>();
    /** 存放通过refer方式引入的配置项的 referKey */
    public static final String REF_KEY = "refkey";
    private static final Pattern DIRECT_URL_PATTERN = Pattern.compile("url_[^_]+");

    /**
     * A call is direct when the RpcContext flag is the string "true", or when the invoker URL's
     * refkey holds a "url_" segment; any exception thrown while checking gives false.
     */
    public static boolean isDirectUrl(Invoker<?> invoker) {
        try {
            // The flag is compared as the string "true"; a Boolean stored under this key does not
            // match.
            if ("true".equals(RpcContext.getContext().get("rpcProxyInvokeDirectUrlFlag"))) {
                return true;
            }

            String refKey = invoker.getUrl().getParameter(RpcUtils.REF_KEY);
            if (StringUtils.isNotEmpty(refKey)) {
                // Because the pattern needs at least one character after "url_", the value left
                // after removing "url_" is never empty, so the first find returns true. "a_url__b"
                // has no match (an underscore follows at once) and gives false.
                Matcher matcher = DIRECT_URL_PATTERN.matcher(refKey);
                while (matcher.find()) {
                    String value = matcher.group(0);
                    value = value.replaceAll("url_", "");
                    if (StringUtils.isNotEmpty(value)) {
                        return true;
                    } else {
                        continue;
                    }
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            //nothing to do
        }
        return false;
    }

    /**
     * Order of sources: the "invoke.functionId" attachment, then the first argument of a generic
     * "$invoke" call, then the ServiceDefinition functionId looked up by method and the URL's
     * "uniqueid", and finally "interface.method".
     */
    public static String getFunctionName(Invoker<?> invoker, Invocation invocation) {
        String functionId = invocation.getAttachment("invoke.functionId");
        if (!StringUtils.isEmpty(functionId)) {
            return functionId;
        }
        // 通过ServiceDefinition获取functionId
        ServiceDefinition serviceDefinition = null;
        // A generic call carries the target method name as its first argument; the cast fails if
        // that argument is not a String.
        if ("$invoke".equals(invocation.getMethodName())) {
            // 泛化调用 / 动态类型
            return (String) invocation.getArguments()[0];
        } else {
            // getMethod is evaluated twice here, once to test for null and once to pass to the
            // lookup; with no resolvable method the lookup is skipped.
            if (getMethod(invoker, invocation) != null) {
                String uniqueId = null != invoker && null != invoker.getUrl() ? invoker.getUrl().getParameter("uniqueid")
                    : null;
                serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(getMethod(invoker, invocation),
                    uniqueId);
            }
            // Without a definition or with an empty functionId, a call to getUser on
            // com.x.UserService yields "com.x.UserService.getUser".
            if (serviceDefinition != null && !StringUtils.isEmpty(serviceDefinition.getFunctionId())) {
                return serviceDefinition.getFunctionId();
            } else {
                // 接口名.方法名
                return String.format("%s.%s", invoker.getInterface().getName(), invocation.getMethodName());
            }
        }
    }

    /**
     * 获取方法中文描述
     * @param invoker
     * @param invocation
     * @return
     */
    public static String getFunctionDesc(Invoker<?> invoker, Invocation invocation) {

        // Generic "$invoke" calls, unresolvable methods, missing definitions and definitions
        // without a description all yield "" rather than null.
        ServiceDefinition serviceDefinition = null;
        if (!"$invoke".equals(invocation.getMethodName())) {
            if (null != getMethod(invoker, invocation)) {
                serviceDefinition = ServiceDefinitionUtil.getServiceDefinition(getMethod(invoker, invocation),
                    null != invoker && null != invoker.getUrl() ? invoker.getUrl().getParameter("uniqueid") : null);
            }
        }
        return null == serviceDefinition ? "" :
                null == serviceDefinition.getDesc() ? "" : serviceDefinition.getDesc();
    }

    /**
     * Uses the invoker's declared interface; for a null invoker or interface this throws
     * NullPointerException.
     */
    public static String getInterfaceName(Invoker<?> invoker) {
        return invoker.getInterface().getName();
    }

    /**
     * Same lookup order as the invoker-based overload, but the fallback name uses the caller's
     * interfaceName and the uniqueid comes from the invocation's own invoker.
     */
    public static String getFunctionName(String interfaceName, Invocation invocation) {
        String functionId = invocation.getAttachment("invoke.functionId");
        if (!StringUtils.isEmpty(functionId)) {
            return functionId;
        }
        // 通过ServiceDefinition获取functionId
        ServiceDefinition serviceDefinition = null;
        if ("$invoke".equals(invocation.getMethodName())) {
            // 泛化调用 / 动态类型
            return (String) invocation.getArguments()[0];
        } else {
            if (getMethod(invocation) != null) {
                // With no invoker on the invocation, the lookup runs with a null uniqueid.
                Invoker<?> invoker = invocation.getInvoker();
                serviceDefinition = ServiceDefinitionUtil
                    .getServiceDefinition(getMethod(invocation),
                        invoker == null ? null : invoker.getUrl().getParameter("uniqueid"));
            }
            if (serviceDefinition != null && !StringUtils.isEmpty(serviceDefinition.getFunctionId())) {
                return serviceDefinition.getFunctionId();
            } else {
                // 接口名.方法名
                return String.format("%s.%s", interfaceName, invocation.getMethodName());
            }
        }
    }

    /**
     * 返回指定category下满足filter的URL
     * 
     * @param urls
     *            URL列表
     * @param filter
     *            过滤条件
     * @return 返回指定category下满足filter的URL
     */
    public static <SM extends Map<String, Map<Long, URL>>> Map<Long, URL> filterFromCategory(Map<String, SM> urls,
                                                                                             Map<String, String> filter) {
        // The caller's filter map is changed: "category" is removed here and ".service" in
        // filterFromService, so only plain parameter and ".address" keys reach filterFromUrls. For
        // {category=providers, .service=S, side=provider} only side=provider is matched.
        String c = filter.get("category");
        if (c == null) {
            throw new IllegalArgumentException("no category");
        }
        // If the category has no entry, urls.get returns null and filterFromService returns an
        // empty map.
        filter.remove("category");
        return RpcUtils.filterFromService(urls.get(c), filter);
    }

    /**
     * 返回满足filter的URL
     * 
     * @param urls
     *            URL列表
     * @param filter
     *            过滤条件
     * @return 返回满足filter的URL
     */
    public static Map<Long, URL> filterFromService(Map<String, Map<Long, URL>> urls,
                                                               Map<String, String> filter) {
        // Returns a new map, empty when urls is null; matches from every service, or from the one
        // named by ".service", are merged into it.
        Map<Long, URL> ret = new HashMap<Long, URL>();
        if (urls == null) {
            return ret;
        }
        // Without a ".service" key every service's URL map is scanned.
        String s = filter.remove(SERVICE_FILTER_KEY);
        if (s == null) {
            for (Map.Entry<String, Map<Long, URL>> entry : urls.entrySet()) {
                RpcUtils.filterFromUrls(entry.getValue(), ret, filter);
            }
        } else {
            // A service name that is absent gives a null map, which filterFromUrls ignores, so the
            // result stays empty.
            Map<Long, URL> map = urls.get(s);
            RpcUtils.filterFromUrls(map, ret, filter);
        }
        return ret;
    }

    /**
     * RpcUtils.filterFromUrls
     * 
     * @param from
     *            来源
     * @param to
     *            目标
     * @param filter
     *            过滤条件
     */
    public static void filterFromUrls(Map<Long, URL> from, Map<Long, URL> to,
                                      Map<String, String> filter) {
        // Copies into "to" each URL of "from" that satisfies every filter entry; an empty filter
        // copies them all. Entries already in "to" under the same id are replaced.
        if (from == null || from.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, URL> entry : from.entrySet()) {
            URL url = entry.getValue();
            boolean match = true;
            // Each entry must match (logical AND); the first mismatch ends the check for this URL.
            for (Map.Entry<String, String> e : filter.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                // ".address" is compared with the URL's host:port address; every other key is
                // compared with the URL parameter of the same name.
                if (ADDRESS_FILTER_KEY.equals(key)) {
                    if (value.equals(url.getAddress())) {
                        continue;
                    }
                } else {
                    if (value.equals(url.getParameter(key))) {
                        continue;
                    }
                }
                match = false;
                break;
            }
            if (match) {
                to.put(entry.getKey(), url);
            }
        }
    }

    /**
     * Returns the id and URL from the first service map, in that map's iteration order, holding
     * the id; null when the category or the id is absent.
     */
    public static <SM extends Map<String, Map<Long, URL>>> Pair<Long, URL> filterFromCategory(Map<String, SM> urls,
                                                                                                String category,
                                                                                                Long id) {
        SM services = urls.get(category);
        if (services == null) {
            return null;
        }
        for (Map.Entry<String, Map<Long, URL>> e1 : services.entrySet()) {
            Map<Long, URL> u = e1.getValue();
            if (u.containsKey(id)) {
                return new Pair<Long, URL>(id, u.get(id));
            }
        }
        return null;
    }

    /**
     * postMockServer
     * @param url
     * @param jsonParam
     * @return
     */
    @SuppressWarnings("deprecation")
    public static String postMockServer(String url, String jsonParam) {
        // POSTs the JSON text as UTF-8 with content type application/json and returns the response
        // body; any exception is logged at debug level and "" is returned.
        DefaultHttpClient client = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        String respStr = "";
        try {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(jsonParam, CharsetEnum.UTF8.getLowerCase());
            entity.setContentEncoding(CharsetEnum.UTF8.getCharset());
            entity.setContentType("application/json");
            post.setEntity(entity);
            client = new DefaultHttpClient();
            HttpResponse httpresponse = client.execute(post);
            reader = new InputStreamReader(httpresponse.getEntity().getContent(),
                CharsetEnum.UTF8.getCharset());
            br = new BufferedReader(reader);
            String Str = null;
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators, so a multi-line body comes back joined onto one
            // line.
            while ((Str = br.readLine()) != null) {
                sb.append(Str);
            }
            respStr = sb.toString();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        } finally {
            // The finally block runs whether or not the request succeeded; each close is guarded
            // by a null check and its IOException is logged at debug level.
            if (client != null) {
                client.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
        }
        return respStr;
    }

    /**
     * 向cres推送消息
     * @param target 客户端地址与端口
     * @param event 事件
     */
    public static void send(String target, IEvent event) throws BaseRpcException {
        // 根据目标获取连接通道
        Channel channel = NettyChannel.getNettyChannel(target);
        // Error 2608 is thrown both when no channel exists for the target and when it is
        // disconnected; 2600 wraps a failed send.
        if (null == channel) {
            StringBuffer sb = new StringBuffer("{");
            Set<String> names = NettyChannel.getAllCresConnectionNames();
            if (names != null) {
                for (String name : names) {
                    sb.append("[").append(name).append("]");
                }
            }
            sb.append("}");

            throw new BaseRpcException(2608,
                    new String[] { target + "通道不存在。所有通道" + sb.toString() });
        }
        if (!channel.isConnected()) {
            throw new BaseRpcException(2608,
                    new String[] { target + "通道断开连接。" });
        }

        try {
            // The response id is taken from the event's integer attribute "11", and the event
            // itself is sent as the result with version "2.0.0".
            Response res = new Response(event.getIntegerAttributeValue("11"));
            res.setVersion("2.0.0");
            res.setResult(event);
            channel.send(res);
        } catch (RemotingException e) {
            throw new BaseRpcException(2600, e,
                    new String[] { "发送消息失败。" });
        }
    }

    /**
     * Returns null when the return code is null or 0; otherwise a BaseException carrying the
     * result's error code, unformatted message, return code as a string and error properties.
     */
    public static BaseException getBaseExceptionForIRpcResult(IRpcResultDTO rpcResult) {
        BaseException be = null;
        if (rpcResult.getReturnCode() != null && rpcResult.getReturnCode() != 0) {
            be = new BaseException(rpcResult.getErrorCode());
            be.setErrorMessageNoFormat(rpcResult.getErrorMessage());
            be.setReturnCode(String.valueOf(rpcResult.getReturnCode()));
            //添加到BaseException的errorProperty属性里
            be.putErrorProperty(rpcResult.getErrorProperties());
            return be;
        }
        return null;
    }

    /**
     * Returns -1 when the "custom.timeout" attachment is missing, empty or not an integer, for
     * example "abc".
     */
    public static int getCustomTimeout(Invocation invocation) {
        String customTimeout = invocation.getAttachment("custom.timeout");
        if (StringUtils.isEmpty(customTimeout)) {
            return -1;
        }
        try {
            return Integer.parseInt(customTimeout);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With a URL timeout of 1000, a configured function timeout of 3000 and custom.timeout "500",
     * the result is 500; without the attachment it is 3000.
     */
    public static int getRpcInvokeTimeout(URL url, Invoker<?> invoker, String methodName, Invocation invocation) {
        //优先级(自定义attachments设置 > 函数级针对consumer配置 > URL配置)
        int timeout = url.getMethodParameter(methodName, "timeout", 1000);
        // When the RpcContext holds any value under "rpcProxyInvokeFlag", the per-function setting
        // is skipped.
        if (null == RpcContext.getContext().get("rpcProxyInvokeFlag")) {
            int functionIdTimeout = getTimeoutByFunctionId(invoker, invocation);
            if (functionIdTimeout > 0) {
                timeout = functionIdTimeout;
            }
        }

        // Only positive values override, so "0", "-5" or a value that fails to parse leave the
        // earlier timeout in place.
        int customTimeout = getCustomTimeout(invocation);
        if (customTimeout > 0) {
            timeout = customTimeout;
        }
        return timeout;
    }

    /**
     * Drops the attachment so that later getCustomTimeout calls on this invocation return -1; a
     * failure, such as an unmodifiable attachment map, is only logged at trace level.
     */
    public static void removeContextCustomTimeout(Invocation invocation) {
        try {
            invocation.getAttachments().remove("custom.timeout");
        } catch (Exception e) {
            logger.trace("Attachment custom.timeout remove failed");
        }
    }

    /**
     * Returns the larger of the RPC timeout and the "invoke.liveTime" attachment: 5000 against
     * 3000 gives 5000. A missing or non-numeric attachment makes parseInt throw, and the RPC
     * timeout is used.
     */
    public static int getRpcInvokeTimeoutWithLiveTime(URL url, Invoker<?> invoker, String methodName, Invocation invocation) {
        int rpcTimeout = getRpcInvokeTimeout(url, invoker, methodName, invocation);
        try {
            Integer liveTime = Integer.parseInt(invocation.getAttachment("invoke.liveTime"));
            return liveTime > rpcTimeout ? liveTime : rpcTimeout;
        } catch (Exception e) {
            //nothing todo
        }
        return rpcTimeout;
    }

    /**
     * 获取该接口方法的超时时间配置
     * @param invoker
     * @param invocation
     * @return
     */
    public static int getTimeoutByFunctionId(Invoker<?> invoker, Invocation invocation) {
        // Resolves the function id with getFunctionName, so an explicit "invoke.functionId"
        // attachment takes part in the match.
        return getTimeoutByFunctionId(getFunctionName(invoker, invocation));
    }

    /**
     * 获取该接口方法的超时时间配置
     * @param functionId 接口方法
     * @return 返回接口方法对应的超时配置 返回 -1 为未配置
     */
    public static int getTimeoutByFunctionId(String functionId) {
        // The setting is read on every call; once it is empty, -1 is returned even if a cached
        // table exists.
        String functionIdTimeoutMapString = ConfigUtils.get("rpc.consumer.functionIdTimeout");
        if (StringUtils.isEmpty(functionIdTimeoutMapString)) {
            return -1;
        }

        // Reads the volatile field once into a local so that building and matching use the same
        // table.
        Map<String, Integer> timeoutMap = functionIdTimeoutMap;
        if (timeoutMap == null) {
            timeoutMap = new LinkedHashMap<String, Integer>();
            // The setting "a.*|3000,b.Foo.bar|500" parses to {a.*=3000, b.Foo.bar=500}; entries
            // such as "c" or "d|1|2" do not split into exactly two parts and are skipped.
            String[] functionIdTimeoutArray = functionIdTimeoutMapString.split(",");
            for (String functionIdTimeout : functionIdTimeoutArray) {
                String[] array = functionIdTimeout.split("\\|");
                if (array.length == 2) {
                    timeoutMap.put(array[0], Integer.valueOf(array[1]));
                }
            }
            functionIdTimeoutMap = timeoutMap;
        }

        // LinkedHashMap keeps the configured order, so the first pattern that pathMatcher accepts
        // decides the timeout.
        for (String key : timeoutMap.keySet()) {
            if (pathMatcher.match(key, functionId)) {
                return timeoutMap.get(key);
            }
        }
        return -1;
    }

    /**
     * 求consumer对应的service代表的服务名称
     * @param interfacePath consumer的interface
     * @return consumer对应的service名称
     */
    public static String getServiceByInterface(String interfacePath) {
        // Built lazily on first use; after that the cached table is used even if the setting
        // changes.
        if (null == interfaceToServiceMap) {
            buildInterfaceToServiceMap();
        }
        Map<String, String> serviceMap = interfaceToServiceMap;
        // Returns null for an empty interface path and when no configured pattern matches.
        if (StringUtils.isEmpty(interfacePath)) {
            return null;
        }
        // Patterns are tried in configured order, and the first match returns its service.
        for (String key : serviceMap.keySet()) {
            if (pathMatcher.match(key, interfacePath)) {
                return serviceMap.get(key);
            }
        }
        return null;
    }

    /**
     * 构建consumer的interface和provider的service对应缓存，支持逗号或分号分隔
     */
    private static void buildInterfaceToServiceMap() {
        // Assigned once fully built; an empty setting still assigns an empty map, so later
        // lookups return null without reading it again.
        Map<String, String> serviceMap = new LinkedHashMap<String, String>();
        String paramInterfaceToService = ConfigUtils
            .get("rpc.consumer.interfaceToService");
        if (StringUtils.isEmpty(paramInterfaceToService)) {
            interfaceToServiceMap = serviceMap;
            return;
        }
        // Splits on runs of commas or semicolons together with the whitespace around them, so
        // "a.*|svcA ; b.Api|svcB" gives {a.*=svcA, b.Api=svcB}.
        String[] interfaceToServiceArray = PARAMS_SEPARATOR.split(paramInterfaceToService);
        for (String interfaceToService : interfaceToServiceArray) {
            String[] array = interfaceToService.split("\\|");
            if (array.length == 2) {
                serviceMap.put(array[0], array[1]);
            }
        }
        interfaceToServiceMap = serviceMap;
    }

    /**
     * 保存消费者引用键+提供者 对应的 群组和版本的不匹配的错误信息
     * @param consumerRefKey 引用键
     * @param providerApplicationName 提供者应用名称
     * @param group 群组
     * @param version 版本
     */
    public static void setInterfaceMismatchingGroupAndVersion(String consumerRefKey,
        String providerApplicationName, String group, String version) {
        // Empty reference keys are ignored, so getInterfaceMismatchingGroupAndVersionMsg never
        // finds messages under such a key.
        if (StringUtils.isEmpty(consumerRefKey)) {
            return;
        }
        // computeIfAbsent creates the inner map for a key at most once, even under concurrent
        // calls.
        Map<String, String> serviceMismatchingMsg = INTERFACE_TO_SERVICE_MISMATCHING_G_V_MAP
                .computeIfAbsent(consumerRefKey, k -> new ConcurrentHashMap<String, String>());

        // A null group or version is written as the text "null" inside the quotes.
        String message = "The provider application " + providerApplicationName
                + " group might need to match '" + (null == group ? "null" : group)
                + "', and the version might need to match '"
                + (null == version ? "null" : version) + "'!";
        // 同一提供者的信息会被覆盖，每个提供者只保留一条
        serviceMismatchingMsg.put(providerApplicationName, message);
    }

    /**
     * 根据接口名（Consumer的RefKey）求在consumer端地址连接时候是否有群组和版本匹配错误的情况
     * 有，返回提示文字："The provider application sampleTest group might need to match 'G1', and the version might need to match 'V1'!"
     * 拼接多个提供者的错误日志
     * @param interfaceName 接口名
     * @return 群组和版本匹配的错误信息
     */
    public static String getInterfaceMismatchingGroupAndVersionMsg(String interfaceName) {
        // The argument is looked up as the consumer reference key under which
        // setInterfaceMismatchingGroupAndVersion stored its messages.
        if (StringUtils.isEmpty(interfaceName)) {
            return "";
        }
        Map<String, String> serviceMismatchingMsg = INTERFACE_TO_SERVICE_MISMATCHING_G_V_MAP
                .get(interfaceName);
        // Messages from several providers are joined with no separator, in the inner
        // ConcurrentHashMap's iteration order; "" is returned when there are none.
        return null == serviceMismatchingMsg || serviceMismatchingMsg.isEmpty() ? "" : serviceMismatchingMsg
                .values().stream().collect(Collectors.joining(""));
    }

    /**
     * 通过判断协议来判定是否走本地Jvm调用。
     * @param invoker
     * @return 在同JVM中返回true, 否则false.
     */
    public static boolean isInJvm(Invoker<?> invoker) {
        // True only for the "injvm" protocol; a null invoker or URL gives false.
        if (null != invoker && null != invoker.getUrl()) {
            if ("injvm".equals(invoker.getUrl().getProtocol())) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Returns the request's data only when it is an IEvent; otherwise, or for a null request,
     * null.
     */
    private static IEvent getRequestEvent(Request req) {
        if (null == req) {
            return null;
        }
        if (req.getData() instanceof IEvent) {
            return (IEvent) req.getData();
        }
        return null;
    }

    /**
     * Request是否为注册应答IEvent。
     * @param req
     * @return true:Request为注册应答IEvent. false:Request为非注册应答IEvent.
     */
    public static boolean isRegisterResponseEvent(Request req) {
        try {
            IEvent event = getRequestEvent(req);
            if (null == event) {
                return false;
            }
            // Matches events of type 3 whose service alias is "32"; any exception from the event
            // accessors gives false.
            return 3 == event.getEventType() && "32".equals(event.getServiceAlias());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Request是否为管理数据应答IEvent。
     * @param req
     * @return true:Request为管理数据应答IEvent. false:Request为非管理数据应答IEvent.
     */
    public static boolean isManageDataResponseEvent(Request req) {
        try {
            IEvent event = getRequestEvent(req);
            if (null == event) {
                return false;
            }
            // Matches events of type 3 or 1 whose service alias is "8"; exceptions give false as
            // well.
            return (3 == event.getEventType() || 1 == event
                    .getEventType()) && "8".equals(event.getServiceAlias());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取URL对应的服务名称，依次取refapp、server.application参数，最后按接口映射查找。
     */
    public static String getServiceName(URL url) {
        String serviceName = url.getParameter("refapp");
        if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(serviceName)) {
            return serviceName;
        }
        serviceName = url.getParameter("server.application");
        if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(serviceName)) {
            return serviceName;
        }
        // Falls back to the interface-to-service table, so the result is null when neither
        // parameter is set and no pattern matches.
        return RpcUtils.getServiceByInterface(url.getServiceInterface());
    }


    /**
     * The interface method an invocation calls: the one the protocol's own invocation carries,
     * otherwise the invoker's interface method of that name and parameter types (null when
     * there is none, e.g. for a generic call).
     */
    public static java.lang.reflect.Method getMethod(Invoker<?> invoker, Invocation invocation) {
        if (invocation instanceof com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation
                && ((com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation) invocation).getMethod() != null) {
            return ((com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation) invocation).getMethod();
        }
        // A null invoker is replaced by the invocation's own invoker.
        if (invoker == null) {
            invoker = invocation.getInvoker();
        }
        if (invoker == null || invoker.getInterface() == null) {
            return null;
        }
        try {
            // An interface with no public method of that name and these parameter types throws
            // NoSuchMethodException, which gives null.
            return invoker.getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Passes a null invoker, so the method is resolved through the invocation itself or its own
     * invoker.
     */
    public static java.lang.reflect.Method getMethod(Invocation invocation) {
        return getMethod(null, invocation);
    }

    /**
     * The element at the index, or null when the array is null or shorter.
     */
    public static String readIdx(String[] array, int index) {
        // A negative index also gives null.
        return array != null && index >= 0 && index < array.length ? array[index] : null;
    }

    /**
     * Whether the pending request of this id is a generic call ($invoke or the generic
     * attachment).
     */
    public static boolean isGeneric(long requestId) {
        // Looks up the pending future of this request id; with no future, no request or
        // non-Invocation data, the result is false.
        com.alibaba.dubbo.remoting.exchange.support.DefaultFuture future =
                com.alibaba.dubbo.remoting.exchange.support.DefaultFuture.getFuture(requestId);
        if (future == null || future.getRequest() == null || !(future.getRequest().getData() instanceof Invocation)) {
            return false;
        }
        Invocation inv = (Invocation) future.getRequest().getData();
        // Generic when the method name is Constants.$INVOKE or the generic attachment is accepted
        // by ProtocolUtils.isGeneric.
        return com.alibaba.dubbo.common.Constants.$INVOKE.equals(inv.getMethodName())
                || com.alibaba.dubbo.rpc.support.ProtocolUtils.isGeneric(inv.getAttachment(com.alibaba.dubbo.common.Constants.GENERIC_KEY));
    }
}

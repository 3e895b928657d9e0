/*
 * Turns a request into arguments for methods covered by @CloudFunction. The request data is first
 * normalized into one JSON string: GET query or POST form fields become a JSON object, and a JSON
 * body is read as is. That string is passed through every SpringcloudBodyHandler bean and cached
 * in a request attribute, so all parameters of one call and SpringcloudExceptionResolver see the
 * same text. A parameter then binds by position when the body is an array, or else by the
 * @CloudFunctionParam name declared on the matching @CloudService interface method. Multipart
 * requests are parsed once and cached in a second attribute. Values are converted with fastjson
 * using one lazily built ParserConfig.
 */
package com.wellebex.jrescloud.rpc.springcloud.handler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.IOUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudFunctionParam;
import com.wellebex.jrescloud.rpc.annotation.CloudService;

import java.lang.reflect.Parameter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * 对@CloudFunction注解的方法中的参数进行特殊处理，方法参数限制：<br>
 * 1、仅允许含有@CloudFunctionParam的单个参数。<br>
 * 2、允许多个参数，其中有一个单独的实体参数，不带注解。<br>
 * 3、允许HttpServletRequest,HttpServletResponse作为多个参数中的一个。
 */
public class SpringcloudArgumentResolver implements HandlerMethodArgumentResolver {
    /**
     * request属性，json的body。
     */
    public static final String CLOUD_JSON_BODY = "CLOUD_JSON_BODY";
    /**
     * request属性，可迁移multipart的request。
     */
    public static final String CLOUD_MULTIPART_REQUEST = "CLOUD_MULTIPART_REQUEST";
    /**
     * GET请求方法
     */
    public static final String METHOD_GET = "GET";
    /**
     * POST请求方法
     */
    public static final String METHOD_POST = "POST";
    /**
     * contentType-form请求域
     */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    /**
     * contentType-file上传
     */
    public static final String CONTENT_TYPE_FILE = "multipart/form-data";
    /**
     * contentType-json
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * 参数按下划线命名解析的配置关键字，默认关闭
     */
    public static final String SNAKE_CASE_CONFIG_KEY = "rpc.provider.snakeCase";

    /**
     * Built on first use by getParserConfig and reused for every later parameter and request.
     */
    private volatile ParserConfig config = null;

    /**
     * 方法或类上注解有CloudFunction时处理该参数。
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Because SpringcloudArgumentWrapFactoryBean puts this resolver first, true here claims
        // every parameter of such methods, request and file parameters included. hasAnnotation
        // also finds the annotation on interfaces, superclasses and as a meta-annotation.
        return AnnotatedElementUtils.hasAnnotation(parameter.getContainingClass(), CloudFunction.class)
                || parameter.hasMethodAnnotation(CloudFunction.class);
    }

    /**
     * 处理http请求参数。
     * @param webRequest 包含request和response
     * @return 解析后的对象
     */
    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);

        // Types are compared with ==, so only parameters declared exactly as one of these four
        // types skip body parsing; subtypes go through it.
        if (parameter.getGenericParameterType() == HttpServletRequest.class) {
            return request;
        } else if (parameter.getGenericParameterType() == HttpServletResponse.class) {
            return response;
        } else if (parameter.getGenericParameterType() == MultipartHttpServletRequest.class) {
            return getMultipartHttpServletRequest(request);
        } else if (parameter.getGenericParameterType() == MultipartFile.class) {
            // The file is found by the @CloudFunctionParam name on the service interface; a
            // non-multipart request or no name gives null.
            MultipartHttpServletRequest multipartHttpServletRequest = getMultipartHttpServletRequest(request);
            if (multipartHttpServletRequest != null) {
                String name = getCloudFunctionParamValue(parameter);
                if (StringUtils.isNotEmpty(name)) {
                    return multipartHttpServletRequest.getFile(name);
                }
            }
            return null;
        }

        // A cached body means an earlier parameter already built it, which matters because a JSON
        // reader can be consumed only once, and it stops the body handlers running twice.
        String body = (String)request.getAttribute(CLOUD_JSON_BODY);

        // Any method other than GET, or a POST with no content type or an unlisted one, leaves
        // body null.
        if (body == null) {
            // get,post
            if (METHOD_GET.equalsIgnoreCase(request.getMethod())) {
                body = getJsonFromRequest(request);
            } else if (METHOD_POST.equalsIgnoreCase(request.getMethod()) && request.getContentType() != null) {
                if (request.getContentType().contains(CONTENT_TYPE_FORM)) {
                    body = getJsonFromRequest(request);
                } else if (request.getContentType().contains(CONTENT_TYPE_FILE)) {
                    // Only the text form fields become the body; files are read separately from
                    // the cached multipart request.
                    body = getJsonFromRequest(getMultipartHttpServletRequest(request));
                } else if (request.getContentType().contains(CONTENT_TYPE_JSON)) {
                    body = IOUtils.toString(request.getReader());
                }
            }

            // Each handler receives the previous one's output, in the map's iteration order, and
            // the final result is what gets cached and parsed.
            if (body != null) {
                // 执行自定义body处理业务
                Map<String, SpringcloudBodyHandler> handlers = SpringUtils.getBeans(SpringcloudBodyHandler.class);
                if (handlers != null && !handlers.isEmpty()) {
                    for (Map.Entry<String, SpringcloudBodyHandler> handler : handlers.entrySet()) {
                        body = handler.getValue().handleBody(request, body);
                    }
                }
                // 把body放到request的属性中
                request.setAttribute(CLOUD_JSON_BODY, body);
            }
        }

        // Nothing is cached in this case, so each later parameter repeats the attempt and also
        // gets null.
        if (body == null) {
            return null;
        }

        // 从body中获取参数数据。
        JsonNode jnode = JsonUtils.getObjectMapper().readTree(body);
        // Positions count every declared parameter, request and response included: with body [5,
        // {"name":"a"}] the parameter at index 1 gets {"name":"a"}, and an index past the end gets
        // null.
        if (jnode.isArray()) {
            JsonNode param = jnode.get(parameter.getParameterIndex());
            if (param == null) {
                return null;
            } else {
                return JSONObject.parseObject(param.toString(), parameter.getGenericParameterType(), getParserConfig(), new Feature[0]);
            }
        } else {
            // Names come from the @CloudService interface's declaration of this method, not from
            // the implementing class; a declaring interface without super-interfaces is searched
            // itself.
            Class<?>[] infs = parameter.getDeclaringClass().getInterfaces();
            if ((infs == null || infs.length == 0) && parameter.getDeclaringClass().isInterface()) {
                // 入参微接口本身
                infs = new Class<?>[] {parameter.getDeclaringClass()};
            }
            if (infs != null) {
                for (Class<?> inf : infs) {
                    if (inf.getAnnotation(CloudService.class) == null) {
                        continue;
                    }

                    CloudFunctionParam cfp = inf.getMethod(parameter.getMethod().getName(),
                            parameter.getMethod().getParameterTypes()).getParameters()[parameter
                                    .getParameterIndex()].getDeclaredAnnotation(CloudFunctionParam.class);

                    // An unannotated parameter binds only when it is the sole entity parameter,
                    // receiving the whole body; otherwise the next interface is tried.
                    if (cfp == null) {
                        // 微接口中存在多个参数时，该参数可以不加参数注解。
                        if (isOnlyEntityParam(parameter)) {
                            return JSONObject.parseObject(jnode.toString(), parameter.getGenericParameterType(),
                                    getParserConfig(), new Feature[0]);
                        }
                        continue;
                    }

                    // Example: body {"id":5} with @CloudFunctionParam("id") on a Long gives 5. A
                    // missing key gives null, unless this is the sole entity parameter, which then
                    // gets the whole body.
                    JsonNode param = jnode.get(cfp.value());
                    if (param == null) {
                        if (isOnlyEntityParam(parameter)) {
                            return JSONObject.parseObject(jnode.toString(), parameter.getGenericParameterType(),
                                    getParserConfig(), new Feature[0]);
                        }
                        return null;
                    }

                    return JSONObject.parseObject(param.toString(), parameter.getGenericParameterType(),
                            getParserConfig(), new Feature[0]);
                }
            }
        }
        return null;
    }

    /**
     * 判断除HttpServletRequest、HttpServletResponse及Multipart类型外是否只有一个参数，
     * 该参数作为实体对象。
     */
    private boolean isOnlyEntityParam(MethodParameter parameter) {
        // (HttpServletRequest, OrderDto) counts one and is true, (Long, String) counts two and is
        // false; a single-parameter method is true whatever the type.
        if (parameter.getMethod().getParameterCount() == 1) {
            return true;
        }
        int count = 0;
        Parameter[] params = parameter.getMethod().getParameters();
        for (Parameter param : params) {
            if (param.getType() != HttpServletRequest.class && param.getType() != HttpServletResponse.class
                    && param.getType() != MultipartHttpServletRequest.class && param.getType() != MultipartFile.class) {
                count++;
            }
        }
        if (count == 1) {
            return true;
        }
        return false;
    }

    private volatile CommonsMultipartResolver commonsMultipartResolver = null;

    /**
     * 解析上传文件的request并缓存到request属性中，对包装的request进行了解封。
     * @param request HttpServletRequest.
     * @return 文件的request.
     */
    private MultipartHttpServletRequest getMultipartHttpServletRequest(HttpServletRequest request) {
        if (commonsMultipartResolver == null) {
            commonsMultipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        }
        // The parse happens once per request; later calls return the parts cached in
        // CLOUD_MULTIPART_REQUEST, and non-multipart requests give null.
        if (commonsMultipartResolver.isMultipart(request)) {
            if (request.getAttribute(CLOUD_MULTIPART_REQUEST) == null) {
                MultipartHttpServletRequest multipartHttpServletRequest = commonsMultipartResolver
                        .resolveMultipart(request);

                // If the new wrapper wraps a request that is already multipart, that inner request
                // is used and cached instead.
                if (multipartHttpServletRequest instanceof DefaultMultipartHttpServletRequest) {
                    HttpServletRequest httpServletRequest = ((DefaultMultipartHttpServletRequest)multipartHttpServletRequest)
                            .getRequest();
                    if (httpServletRequest instanceof MultipartHttpServletRequest) {
                        multipartHttpServletRequest = (MultipartHttpServletRequest)httpServletRequest;
                    }
                }

                request.setAttribute(CLOUD_MULTIPART_REQUEST, multipartHttpServletRequest);
                return multipartHttpServletRequest;
            } else {
                return (MultipartHttpServletRequest)request.getAttribute(CLOUD_MULTIPART_REQUEST);
            }
        }
        return null;
    }

    private String getJsonFromRequest(HttpServletRequest request) {
        if (request != null) {
            // getParameter keeps only the first value of a repeated name, so ?tag=a&tag=b gives
            // {"tag":"a"}. Without parameters the result is null, not {}.
            Map<String, String> paramMap = new HashMap<String, String>();
            Enumeration<String> enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String name = enumeration.nextElement();
                String value = request.getParameter(name);
                paramMap.put(name, value);
            }
            if (paramMap != null && !paramMap.isEmpty()) {
                try {
                    return JsonUtils.getObjectMapper().writeValueAsString(paramMap);
                } catch (JsonProcessingException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same interface lookup as resolveArgument but without the declaring-interface fallback; the
     * first annotated match supplies the name.
     */
    private String getCloudFunctionParamValue(MethodParameter parameter) throws Exception {
        Class<?>[] infs = parameter.getDeclaringClass().getInterfaces();
        if (infs != null) {
            for (Class<?> inf : infs) {
                if (inf.getAnnotation(CloudService.class) == null) { continue; }

                CloudFunctionParam cfp = inf.getMethod(parameter.getMethod().getName(),
                        parameter.getMethod().getParameterTypes()).getParameters()[parameter
                                .getParameterIndex()].getDeclaredAnnotation(CloudFunctionParam.class);

                if (cfp == null) { continue; }

                return cfp.value();
            }
        }
        return null;
    }

    /**
     * setSafeMode(true) turns off fastjson autoType, so the declared parameter type decides the
     * class. With rpc.provider.snakeCase true, key user_name fills field userName. If reading the
     * setting throws, the config is still kept, without snake case.
     */
    public ParserConfig getParserConfig() {
        ParserConfig current = config;
        if (current == null) {
            current = new ParserConfig();
            current.setSafeMode(true);
            try {
                Boolean snakeCase = ConfigUtils.get(SNAKE_CASE_CONFIG_KEY, Boolean.class, Boolean.FALSE);
                if (snakeCase) {
                    current.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
                }
            } catch (Exception e) {
                config = current;
                return current;
            }
            config = current;
        }
        return current;
    }
}

/*
 * Builds Spring MVC URL mappings only for beans that carry @CloudService and pass the configured
 * package filter, and only for their @CloudFunction methods. The constructor reads the package
 * list once from app.scanpackage.httpService. afterPropertiesSet prepares the shared
 * BuilderConfiguration before the parent scan, which calls isHandler for each bean and
 * getMappingForMethod for each method. Each mapped method gets a path from SpringcloudUtils, built
 * from the service and function annotations plus the method name, and accepts GET and POST.
 */
package com.wellebex.jrescloud.rpc.springcloud.handler;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.springcloud.util.SpringcloudUtils;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义url拼装方法，包路径匹配过滤类中的方法。
 */
public class SpringcloudRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    /**
     * 根据，分割的正则表达式。
     */
    public static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");
    /**
     * These flags are copied into config in afterPropertiesSet and so set the path matching of
     * every mapping built here.
     */
    private boolean useSuffixPatternMatch = true;
    private boolean useRegisteredSuffixPatternMatch = false;
    private boolean useTrailingSlashMatch = true;
    private RequestMappingInfo.BuilderConfiguration config = new RequestMappingInfo.BuilderConfiguration();
    /**
     * Null when no list is configured, which lets every class pass the package filter.
     */
    private String[] servicePackages;
    /**
     * The . separator lets entries be patterns over class names, for example com.*.service.**
     * matches com.acme.service.impl.OrderServiceImpl.
     */
    private AntPathMatcher matcher = new AntPathMatcher(".");

    /**
     * 获取配置的扫描httpService的包列表。
     */
    public SpringcloudRequestMappingHandlerMapping() {
        // Commas with any surrounding spaces split the value, so "com.a.api , com.b.api" gives two
        // entries.
        String servicePackageName = ConfigUtils.get("app.scanpackage.httpService");
        if (StringUtils.isNotEmpty(servicePackageName)) {
            servicePackages = COMMA_SPLIT_PATTERN.split(servicePackageName);
        }
    }

    @Override
    public void afterPropertiesSet() {
        // config must be complete before super.afterPropertiesSet, since the parent runs the
        // handler scan there and each mapping built during it takes these options.
        this.config = new RequestMappingInfo.BuilderConfiguration();
        this.config.setUrlPathHelper(getUrlPathHelper());
        this.config.setPathMatcher(getPathMatcher());
        this.config.setSuffixPatternMatch(useSuffixPatternMatch);
        this.config.setTrailingSlashMatch(useTrailingSlashMatch);
        this.config.setRegisteredSuffixPatternMatch(useRegisteredSuffixPatternMatch);
        this.config.setContentNegotiationManager(getContentNegotiationManager());
        super.afterPropertiesSet();
    }

    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        // Methods without @CloudFunction get null and stay unmapped. For a class
        // createRequestMappingInfo returns null, so typeInfo is null and the method's info is used
        // unchanged.
        RequestMappingInfo info = createRequestMappingInfo(method);
        if (info != null) {
            RequestMappingInfo typeInfo = createRequestMappingInfo(handlerType);
            if (typeInfo != null) {
                info = typeInfo.combine(info);
            }
        }
        return info;
    }

    @Override
    protected boolean isHandler(Class<?> beanType) {
        // hasAnnotation also searches interfaces and superclasses, so an implementation of an
        // annotated interface qualifies once it passes the package filter.
        if (isMatchServicePackage(beanType)
                && AnnotatedElementUtils.hasAnnotation(beanType, CloudService.class)) {
            return true;
        }
        return false;
    }

    /**
     * 是否匹配httpService扫描包列表。
     * @param beanType 类类型
     * @return 是否存在
     */
    private boolean isMatchServicePackage(Class<?> beanType) {
        // An entry matches the class name by prefix or as an Ant pattern, or a direct interface
        // name by prefix only. Example: com.acme.api matches com.acme.impl.OrderServiceImpl
        // implementing com.acme.api.OrderService. Prefixes are plain strings, so com.acme.api also
        // matches com.acme.apix classes.
        if (servicePackages != null && servicePackages.length > 0) {
            String beanClassName = beanType.getName();
            for (String pkg : servicePackages) {
                if (beanClassName.startsWith(pkg) || matcher.match(pkg, beanClassName)) {
                    return true;
                } else {
                    Class<?>[] interfaces = beanType.getInterfaces();
                    if (interfaces != null) {
                        for (Class<?> c : interfaces) {
                            if (c.getName().startsWith(pkg)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Uses method and type-level {@link CloudFunction} annotations to create
     * the RequestMappingInfo.
     * @return the created RequestMappingInfo, or null if the element does not have a
     * {@code @CloudFunction} annotation.
     * @see #getCustomMethodCondition(Method)
     * @see #getCustomTypeCondition(Class)
     */
    private RequestMappingInfo createRequestMappingInfo(AnnotatedElement element) {
        // The custom condition comes from the parent's hooks and is computed for classes too,
        // though only methods with @CloudFunction yield a RequestMappingInfo.
        CloudFunction cloudFunction = AnnotatedElementUtils.findMergedAnnotation(
                element, CloudFunction.class);
        RequestCondition<?> condition = (element instanceof Class ?
                getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
        // A type-level @CloudFunction adds no mapping of its own (the service apiUrl already
        // prefixes every method path); it only marks the class's parameters for the resolver.
        return (cloudFunction != null && element instanceof Method ? createRequestMappingInfo((Method)element, condition) : null);
    }

    /**
     * 创建RequestMappingInfo。
     * @param method 方法
     * @param customCondition customCondition
     * @return RequestMappingInfo
     */
    protected RequestMappingInfo createRequestMappingInfo(
            Method method, RequestCondition<?> customCondition) {
        // Expects a method carrying @CloudFunction, because desc() is read without a null check;
        // find semantics also locate @CloudService on an interface of the declaring class.
        CloudService cloudService = AnnotatedElementUtils.findMergedAnnotation(
                method.getDeclaringClass(), CloudService.class);
        CloudFunction cloudFunction = AnnotatedElementUtils.findMergedAnnotation(
                method, CloudFunction.class);

        String path = SpringcloudUtils.getApiUrl(cloudService, cloudFunction, method.getName());
        // An empty desc becomes null, so the mapping gets no explicit name.
        String desc = StringUtils.isNotEmpty(cloudFunction.desc()) ? cloudFunction.desc() : null;

        // Both POST and GET map to the one path, matching the resolver's reading of GET query
        // parameters and POST bodies.
        return RequestMappingInfo
                .paths(path)
                .methods(RequestMethod.POST, RequestMethod.GET)
                .customCondition(customCondition)
                .options(this.config)
                .mappingName(desc)
                .build();
    }
}

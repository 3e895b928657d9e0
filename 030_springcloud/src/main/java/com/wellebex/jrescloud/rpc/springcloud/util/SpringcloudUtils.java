/*
 * Builds a Spring Cloud request path by joining an optional service-level prefix from the class
 * annotation with one segment taken from the method annotation, a configuration flag, or the
 * method name.
 */
package com.wellebex.jrescloud.rpc.springcloud.util;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudService;

import org.springframework.util.StringUtils;

public class SpringcloudUtils {

    /**
     * Also passed to replaceFirst as a regex; "/" has no special regex meaning, so it matches
     * itself.
     */
    private static final String SLASH = "/";
    private static final String URL_USE_METHOD_NAME_CONFIG_KEY = "rpc.springcloud.urlUseMethod";

    /**
     * 获取API的URL
     * <p> 优先级（null和空字符串都算空）：
     * <p> 1. 方法级别的apiUrl
     * <p> 2. 配置rpc.springcloud.urlUseMethod=true，使用服务级别的apiUrl和方法名拼接
     * <p> 3. 方法级别的value
     * <p> 4. 方法级别的functionId
     * <p> 5. 方法名
     * <p>
     * 备注：
     * 1.拼接时，服务级别的apiUrl若不以'/'结尾则自动补上'/'，方法级别的apiUrl若以'/'开头则剔除开头的'/'
     * @param serviceAnnotation 具体类级别注解 @CloudService
     * @param functionAnnotation 具体方法级别的注解 @CloudFunction，没有可为null
     * @param methodName 方法名
     * @return SpringCloud的API URL
     */
    public static String getApiUrl(CloudService serviceAnnotation, CloudFunction functionAnnotation, String methodName) {
        StringBuffer buf = new StringBuffer("");
        // The emptiness check runs before trimming, so a whitespace-only apiUrl passes, trims to
        // "" and contributes just "/".
        if(serviceAnnotation != null && !StringUtils.isEmpty(serviceAnnotation.apiUrl())){
            String apiUrlTrim = serviceAnnotation.apiUrl().trim();
            if(!apiUrlTrim.endsWith(SLASH)){
                buf.append(apiUrlTrim).append(SLASH);
            }else{
                buf.append(apiUrlTrim);
            }
        }
        
        if(functionAnnotation == null || StringUtils.isEmpty(functionAnnotation.apiUrl())) {
            // 是否使用方法名作为接口名
            if(ConfigUtils.get(URL_USE_METHOD_NAME_CONFIG_KEY, Boolean.class, Boolean.FALSE)) {
                // When enabled, this wins over value and functionId.
                buf.append(methodName);
            }else if(functionAnnotation != null && !StringUtils.isEmpty(functionAnnotation.value())){
                buf.append(functionAnnotation.value().trim());
            }else if(functionAnnotation != null && !StringUtils.isEmpty(functionAnnotation.functionId())){
                buf.append(functionAnnotation.functionId().trim());
            }else {
                buf.append(methodName);
            }
        } else {
            String methodApiUrlTrim = functionAnnotation.apiUrl().trim();
            // Only one leading slash is removed: "//get" becomes "/get", which then follows the
            // prefix's own slash.
            if(methodApiUrlTrim.indexOf(SLASH) == 0) {
                methodApiUrlTrim = methodApiUrlTrim.replaceFirst(SLASH, "");
            }
            buf.append(methodApiUrlTrim);
        }
        
        // Example: service apiUrl "/user" and method apiUrl "/get" give "/user/get"; with no
        // service annotation, the result is the method segment alone.
        return buf.toString();
    }
    
}

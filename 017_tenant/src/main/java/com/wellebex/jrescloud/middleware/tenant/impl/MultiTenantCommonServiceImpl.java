/*
 * Registers this application with a multi-tenant admin server over HTTP, and later unregisters
 * everything it registered. When the Environment is set, the per-middleware token map is filled
 * from mid.tenant.token.<short name> properties, unless a map was already set.
 * register(MiddlewareConfig) builds a request from the app properties and that token, then hands
 * it to register(RegistryRequest). That method picks the first admin address answering /sdk/ruok,
 * posts to /sdk/register and stores the reply in a static map keyed by token. unregister posts
 * each stored TenantInfo to /sdk/unregister.
 */
package com.wellebex.jrescloud.middleware.tenant.impl;

import com.wellebex.jrescloud.middleware.tenant.api.IMultiTenantCommonService;
import com.wellebex.jrescloud.middleware.tenant.domain.InvalidTenantTokenException;
import com.wellebex.jrescloud.middleware.tenant.domain.MiddlewareConfig;
import com.wellebex.jrescloud.middleware.tenant.domain.RegistryConstant;
import com.wellebex.jrescloud.middleware.tenant.domain.RegistryRequest;
import com.wellebex.jrescloud.middleware.tenant.domain.TenantInfo;
import com.wellebex.jrescloud.middleware.tenant.domain.UnreachableTenantServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Order(2099)
public class MultiTenantCommonServiceImpl implements IMultiTenantCommonService, EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(MultiTenantCommonServiceImpl.class);

    @Value("${app.alias:}")
    private String appName;
    @Value("${app.group:}")
    private String group;
    @Value("${app.name:}")
    private String name;
    @Value("${app.version:}")
    private String version;
    @Value("${server.address:}")
    private String ip;
    @Value("${server.port:}")
    private String port;
    @Value("${mid.tenant.admin.addresses:}")
    private String addresses;

    /**
     * Shared by all instances of this class. Registering the same token twice replaces the earlier
     * entry, so unregister sends one TenantInfo per distinct token.
     */
    private static Map<String, TenantInfo> infoHolder = new HashMap<>();

    /**
     * 各中间件自定义的多租户token，键为中间件简称，对应配置项mid.tenant.token.&lt;简称&gt;
     */
    private Map<String, String> token;

    @SuppressWarnings("Duplicates")
    public TenantInfo register(RegistryRequest registryRequest)
            throws InvalidTenantTokenException, UnreachableTenantServiceException {

        // The address probe runs on every call, so each registration costs at least one /sdk/ruok
        // round trip first. Its UnreachableTenantServiceException propagates unchanged.
        String registryAddress = resolveAvailableAddress() + "/sdk/register";
        try {
            TenantInfo tenantInfo = HttpRequestUtil.post(registryAddress, registryRequest, TenantInfo.class);
            // A null reply is treated as a rejected token rather than a network problem; only an
            // IOException is wrapped as unreachable.
            if (tenantInfo == null) {
                throw new InvalidTenantTokenException("tenant is invalid");
            }
            infoHolder.put(registryRequest.getTenantToken(), tenantInfo);
            return tenantInfo;
        } catch (IOException e) {
            throw new UnreachableTenantServiceException(e);
        }
    }

    /**
     * Tries the comma-separated addresses in order and returns the first whose /sdk/ruok reply is
     * non-empty. For "a,b" where a throws IOException, the failure is logged and b is tried.
     * Entries are not trimmed, and an empty list or no answering address raises
     * UnreachableTenantServiceException.
     */
    private String resolveAvailableAddress() throws UnreachableTenantServiceException {
        String okAddr = null;
        if (!StringUtils.isEmpty(addresses)) {
            String[] addrArr = addresses.split(",");
            for (String addr : addrArr) {
                try {
                    String ok = HttpRequestUtil.post(addr + "/sdk/ruok", null, String.class);
                    if (!StringUtils.isEmpty(ok)) {
                        okAddr = addr;
                        break;
                    }
                } catch (IOException e) {
                    log.warn("cannot access " + addr + ".", e);
                }
            }
        }
        if (okAddr == null) {
            throw new UnreachableTenantServiceException("无法连接多租户验证服务器，请在mid.tenant.admin.addresses上配置正确的地址.");
        }
        return okAddr;
    }

    @SuppressWarnings("Duplicates")
    public TenantInfo register(MiddlewareConfig config)
            throws InvalidTenantTokenException, UnreachableTenantServiceException {

        RegistryRequest request = new RegistryRequest();

        request.setConfig(config);
        request.setAppName(appName);
        // With group g, name s and version 1 this gives "g/s/1". With all three empty, which are
        // the property defaults, it gives "//", and the next check replaces that with "unknown".
        request.setGsv(String.join("/", group, name, version));
        if ("//".equals(request.getGsv())) {
            request.setGsv("unknown");
        }
        request.setIp(getConfiguredLocalIpAddr());
        request.setPort(port);
        // 每种中间件使用各自的tenant-token
        String tenantToken = token.get(config.getMidType());
        // The key is the middleware type, matching the short names setEnvironment stores. An
        // unconfigured type fails here, before any network call.
        if (tenantToken == null) {
            throw new InvalidTenantTokenException(config.getMidType() + "的多租户token不存在");
        }
        request.setTenantToken(tenantToken);

        return register(request);
    }

    private String getConfiguredLocalIpAddr() {
        // An empty address is only logged; the request is still sent with that empty value.
        if (StringUtils.isEmpty(ip)) {
            log.info("middleware tenant sdk cannot get local host ip.");
        }
        return ip;
    }

    @Override
    public Boolean unregister() {
        String unregisterAddress;
        try {
            unregisterAddress = resolveAvailableAddress() + "/sdk/unregister";
        } catch (UnreachableTenantServiceException e) {
            log.error("cannot open connection to middleware tenant registry center.", e);
            return false;
        }
        try {
            boolean allSuc = true;
            // Uses &= instead of stopping early, so every entry is posted even after one fails.
            // Any reply other than Boolean.TRUE, null included, counts as failure. An IOException
            // ends the loop, and entries not yet posted are skipped. Entries stay in the holder
            // afterwards.
            for (TenantInfo info : infoHolder.values()) {
                allSuc &= Boolean.TRUE.equals(HttpRequestUtil.post(unregisterAddress, info, Boolean.class));
            }

            return allSuc;
        } catch (IOException e) {
            log.error("request to middleware tenant registry center failed.", e);
            return false;
        }
    }

    @Override

    public void setEnvironment(Environment environment) {
        // 未显式设置token时，从mid.tenant.token.xxx配置项读取
        if (token == null) {
            // Only types with a non-blank property get an entry, so a missing or whitespace-only
            // token makes register(MiddlewareConfig) throw InvalidTenantTokenException.
            token = new HashMap<>();
            for (RegistryConstant.MidType midType : RegistryConstant.MidType.values()) {
                String t = environment.getProperty("mid.tenant.token." + midType.getShortName());
                if (t != null && !"".equals(t.trim())) {
                    token.put(midType.getShortName(), t);
                }
            }
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * The G, S and V accessors read and write the group, name and version fields that are joined
     * into the gsv string.
     */
    public void setG(String group) {
        this.group = group;
    }

    public void setS(String name) {
        this.name = name;
    }

    public void setV(String version) {
        this.version = version;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    /**
     * A non-null map set before setEnvironment runs stops it from reading the mid.tenant.token
     * properties; setting one later replaces the values read from them.
     */
    public void setToken(Map<String, String> token) {
        this.token = token;
    }

    public String getAppName() {
        return appName;
    }

    public String getG() {
        return group;
    }

    public String getS() {
        return name;
    }

    public String getV() {
        return version;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getAddresses() {
        return addresses;
    }

    public Map<String, String> getToken() {
        return token;
    }
}

package com.wellebex.jrescloud.middleware.tenant.domain;

import lombok.Data;

/**
 * Body of the POST to the tenant admin server's /sdk/register: the middleware being registered,
 * who registers it (app name, group/service/version, ip, port) and the tenant token it shows.
 */
@Data
public class RegistryRequest {
    private MiddlewareConfig config;

    private String appName;

    private String gsv;

    private String ip;

    private String port;

    private String tenantToken;
}

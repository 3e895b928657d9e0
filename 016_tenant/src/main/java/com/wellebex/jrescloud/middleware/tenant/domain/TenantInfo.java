/*
 * Serializable Lombok @Data bean of tenant identity fields, the value both register overloads in
 * IMultiTenantCommonService return.
 */
package com.wellebex.jrescloud.middleware.tenant.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class TenantInfo implements Serializable {
    private String tenantPrefix;

    private String tenantName;

    private String tenantId;

    private String userId;

    private String appId;

    private String spaceId;

    private String compType;
}

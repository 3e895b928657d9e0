/*
 * Lombok @Data holder for connection string, mode and middleware type.
 */
package com.wellebex.jrescloud.middleware.tenant.domain;

import lombok.Data;

@Data
public class MiddlewareConfig {
    private String connectString;
    private String mode;
    private String midType;
}

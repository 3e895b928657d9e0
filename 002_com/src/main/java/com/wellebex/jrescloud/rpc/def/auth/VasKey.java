package com.wellebex.jrescloud.rpc.def.auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A key of the provider's vas_key table: its id and value (the SM4 key of server tokens).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VasKey {

    private String id;

    private String value;
}

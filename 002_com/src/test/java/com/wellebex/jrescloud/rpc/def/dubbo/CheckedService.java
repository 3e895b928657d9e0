/*
 * Service whose call arguments are validated, null arguments included.
 */
package com.wellebex.jrescloud.rpc.def.dubbo;

import com.wellebex.jrescloud.rpc.annotation.CloudService;

@CloudService(validation = true, validationNull = true)
public interface CheckedService {

    String save(Amount amount, String remark);
}

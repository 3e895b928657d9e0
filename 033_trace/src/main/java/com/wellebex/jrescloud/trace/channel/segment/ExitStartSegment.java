/*
 * Renders the CLIENT_SEND record with an empty status slot. For an ExitSpan whose request message
 * is non-empty and has status 0, it adds a constructMyPkg payload; every other case yields an
 * empty payload, which bulidSegment omits.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.util.StringUtils;

public class ExitStartSegment extends AbstractJsonSegment {

    protected ExitStartSegment(AbstractSpan span) {
        super(span);
    }

    @Override
    protected ModuleType getModuleType() {
        return ModuleType.CLIENT_SEND;
    }

    @Override
    protected String getResponseStatus() {
        return "";
    }

    @Override
    protected JSONObject buildMyPackage() {
        if (source instanceof ExitSpan) {
            Message requestMessage = ((ExitSpan) source).getRequestMessage();
            if (!requestMessage.isEmpty()) {
                // A request message with a non-zero status yields no payload at all, not an error
                // object.
                if (requestMessage.getResponseStatus() == 0) {
                    return constructMyPkg(((ExitSpan) source).getRequestMessage());
                }
            }
        }
        return new JSONObject();
    }

    @Override
    protected String getDepotId() {
        // Any non-blank depot id prints as r0, so the a0 set on a broker client span still prints
        // r0 here.
        if (StringUtils.isBlank(source.getDepotid())) {
            return "";
        }
        return "r0";
    }
}

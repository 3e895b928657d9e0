/*
 * Renders the SERVER_RECEIVE record: an empty status, the span's own depot id, and, for an
 * EntrySpan with a non-empty request message, a payload built by constructMyPkg.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.util.StringUtils;

public class EntryStartSegment extends AbstractJsonSegment {

    protected EntryStartSegment(AbstractSpan span) {
        super(span);
    }

    @Override
    protected ModuleType getModuleType() {
        return ModuleType.SERVER_RECEIVE;
    }

    @Override
    protected String getResponseStatus() {
        // Receive records always leave the status slot empty.
        return "";
    }

    @Override
    protected JSONObject buildMyPackage() {
        JSONObject map = new JSONObject();
        if (source instanceof EntrySpan) {
            Message requestMessage = ((EntrySpan) source).getRequestMessage();
            if (!requestMessage.isEmpty()) {
                map = constructMyPkg(requestMessage);
            }
        }
        return map;
    }

    @Override
    protected String getDepotId() {
        // Unlike EntryEndSegment, the depot id is copied as is, so r0 stays r0; blank ids print as
        // an empty string.
        if (StringUtils.isBlank(source.getDepotid())) {
            return "";
        }
        return source.getDepotid();
    }
}

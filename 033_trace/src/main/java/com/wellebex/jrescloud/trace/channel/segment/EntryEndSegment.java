/*
 * Renders the SERVER_SEND record. It carries the response status, and for an EntrySpan with a
 * non-empty response message, a payload that is the message package when the status is 0 and an
 * error object otherwise.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.util.StringUtils;

public class EntryEndSegment extends AbstractJsonSegment {

    protected EntryEndSegment(AbstractSpan span) {
        super(span);
    }

    @Override
    protected ModuleType getModuleType() {
        return ModuleType.SERVER_SEND;
    }

    @Override
    protected JSONObject buildMyPackage() {
        JSONObject map = new JSONObject();
        if (source instanceof EntrySpan) {
            Message responseMessage = ((EntrySpan) source).getResponseMessage();
            // An empty response message leaves the payload empty, so bulidSegment omits myPackage.
            if (!responseMessage.isEmpty()) {
                int status = responseMessage.getResponseStatus();
                if (status == 0) {
                    //正常响应
                    map = constructMyPkg(responseMessage);
                } else {
                    //错误响应
                    map = constructError(responseMessage);
                }
            }
        }
        return map;
    }

    @Override
    protected String getResponseStatus() {
        // Any span that is not an EntrySpan reports status "0".
        if (source instanceof EntrySpan) {
            return String.valueOf(((EntrySpan) source).getResponseMessage().getResponseStatus());
        }
        return "0";
    }

    @Override
    protected String getDepotId() {
        // Any non-blank depot id is written as a0 whatever its value, so a span holding r0 still
        // prints a0 here; a blank one prints an empty string.
        if (StringUtils.isBlank(source.getDepotid())) {
            return "";
        }
        return "a0";
    }
}

/*
 * Renders the CLIENT_RECEIVE record: the ExitSpan's response status ("0" for any other span), the
 * span's own depot id, and a payload chosen by that status.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.util.StringUtils;

public class ExitEndSegment extends AbstractJsonSegment {

    protected ExitEndSegment(AbstractSpan span) {
        super(span);
    }

    @Override
    protected ModuleType getModuleType() {
        return ModuleType.CLIENT_RECEIVE;
    }

    @Override
    protected String getResponseStatus() {
        if (source instanceof ExitSpan) {
            return String.valueOf(((ExitSpan) source).getResponseMessage().getResponseStatus());
        }
        return "0";
    }

    @Override
    protected JSONObject buildMyPackage() {
        JSONObject map = new JSONObject();
        if (source instanceof ExitSpan) {
            Message responseMessage = ((ExitSpan) source).getResponseMessage();
            // There is no isEmpty check here, unlike EntryEndSegment, so an exit span's response
            // is always packaged: as the message package for status 0 and as error_no and
            // error_info otherwise.
            int status = responseMessage.getResponseStatus();
            if (status == 0) {
                //正常响应
                map = constructMyPkg(responseMessage);
            } else {
                //错误响应
                map = constructError(responseMessage);
            }
        }
        return map;
    }

    @Override
    protected String getDepotId() {
        // The depot id is copied as is, so a0 stays a0; blank ids print as an empty string.
        if (StringUtils.isBlank(source.getDepotid())) {
            return "";
        }
        return source.getDepotid();
    }
}

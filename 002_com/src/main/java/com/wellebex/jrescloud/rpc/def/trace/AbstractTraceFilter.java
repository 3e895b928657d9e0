/*
 * Base class for the RPC trace filters. It decides whether a call is traced, writes trace, span
 * and depot ids into the invocation attachments, and copies values between the context value map,
 * the attachments and RpcContext. The abstract hooks leave the handling of the trace flag to each
 * subclass.
 */
package com.wellebex.jrescloud.rpc.def.trace;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.monitor.MonitorService;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.util.GlobalTraceInfoUtils;

import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class AbstractTraceFilter {

    /**
     * Calls to MonitorService, in-JVM invokers and blacklisted server names are never traced; for
     * any other call the trace flag decides.
     */
    protected boolean isTraceEnabled(Invoker<?> invoker,String traceFlag,String serverName){
        if (MonitorService.class.getName().equals(invoker.getInterface().getName())) {
            return false;
        }else if(RpcUtils.isInJvm(invoker) || GlobalContext.getInstance().isInBlackList(serverName)){
            return false;
        }else return GlobalTraceInfoUtils.isTraceEnabledBasedOnTraceFlag(traceFlag);
    }

    protected abstract String predicateTraceFlag(Map<String,String> attachments,String traceFlag);

    protected abstract void summarizeTraceFlag(Map<String,String> attachments,String traceFlag,boolean foundForceOutPutFlag);

    protected abstract void preSetRpcCtxAndAttachments(Map<String, String> attachments,Map<String,Object> values);

    /**
     * Subclasses call this after the span exists, so the ids travel with the request.
     */
    protected void executeProcessTraceContext(Map<String,String> attachments,String traceId,String spanid,String depotId){
        attachments.put("trace.traceId", traceId);
        attachments.put("trace.spanId", spanid);
        attachments.put("trace.depotId", depotId);
    }

    protected Protocol getProtocol(Invoker<?> invoker){
        URL url = invoker.getUrl();
        String protocol = url.getProtocol();
        // Maps the URL's protocol name to the trace Protocol constant.
        return Protocol.getProtocol(protocol);
    }

    /**
     * The URL's charset parameter wins over AnnotationBean.getTransCharset(); the value is trimmed
     * and lowercased, so " UTF-8 " becomes "utf-8".
     */
    protected Encode getCharset(Invoker<?> invoker) {
        return GlobalTraceInfoUtils.getCharset(invoker.getUrl().getProtocol(),
                invoker.getUrl().getParameter("charset", AnnotationBean.getTransCharset()).trim().toLowerCase());
    }



    protected void setRpcContextIfNotEmpty(Map<String, String> attachments, String key) {
        String value = attachments.get(key);
        if (!StringUtils.isEmpty(value)) {
            RpcContext.getContext().set(key, value);
        }
    }

    /**
     * Null or empty values are skipped, so an existing attachment is kept; the cast expects the
     * stored value to be a String.
     */
    protected void setAttachmentsIfNotEmpty(Map<String, Object> values, Map<String, String> attachments, String key) {
        String value = (String) values.get(key);
        if (!StringUtils.isEmpty(value)) {
            attachments.put(key, value);
        }
    }

    /**值为空时从attachments和RpcContext中删除该key*/
    protected void setAttachments(Map<String, Object> values, Map<String, String> attachments, String key) {
        // Clearing both the attachment and RpcContext keeps an earlier value from being carried
        // into this call.
        String value = (String) values.get(key);
        if (!StringUtils.isEmpty(value)) {
            attachments.put(key, value);
        } else {
            attachments.remove(key);
            RpcContext.getContext().removeAttachment(key);
        }
    }

    /**
     * An empty or null current id falls back to the default, e.g. ("", "a0") returns "a0".
     */
    protected String getDepIdWithDefaultIfEmpty(String currentDepId,String defaultDepId){
        if(StringUtils.isEmpty(currentDepId))
            return defaultDepId;
        return currentDepId;
    }

}

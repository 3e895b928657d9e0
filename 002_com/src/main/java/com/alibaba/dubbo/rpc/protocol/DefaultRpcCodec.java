/*
 * Extends the telnet codec with helpers that concrete RPC codecs share. It builds body-info header
 * arrays from attachments, maps charset names to codes, recognises cres and nginx peers, and logs
 * exceptions to the business or system error log with trace fields taken from event attribute
 * "35". It also handles oversized messages. On encode, a pluggable RpcEventFilter receives the
 * message and returns a marker; the event body is then cleared, the marker is stored in attribute
 * "39", and the event is repacked. On decode, the marker is read from "39" and the filter returns
 * the original bytes, from which a new event is built. Subclasses supply the logger.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.io.Bytes;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.telnet.codec.TelnetCodec;
import com.wellebex.jrescloud.common.exception.BaseBizException;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLog;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLogInfo;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.t2.util.EventUtils;
import com.wellebex.jrescloud.common.t2.util.ExceptionUtil;
import com.wellebex.jrescloud.common.t2.util.T3ExceptionUtil;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.filter.RpcEventFilterFactory;
import com.wellebex.jrescloud.rpc.filter.RpcEventFilter;
import com.wellebex.jrescloud.rpc.filter.RpcEventFilterContext;

import java.util.Map;

public abstract class DefaultRpcCodec extends TelnetCodec {
    protected abstract Logger getLogger();

    /**
     * Returns a four-slot array: 0 the pack type, 1 the charset code, 3 the locale; slot 2 is
     * never set here. The charset code is filled only when body content is present. For example,
     * content "x", a non-null packType and charset "UTF-8" give [type, "1", null, null]. Returns
     * null when neither content nor locale is present. attachments must be non-null.
     */
    protected String[] getBodyInfo( Map<String, String> attachments , PackTypeEnum packType , String charset ){
        boolean isEmpty = true ;
        String[] bodyInfo = new String[ 4 ] ;
        if( !StringUtils.isEmpty( attachments.get( "bodyinfo.content" ) ) && null != packType ){
            bodyInfo[ 0 ] = packType.getType() ;
            charset = getCharsetType( charset ) ;
            if(null != charset){
                bodyInfo[ 1 ] = charset ;
            }
            isEmpty = false ;
        }
        if( !StringUtils.isEmpty( attachments.get( "bodyinfo.locale" ) ) ){
            bodyInfo[ 3 ] = attachments.get( "bodyinfo.locale" ) ;
            isEmpty = false ;
        }
        return isEmpty ? null : bodyInfo ;
    }

    /**
     * Matches case-insensitively: "GBK" gives "0", "UTF8" or "utf-8" gives "1", and empty or any
     * other name gives null.
     */
    protected String getCharsetType( String charset ){

        if( StringUtils.isEmpty( charset ) ){
            return null;
        }else{
            switch ( charset.toLowerCase() ){
                case "gbk" :
                    return "0" ;
                case "utf8" :
                case "utf-8" :
                    return "1" ;
                default :
                    return null;
            }
        }
    }

    protected boolean isCamelCase( Channel channel ){
        try {
            // Only the exact lowercase string "true" enables it; any error reading the URL gives
            // false.
            return Boolean.TRUE.toString().equals( channel.getUrl().getParameter( "camelcase", "false" ) );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overrides the charset only when body-charset support is configured on and attribute "62"
     * equals "cres" in any case. Any failure falls back to the given charset.
     */
    protected String getBodyCharset( IEvent event, String charset ){
        if(!ConfigUtils.isBodyCharsetEnable()){
            return charset;
        }
        try{
            String cresIdentity = event.getStringAttributeValue( "62" );
            if(!isCres(cresIdentity)){
                return charset;
            }
            return EventUtils.getBodyCharset( event, charset );
        }catch (Exception e){
            return charset;
        }
    }

    protected boolean isIarOrCres(String specialIdentity){
        return isCres(specialIdentity)||isIar(specialIdentity);
    }

    protected boolean isCres(String specialIdentity){
        return StringUtils.isEmpty(specialIdentity)?false:specialIdentity.equalsIgnoreCase("cres");
    }

    protected boolean isIar(String specialIdentity){
        // Case-sensitive substring test, so "NGINX" does not match.
        return StringUtils.isEmpty(specialIdentity)?false:specialIdentity.contains("nginx");
    }

    /**
     * Hyphens are removed only from bodyCharset: ("UTF8", "utf-8") matches, but ("utf-8", "UTF8")
     * does not. originCharset must be non-null, and a null bodyCharset throws at the second check.
     */
    protected boolean isCharsetEquals( String originCharset, String bodyCharset ){
        if(originCharset.equalsIgnoreCase(bodyCharset)){
            return true;
        }
        if(originCharset.equalsIgnoreCase(bodyCharset.replace("-", ""))){
            return true;
        }
        return false;
    }

    /**
     * Applies the same code parsing and log choice as the future adapter (null code gives
     * Integer.MAX_VALUE, non-numeric gives -1), but also passes the event and exception to the
     * log.
     */
    protected void logError(Throwable exception, IEvent event) {
        if(exception instanceof BaseException){
            BaseException ex = (BaseException)exception;
            int code = Integer.MAX_VALUE;
            try {
                if(ex.getErrorCode() != null){
                    code = Integer.parseInt(ex.getErrorCode());
                }
            } catch (Exception e) {
                code = -1;
            }

            if(ex.isLogAsBizError()){
                logBizerr(code+"", ex.getMessage(), event, exception);
            }else if(ex.isLogAsSystemError() || ExceptionUtils.isSystemError(code)){
                logSyserr(code+"", ex.getMessage(), event, exception);
            }else {
                logBizerr(code+"", ex.getMessage(), event, exception);
            }
        }else{
            logBizerr("-1", exception.getMessage(), event, exception);
        }
    }

    /**
     * Server name and trace fields come from the event. Attribute "35" slots 0, 1 and 2 are used
     * only when slot 0 is non-empty. Any failure reading the event is ignored, so the record is
     * still written.
     */
    protected void logBizerr(String errorNo, String errorInfo, IEvent event,
                                     Throwable exception){
        BizerrLogInfo bizerrLogInfo = new BizerrLogInfo();
        try {
            bizerrLogInfo.setServerName(event.getServiceAlias());
            String[] headInfo = event.getStringArrayAttributeValue("35");
            String traceId = RpcUtils.readIdx(headInfo, 0);
            if(StringUtils.isNotEmpty(traceId)){
                bizerrLogInfo.setTraceId(traceId);
                bizerrLogInfo.setDepotId(RpcUtils.readIdx(headInfo, 1));
                bizerrLogInfo.setSpanId(RpcUtils.readIdx(headInfo, 2));
            }
        } catch (Exception e) {
        }

        bizerrLogInfo.setIp(NetUtils.getLocalHost());
        bizerrLogInfo.setName(ConfigUtils.getAppName());
        bizerrLogInfo.setResponseStatus("1");
        bizerrLogInfo.setErrorNo(errorNo);
        bizerrLogInfo.setErrorInfo(errorInfo);

        BizerrLog.error(bizerrLogInfo, exception);
    }

    protected void logSyserr(String errorNo, String errorInfo, IEvent event,
                                     Throwable exception){
        SyserrLogInfo syserrLogInfo = new SyserrLogInfo();

        try {
            syserrLogInfo.setServerName(event.getServiceAlias());
            String[] headInfo = event.getStringArrayAttributeValue("35");
            String traceId = RpcUtils.readIdx(headInfo, 0);
            if(StringUtils.isNotEmpty(traceId)){
                syserrLogInfo.setTraceId(traceId);
                syserrLogInfo.setDepotId(RpcUtils.readIdx(headInfo, 1));
                syserrLogInfo.setSpanId(RpcUtils.readIdx(headInfo, 2));
            }
        } catch (Exception e) {
        }
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setResponseStatus("1");
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);

        SyserrLog.error(syserrLogInfo, exception);
    }

    //============over sized message协议层特殊处理=============

    protected byte[] doWithOverSizedRequestEncode(byte[] data, IEvent event, String charset,
                                                int errorCode, String errorMsg) throws Exception{
        // With no filter configured, an oversized request is rejected with errorCode. A filter
        // failure that is not a BaseException is wrapped as business error "-1". Even after the
        // marker swap, packed data of 16,777,216 bytes (2^24) or more is still rejected. This
        // includes the case where getEncodeMessage returned the original bytes.
        RpcEventFilter customFilter = RpcEventFilterFactory.getInstance().getRpcEventFilter();
        if(null == customFilter){
            throw new BaseCommonException(errorCode, new String[]{errorMsg});
        }
        try {
            data = getEncodeMessage(customFilter, event, data, charset, true);
        } catch (Exception e) {
            if(e instanceof BaseException){
                throw e;
            }
            throw new BaseBizException("-1", e, new String[]{e.getMessage()});
        }
        if(data.length >= 16777216){
            throw new BaseCommonException(errorCode, new String[]{errorMsg});
        }
        return data;
    }

    protected byte[] doWithOverSizedResponseEncode(byte[] data, IEvent event, String charset,
                                                   int errorCode, String errorMsg) throws Exception{
        // Unlike the request side, failures never throw here. They are packed into an error
        // response instead: return code 1 when no filter is configured or the result is still at
        // least 2^24 bytes, and -1 when the filter fails.
        RpcEventFilter customFilter = RpcEventFilterFactory.getInstance().getRpcEventFilter();
        if(null == customFilter){
            return buildSerializationErrorEvent(event, charset, 1,
                    new BaseCommonException( errorCode + "", new String[]{ errorMsg }));
        }
        try {
            data = getEncodeMessage(customFilter, event, data, charset, false);
        } catch (Exception e) {
            return buildSerializationErrorEvent(event, charset, -1, e );
        }
        if( data.length >= 16777216 ){
            return buildSerializationErrorEvent(event, charset, 1,
                    new BaseCommonException(errorCode + "", new String[]{errorMsg}));
        }
        return data;
    }


    protected IEvent doWithOverSizedRequestDecode(IEvent event, String charset)
            throws Exception {
        return doWithOverSizedDecode(event, charset, true);
    }

    protected IEvent doWithOverSizedResponseDecode(IEvent event, String charset)
            throws Exception{
        return doWithOverSizedDecode(event, charset, false);
    }

    /**
     * Events without a marker pass through unchanged. With a marker but no filter, the marker is
     * dropped and the event is returned as received.
     */
    private IEvent doWithOverSizedDecode(IEvent event, String charset, boolean isRequest) throws Exception{
        //处理oversized message数据问题
        String marker = event.getStringAttributeValue("39");
        if(StringUtils.isEmpty(marker)){
            return event;
        }
        RpcEventFilter customFilter = RpcEventFilterFactory.getInstance()
                .getRpcEventFilter();
        if(null == customFilter){
            if(getLogger().isWarnEnabled()){
                getLogger().warn("Missing correct RpcEventFilter implement to get original " +
                        "message by [" + marker + "], please check!");
            }
            event.removeAttribute("39");
            return event;
        }
        return getDecodeEvent(customFilter, event, charset, isRequest);
    }

    /**
     * Normalises any exception to a BaseException, using the message or else the class name, and
     * logs it. It then writes the error into the emptied event and returns the packed bytes.
     */
    private byte[] buildSerializationErrorEvent(IEvent event, String charset,
                                                int returnCode, Exception e) throws Exception {

        event.removeAttribute("8");  //重设返回码
        event.removeEventBody();

        if(e instanceof BaseException){
            e = (BaseException)e;
        } else {
            e = new BaseBizException("-1", new String[]{StringUtils.isEmpty(e.getMessage()) ?
                    e.getClass().getName() : e.getMessage()});
        }
        //记录biz或者sys日志
        logError((BaseException)e, event );

        event = buildExceptionEvent(e, event, returnCode);
        byte[] tempData = event.packAllAttributes(charset);
        return Bytes.copyOf(tempData, tempData.length);
    }

    /**
     * T3Event and CommonEvent_1 are filled by their own exception utilities. Any other event type
     * gets the return code and error code and message set directly. Exceptions that are not
     * BaseException become business error "-1".
     */
    protected IEvent buildExceptionEvent(Exception e, IEvent event, int returnCode){
        if(event instanceof T3Event){
            e = e instanceof BaseException ? (BaseException)e : new BaseBizException("-1",
                    new String[]{StringUtils.isEmpty(e.getMessage()) ?
                            e.getClass().getName() : e.getMessage()});
            T3ExceptionUtil.processException(event,(BaseException)e, returnCode);
        } else if(event instanceof CommonEvent_1){
            e = e instanceof BaseException ? (BaseException)e : new BaseBizException("-1",
                    new String[]{StringUtils.isEmpty(e.getMessage()) ?
                            e.getClass().getName() : e.getMessage()});
            ExceptionUtil.processException(event,
                    (BaseException)e, returnCode);
        } else {
            e = e instanceof BaseException ? (BaseException)e : new BaseBizException("-1",
                    new String[]{StringUtils.isEmpty(e.getMessage()) ?
                            e.getClass().getName() : e.getMessage()});
            event.setReturnCode(returnCode);
            event.setErrorCode(((BaseException)e).getErrorCode(),
                    ((BaseException)e).getErrorMessage());
        }
        return event;
    }

    /**
     * An empty marker or an unknown event type returns the original message, logged as a warning.
     * Otherwise the body is cleared: CommonEvent_1 gets a dataset from DatasetService and T3Event
     * a null body. The marker is then stored in "39" and the event repacked with charset.
     */
    private byte[] getEncodeMessage(RpcEventFilter customFilter, IEvent event,
                                    byte[] message, String charset, boolean isRequest) throws Exception {
        String marker = customFilter.getOverSizedMessageMarker(
                        buildFilterContext(event, isRequest),
                        com.wellebex.jrescloud.common.t2.util.Bytes.copyOf(message,
                        message.length));
        if(com.wellebex.jrescloud.common.util.StringUtils.isEmpty(marker)){
            logWarn("Missing marker, using origin message, please check! " +
                    "service_id[" + event.getServiceId() + "], function_id[" +
                    event.getServiceAlias() + "]");
            return message;
        }
        if(event instanceof CommonEvent_1){
            event.removeEventBody();
            event.putEventData(DatasetService.getDefaultInstance().getDataset());
        }else if(event instanceof T3Event){
            ((T3Event)event).setEventBody(null);
        }else{
            logWarn("Unknown event type, using origin message, please check! " +
                    "service_id[" + event.getServiceId() + "], function_id[" +
                    event.getServiceAlias() + "], marker[" + marker + "]");
            return message;
        }
        event.setStringAttributeValue("39", marker);
        return event.packAllAttributes(charset);
    }

    private IEvent getDecodeEvent(RpcEventFilter customFilter, IEvent event, String charset,
                                              boolean isRequest) throws Exception {
        String marker = event.getStringAttributeValue("39");
        // Removed before the lookup, so any event returned from here no longer carries the marker.
        event.removeAttribute("39");
        byte[] message = customFilter
                .getOriginalMessageByMarker(buildFilterContext(event, isRequest), marker);
        // When the filter finds nothing, the event comes back without its original body.
        if(null == message){
            logWarn("Empty message, using empty event, please check! " +
                    "service_id[" + event.getServiceId() + "], function_id[" +
                    event.getServiceAlias() + "], marker[" + marker + "]");
            return event;
        }
        // Only CommonEvent_1 and T3Event are rebuilt from the original bytes; the new event
        // replaces the received one.
        if(event instanceof CommonEvent_1){
            return new CommonEvent_1(message, charset);
        }else if(event instanceof T3Event){
            return new T3Event(message, charset);
        }else {
            logWarn("Unknown event type, using empty event, please check! " +
                    "service_id[" + event.getServiceId() + "], function_id[" +
                    event.getServiceAlias() + "], marker[" + marker + "]");
            return event;
        }
    }

    private RpcEventFilterContext buildFilterContext(IEvent event, boolean isRequest){
        RpcEventFilterContext context = new RpcEventFilterContext();
        String functionId = event.getServiceAlias();
        // A blank function id becomes null in the context.
        context.setFunctionId(StringUtils.isBlank(functionId) ? null : functionId);
        context.setServiceId(event.getServiceId());
        context.setIsRequest(isRequest);
        return context;
    }


    private void logWarn(String message){
        Logger logger = getLogger();
        // Tolerates subclasses whose getLogger returns null.
        if(null != logger){
            logger.warn(message);
        }
    }
}

/*
 * Turns a list of trace spans into one Hslogmsg protobuf and serializes it either as JSON or as a
 * framed byte array. The nested Builder walks the spans: each ExitSpan becomes a Hslogref
 * dependency entry, while EntrySpans fill the shared Hsloginfo header and Hslogpack payload; a
 * lone ExitSpan also fills those, under its parent span id. Flags read from the spans are combined
 * and written as the package's clean flag and the info's log-flag-change flag. The wrapper then
 * either prepends an 8-byte header to the protobuf bytes or prints JSON with the error text
 * decoded from base64.
 */
package com.wellebex.jrescloud.trace.msg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.wellebex.jrescloud.common.support.IBuilder;
import com.wellebex.jrescloud.common.util.Base64;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.protobuff.Trace.Hsloginfo;
import com.wellebex.jrescloud.protobuff.Trace.Hslogmsg;
import com.wellebex.jrescloud.protobuff.Trace.Hslogpack;
import com.wellebex.jrescloud.protobuff.Trace.Hslogref;
import com.wellebex.jrescloud.trace.context.AbstractSpan;
import com.wellebex.jrescloud.trace.context.EntrySpan;
import com.wellebex.jrescloud.trace.context.ExitSpan;
import com.wellebex.jrescloud.trace.context.GlobalContext;
import com.wellebex.jrescloud.trace.context.constants.Encode;
import com.wellebex.jrescloud.trace.context.constants.Message;
import com.wellebex.jrescloud.trace.context.constants.Protocol;
import com.wellebex.jrescloud.trace.context.constants.TraceConstants;
import com.wellebex.jrescloud.trace.util.ProtoJsonUtils;

import java.util.List;

/**
 * 
 * <pre>
 * <b>Description:</b>
 *  链路的快照信息
 * </pre>
 * 
 */
public class HslogmsgWrapper {

    /**
     * Written big-endian as the first four bytes of each frame that buildTrace produces.
     */
    private final static int HEAD_PROTOBUF = 517171713;
    private Hslogmsg msg;
    /**
     * Returned by getNewSpanid when an id has no parent part; isFirstNode also treats it as the
     * head id for an ExitSpan.
     */
    private static String FIRST_SPAN = "-1";
    private static String DOT = ".";
    private static String MY_PKG = "mypackage";
    private static String ERROR_INFO = "error_info";
    private static String UTF8_CHARSET = "UTF-8";
    private static String GBK_CHARSET = "GBK";
    private static String INFO = "info";
    private static String ENCODE = "encode";

    public HslogmsgWrapper(Hslogmsg msg) {
        this.msg = msg;
    }

    /**
     * 转成json字符串
     * @return
     */
    public String toJsonMsg() {
        // ProtoJsonUtils renders the message, and the field mypackage.error_info is then rewritten
        // from its base64 text to readable text.
        String traceString = ProtoJsonUtils.toJson(msg);
        return replaceBase64Field(MY_PKG, ERROR_INFO, traceString);
    }

    /**
     * 替换含有Base64字段
     * 
     * @param parentFieldName 需要替换Base64字段的父级字段名称
     * @param fieldName 需要替换Base64字段的字段名称
     * @param originStr 原始字符串
     * @return
     */
    private String replaceBase64Field(String parentFieldName, String fieldName, String originStr) {
        // Missing input leaves the JSON unchanged; every failure below also falls back to
        // returning originStr as it came in.
        if (StringUtils.isEmpty(originStr) || StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(parentFieldName)) {
            return originStr;
        }
        JsonNode jsonNode = null;
        try {
            jsonNode = JsonUtils.getObjectMapper().readTree(originStr);
            if (null == jsonNode) {
                return originStr;
            }
        } catch (Exception e) {
            return originStr;
        }
        try {
            // If the parent node is missing, the next get throws, and the outer catch returns the
            // original string.
            JsonNode parentJsonNode = jsonNode.get(parentFieldName);
            String encodedErrorInfo = JsonUtils.getObjectMapper().treeToValue(parentJsonNode.get(fieldName), String.class);
            if(StringUtils.isEmpty(encodedErrorInfo)){
            	return originStr;
            }
            String charset = null;
            try{
            	// info.encode selects the charset: 1 means UTF-8, and any other number, such as 2,
            	// means GBK; a missing field throws here, and UTF-8 is used instead.
            	Integer encode = JsonUtils.getObjectMapper().treeToValue(jsonNode.get(INFO).get(ENCODE), Integer.class);
            	charset = (encode.intValue() ==  1) ? UTF8_CHARSET : GBK_CHARSET;
            }catch(Exception e){
            	charset = UTF8_CHARSET;
            }
            // The decoded bytes are read in the chosen charset, and the edited node is put back
            // into the tree so that jsonNode.toString() carries the readable value.
            byte[] originErrorInfoBytes = Base64.decode(encodedErrorInfo);
            String originErrorInfo = new String(originErrorInfoBytes, charset);

            ((ObjectNode) parentJsonNode).put(fieldName, originErrorInfo);
            ((ObjectNode) jsonNode).replace(parentFieldName, parentJsonNode);
            return jsonNode.toString();
        } catch (Exception e) {
            return originStr;
        }
    }

    /**
     * 转换成protobuf消息
     */
    public byte[] toProtoByteMsg() {
        // With no message the result is null, not an empty frame.
        if (null == msg) {
            return null;
        }
        byte[] body = msg.toByteArray();
        
        return buildTrace(body);
    }
    
    /**
     * 生成byte[4]数组
     * @param value
     * @return
     */
    private byte[] intToBytes(int value) {
        // Big-endian, with the most significant byte first, so 300 gives {0, 0, 1, 44}.
        byte[] src = new byte[4];
        src[3] = (byte) ((value) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[0] = (byte) ((value >> 24) & 0xFF);
        return src;
    }
    
    /**
     * 生成每一节点的字节数组
     * @param body
     * @return
     */
    private byte[] buildTrace(byte[] body) {
        int len = body.length;
        // The frame holds a 4-byte header, a 4-byte body length, then the body; a 300-byte body
        // yields 308 bytes whose length bytes are 0, 0, 1, 44.
        byte[] trace = new byte[len + 8];
        byte[] head = intToBytes(HEAD_PROTOBUF);
        System.arraycopy(head, 0, trace, 0, 4);
        byte[] newLen = intToBytes(len);
        System.arraycopy(newLen, 0, trace, 4, 4);
        // An empty body still yields an 8-byte frame that carries length zero.
        if (len > 0)
            System.arraycopy(body, 0, trace, 8, len);
        return trace;
    }
    
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects spans through setSpanList and builds the wrapper; both flags are recomputed at the
     * start of each build.
     */
    public static class Builder implements IBuilder<HslogmsgWrapper> {

        private List<AbstractSpan> data;
        // Per builder, since several consumer threads build messages at once.
        private boolean isOverSize = false;
        /**
         * Set when any span reports a log-flag change; written to loginfo as 1 or 0.
         */
        private boolean isDlogFlagChg = false;

        public Builder setSpanList(List<AbstractSpan> data) {
            this.data = data;
            return this;
        }

        @Override
        public HslogmsgWrapper build() {
            // A null or empty span list yields null, so callers must check the result before
            // serializing it.
            if (data == null || data.size() == 0) {
                return null;
            }
            // 构建全局的快照
            Hslogmsg msg = buildMsg(data);
            return new HslogmsgWrapper(msg);
        }
        
        /**
         * Called first in buildMsg, so flags from a previous build do not carry into the next one.
         */
        private void resetFlag(){
            this.isOverSize = false;
            this.isDlogFlagChg = false;
        }
        
        /**
         * Flags only go from false to true here, so a single flagged span is enough to mark the
         * whole message.
         */
        private void readFlag(AbstractSpan span){
        	if(span.isMsgClean()){
        		this.isOverSize = true;
        	}
        	if(span.isDlogFlagChange()){
        		this.isDlogFlagChg = true;
        	}
        }

        private Hslogmsg buildMsg(List<AbstractSpan> data) {
            this.resetFlag();
            Hslogmsg.Builder msg = Hslogmsg.newBuilder();
            Hsloginfo.Builder loginfo = Hsloginfo.newBuilder();
            this.initLoginfo(loginfo);
            Hslogpack.Builder logpack = Hslogpack.newBuilder();
            // A single span is handled directly, so an ExitSpan on its own still produces header
            // and package data; longer lists go through constructSpanList.
            if (data.size() == 1) {
                AbstractSpan span = data.get(0);
                if (span instanceof ExitSpan) {
                    ExitSpan exitSpan = (ExitSpan) span;
                    String spanid = exitSpan.getSpanid();
                    // The header is reported under the parent id, so 1.2.3 becomes 1.2, while the
                    // ref keeps the exit span's own id.
                    String newSpanid = getNewSpanid(spanid);
                    Hslogref ref = constructHslogref(exitSpan, spanid, 
                            exitSpan.getRequestMessage(),
                            exitSpan.getResponseMessage());
                    constructLogInfo(loginfo, exitSpan, exitSpan.getResponseMessage(),
                            newSpanid);
                    constructLogPack(logpack, exitSpan.getResponseMessage(),null, exitSpan.getProtocol());
                    constructErrorInfo(logpack, exitSpan.getProtocol(), exitSpan.getEncode(), 
                            exitSpan.getResponseMessage());
                    msg.addRefs(ref);
                    readFlag(span);
                } else if (span instanceof EntrySpan) {
                    EntrySpan entrySpan = (EntrySpan) span;
                    Message requestMessage = null;
                    // 头节点才记录请求报文
                    if (isFirstNode(span.getSpanid(), entrySpan)) {
                        requestMessage = entrySpan.getRequestMessage();
                    }
                    constructLogInfo(loginfo, entrySpan, entrySpan.getResponseMessage(), null);
                    constructLogPack(logpack, entrySpan.getResponseMessage(), requestMessage, entrySpan.getProtocol());
                    constructErrorInfo(logpack, entrySpan.getProtocol(), entrySpan.getEncode(), 
                                entrySpan.getResponseMessage());
                    readFlag(span);
                }
            } else {
                constructSpanList(data, msg, loginfo, logpack);
            }
            
            // 根据各节点读取的标志设置报文清理标志和日志标志变更
            if (isOverSize) {
                logpack.setRepClean(1);
            } else {
                logpack.setRepClean(0);
            }
            if (isDlogFlagChg) {
                loginfo.setDlogFlagChg(1);
            }else{
                loginfo.setDlogFlagChg(0);
            }
            msg.setInfo(loginfo.build()).setMypackage(logpack.build()).setType(7);
            return msg.build();
        }
        
        /**
         * 依次解析节点对象，生成对应的protobuff对象
         * @param data
         * @param msg
         * @param loginfo
         * @param logpack
         */
        private void constructSpanList(List<AbstractSpan> data, Hslogmsg.Builder msg, Hsloginfo.Builder loginfo,
                Hslogpack.Builder logpack) {
            // The builders passed in are cleared and the info defaults are applied again, so
            // nothing set by the single-span setup survives.
            msg.clearRefs();
            logpack.clear();
            loginfo.clear();
            this.initLoginfo(loginfo);
            AbstractSpan span = null;
            int size = data.size();
            // ExitSpans only add refs, while each EntrySpan overwrites the same loginfo and
            // logpack. With several entry spans the last one's header, reply and error win, but a
            // request set by an earlier head span stays unless a later span sets it again.
            for (int i = 0; i < size; i++) {
                span = data.get(i);
                if (span instanceof ExitSpan) {
                    ExitSpan exitSpan = (ExitSpan) span;
                    Hslogref ref = constructHslogref(exitSpan, exitSpan.getSpanid(), 
                            exitSpan.getRequestMessage(),
                            exitSpan.getResponseMessage());
                    msg.addRefs(ref);
                    readFlag(span);
                } else if (span instanceof EntrySpan) {
                    EntrySpan entrySpan = (EntrySpan) span;
                    Message requestMessage = null;
                    // 头节点才记录请求报文
                    if (isFirstNode(span.getSpanid(), entrySpan)) {  
                        requestMessage = ((EntrySpan)span).getRequestMessage();
                    }
                    constructLogInfo(loginfo, entrySpan, entrySpan.getResponseMessage(), null);
                    constructLogPack(logpack, entrySpan.getResponseMessage(), requestMessage, entrySpan.getProtocol());
                    constructErrorInfo(logpack, entrySpan.getProtocol(), entrySpan.getEncode(), 
                            entrySpan.getResponseMessage());
                    readFlag(span);
                }
            }
        }
        
        /**
         * 构建异常信息
         * @param logpack
         * @param protocol
         * @param encode
         * @param responseMessage
         */
        private void constructErrorInfo(Hslogpack.Builder logpack, Protocol protocol,
                Encode encode, Message responseMessage) {
            if (null != responseMessage) {
                // A null error code is stored as an empty string, and the error text is encoded in
                // the span's charset.
                logpack.setErrorNo(responseMessage.getErrorCode() == null ? "" : responseMessage.getErrorCode());
                byte[] errorInfo = this.toBytesWithCharset(encode, responseMessage.getErrorMessage());
                logpack.setErrorInfo(ByteString.copyFrom(errorInfo));
            }
            // The type is set whether or not a response exists.
            logpack.setType(protocol.getType());
        }
        
        /**
         * 构建报文包
         * @param logpack
         * @param defaultMessage
         * @param requestMessage
         * @param protocol
         */
        private void constructLogPack(Hslogpack.Builder logpack, 
                Message defaultMessage, Message requestMessage, Protocol protocol) { 
            if  (null != defaultMessage) { 
                // Reply bytes go into rep and request bytes into req; a null message leaves its
                // field as it was, so an earlier value stays.
                logpack.setRep(ByteString.copyFrom(defaultMessage.getMsgs()));
            }
            if  (null != requestMessage) { 
                logpack.setReq(ByteString.copyFrom(requestMessage.getMsgs()));
            }
            logpack.setType(protocol.getType());
        }

        /**
         * 构建依赖关系信息
         * @param exitSpan
         * @param spanid
         * @param requestMessage
         * @param responseMessage
         * @return
         */
        private Hslogref constructHslogref(ExitSpan exitSpan, String spanid,
                Message requestMessage, Message responseMessage) {
            Hslogref.Builder builder = Hslogref.newBuilder()
            .setTime(exitSpan.isTimeout() ? -1 : exitSpan.getTime())
            .setType(exitSpan.getProtocol().getType())
            .setSpanId(spanid)
            .setSpanType(exitSpan.getSpanType().getType())
            .setDstName(exitSpan.getDestination() == null ? "unknown" : exitSpan.getDestination())
            .setCharset(exitSpan.getEncode().getType())
            .setIndex(exitSpan.getIndex());
            
            if (null != requestMessage) {
                builder.setReq(ByteString.copyFrom(requestMessage.getMsgs()));
            }
            if (null != responseMessage) {
                builder.setRep(ByteString.copyFrom(responseMessage.getMsgs()));
            }
            return builder.build();
        }

        /**
         * 构建头节点信息
         * @param loginfo
         * @param span
         * @param responseMessage
         * @param newSpanId  不为空时替代span自身的spanid
         */
        private void constructLogInfo(Hsloginfo.Builder loginfo, AbstractSpan span, Message responseMessage, String newSpanId) {
            // An empty or null newSpanId falls back to the span's own id.
            String spanId = StringUtils.isEmpty(newSpanId) ? span.getSpanid() : newSpanId; 
            // ExitSpan优先取parentName作为日志展示的头结点名称
            
            String serverName ="";
            if(span instanceof ExitSpan){
            	// The parent name is used unless it is null, in which case the exit span's server
            	// name is used.
            	serverName=((ExitSpan)span).getParentName()==null?((ExitSpan)span).getServerName():((ExitSpan)span).getParentName();
            }else{
            	serverName=span.getServerName();
            }
            loginfo.setTraceId(span.getTraceid())
            .setSpanId(spanId)
            .setTimestamp(span.getStartTime())
            .setSpanType(span.getSpanType().getType())
            .setServerName(serverName)
            .setEncode(span.getEncode().getType())
            .setResponseTime(span.getTime())
            .setAppType(GlobalContext.getInstance().resolveAppType(span.getSpanType()))
            .setIp(GlobalContext.getInstance().getIp(span.getProtocol()));
            // The response status is set only when a response exists; otherwise the builder keeps
            // whatever value it already held.
            if (null != responseMessage) {
                  loginfo.setResponseStatus(responseMessage.getResponseStatus());
            }
        }
        
       
        /**
         * 根据字符集编码将原始字符串转为bytes
         * 
         * @param encode 编码类型
         * @param originStr 原始字符串
         * @return byte[]
         */
        private byte[] toBytesWithCharset(Encode encode, String originStr) {
            byte[] bytesCharset;
            String charset ;
            // UTF-8 is used only when the type matches Encode.UTF8; every other encoding uses GBK.
            if(encode.getType() == Encode.UTF8.getType()){
                charset = UTF8_CHARSET;
            }else{
                charset = GBK_CHARSET;
            }
            try {
                // Null text and a failed conversion both give TraceConstants.EMPTY_BYTES instead
                // of throwing.
                bytesCharset = (originStr == null) ? TraceConstants.EMPTY_BYTES : originStr.getBytes(charset);
            } catch (Exception e) {
                bytesCharset = TraceConstants.EMPTY_BYTES;
            }
            return bytesCharset;
        }
        

        /**
         * Strips the last dot-separated part to get the parent id, so 1.2.3 gives 1.2. An id with
         * no dot, such as 1, or with its only dot at index 0, such as .5, gives -1, and a null id
         * throws.
         */
        public static String getNewSpanid(String spanId) {
            int index = spanId.lastIndexOf(".");
            if (index <= 0) {
                return FIRST_SPAN;
            }
            return spanId.substring(0, index);
        }
        
        private boolean isFirstNode(String spanId, AbstractSpan span) {
            // The head span is an ExitSpan whose id is -1, or an EntrySpan whose id has no dot
            // past index 0, such as 1 but not 1.2.
            if (FIRST_SPAN.equals(spanId) && span instanceof ExitSpan) {
                return true;
            }
            if (spanId.lastIndexOf(DOT) <= 0
                    && span instanceof EntrySpan) {
                return true;
            }
            return false;
        }

        /**
         * Depot id and module type are set to empty strings; the name, version and micro-service
         * mode come from the GlobalContext singleton.
         */
        private void initLoginfo(Hsloginfo.Builder loginfo) {
            GlobalContext global = GlobalContext.getInstance();
            loginfo.setDepotId("")
            .setModuleType("")
            .setName(global.getName())
            .setVersion(global.getVersion())
            .setMicroService(global.isNewMode());
        }
    }
    
}

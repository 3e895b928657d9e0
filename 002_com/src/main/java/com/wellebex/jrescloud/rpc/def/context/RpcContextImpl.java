/*
 * Exposes per-call invocation state by reading and writing the current Dubbo RpcContext.
 * Request-side data goes to getContext() and response-side data to getServerContext(). Values
 * passed to setAttachment travel with the invocation as string attachments, while values passed to
 * set stay in the local context map. The class also builds and sends T3Event messages: it copies
 * caller-supplied context entries and values from the inbound "invoke.event" event, serialises the
 * body to JSON, and hands the event to RpcUtils.send.
 */
package com.wellebex.jrescloud.rpc.def.context;

import com.alibaba.dubbo.remoting.transport.netty4.NettyChannel;
import com.alibaba.dubbo.rpc.RpcContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.wellebex.jrescloud.common.exception.UnSupportedException;
import com.wellebex.jrescloud.common.partition.support.PartitionUtils;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.IPack;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ErrorFormatter;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.common.util.LogIndexGenerator;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteCache;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteEnum;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcContextImpl implements IRpcContext {

	private static final Logger logger = LoggerFactory.getLogger(RpcContextImpl.class);

	/**
	 * Static, so one counter is shared by every instance in the JVM; getProcessID appends its next
	 * value to keep IDs distinct even when the other parts repeat.
	 */
	private static AtomicLong index = new AtomicLong(0) ;

	@Override
	public void putRequestBaggage(String key, String value) {
		if (key == null) {
			throw new BaseRpcException(2606, new String[]{"隐式传参key不能为null！"});
		}
		// The key is trimmed before the reserved-name check, so " path " is rejected just like
		// "path" and is stored without its spaces. The value is not checked and may be null.
		key = key.trim();
		// These names are rejected because they are also used as attachment keys by the framework
		// and by this class. Any key starting with "trace." is refused as well.
		if ("path".equals(key) || "version".equals(key) || "interface".equals(key) || "group".equals(key) || key.startsWith("trace.")) {
			throw new BaseRpcException(2606, new String[]{key + "包含系统关键字，不能作为隐式传参的key！"});
		}
		RpcContext.getContext().setAttachment(key, value);
	}

	@Override
	public void putResponseBaggage(String key, String value) {
		if (key == null) {
			throw new BaseRpcException(2606, new String[]{"隐式传参key不能为null！"});
		}
		key = key.trim();
		if ("path".equals(key) || "version".equals(key) || "interface".equals(key) || "group".equals(key) || key.startsWith("trace.")) {
			throw new BaseRpcException(2606, new String[]{key + "包含系统关键字，不能作为隐式传参的key！"});
		}
		// Goes to the server context, so the value rides back with the response rather than with
		// the outgoing request.
		RpcContext.getServerContext().setAttachment(key, value);
	}

	@Override
	public String getRequestBaggage(String key) {
		return RpcContext.getContext().getAttachment(key);
	}

	@Override
	public String getResponseBaggage(String key) {
		return RpcContext.getServerContext().getAttachment(key);
	}

	@Override
	public Future<?> getFuture() {
		return RpcContext.getContext().getFuture();
	}

	@Override
	public AsyncFuture getAsyncFuture() {
		// Returns null when nothing was stored under the AsyncFuture class name; a stored value of
		// another type throws ClassCastException.
		return (AsyncFuture) RpcContext.getContext().get(AsyncFuture.class.getName());
	}

	@Override
	public void set(String key, Object value) {
		RpcContext.getContext().set(key, value);
	}

	@Override
	public Object get(String key) {
        return RpcContext.getContext().get(key);
    }
	
	@Override
	public void clearContext() {
	    // Drops the whole thread-bound context, including attachments, sharding, tag and trace
	    // values set through this class.
	    RpcContext.removeContext();
	}

	@Override
	public void putResponseException(String errorCode, String errorMessage) {
		// Both parts must be non-null because they are written as a pair; a null in either part
		// throws before either attachment is set.
		if (errorCode == null || errorMessage == null) {
			throw new BaseRpcException(2606, new String[]{"隐式传参不能为null！"});
		}
		RpcContext.getServerContext().setAttachment("exceptionCode", errorCode);
		RpcContext.getServerContext().setAttachment("exceptionMessage", errorMessage);
	}

	@Override
	public IEvent getEvent() {
		// Everything that reads the inbound event goes through here, so it only works while a
		// caller has put an IEvent under "invoke.event".
		return (IEvent) get("invoke.event");
	}
	
	@Override
	public String[] getSenderInfo(){
		IEvent event=getEvent();
		if(null == event){
			return null;
		}
		// Returns null when no event is present, so callers must handle a missing array.
		return event.getStringArrayAttributeValue("10");
	}

	@Override
	public void sendT3ToCresByIdentityName(String identityName, String functionId, Object body) {
		// Requires an inbound event: getSenderInfo may return null without failing, but getEvent()
		// on the next lines throws NullPointerException when no event is in the context.
		T3Event event = new T3Event();
		try {
			event.setServiceAlias(functionId);
			event.setStringArrayAttributeValue("10", getSenderInfo());
			event.setIntegerAttributeValue("11",getEvent().getIntegerAttributeValue("11"));
			// Only JSON serialisation errors are turned into BaseRpcException code -5; other
			// failures propagate unchanged.
			event.setEventBody(JsonUtils.getObjectMapper().writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new BaseRpcException(-5, new String[]{"json序列化错误。"});
		}
		RpcUtils.send(identityName, event);
	}

	@Override
	public String getPartition(String providerApplication, String column, String value) {
		// The group always comes from configuration; use the four-argument overload to target
		// another group.
		String providerGroup = ConfigUtils.getAppGroup();
		return PartitionUtils.getPartition(providerApplication, providerGroup, column, value);
	}
	
	@Override
	public String getPartition(String providerApplication, String providerGroup, String column, String value) {
		// A null or empty group falls back to the configured application group, so both overloads
		// behave the same in that case.
		if(providerGroup == null || providerGroup.isEmpty()) {
			providerGroup = ConfigUtils.getAppGroup();
		}
		return PartitionUtils.getPartition(providerApplication, providerGroup, column, value);
	}

	@Override
	public String getProcessID() {
		// Builds "appName#pid#threadName#millis#counter", for example
		// "svc#4321#worker-1#<millis>#7". The shared counter keeps two calls in the same
		// millisecond on the same thread distinct.
		StringBuffer sb = new StringBuffer(ConfigUtils.getAppName());
		sb.append("#")
	      .append(com.alibaba.dubbo.common.utils.ConfigUtils.getPid())
	      .append("#")
	      .append(Thread.currentThread().getName())
	      .append("#")
	      .append(System.currentTimeMillis())
	      .append("#")
	      .append(index.getAndIncrement());
		return sb.toString();
	}

	@Override
	public String getLocale() {
		return ErrorFormatter.getInstance().getLocale();
	}

	@Override
	public void sendT3BySenderInfo(String[] sendInfo, String functionId, Object body) {
		T3Event event = new T3Event();
		event.setServiceAlias(functionId);
		// The caller's array is stored whole under attribute "9", and its second element is used
		// as the send target below.
		event.setStringArrayAttributeValue("9", sendInfo);
		try {
			event.setEventBody(JsonUtils.getObjectMapper().writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new BaseRpcException(-5, new String[]{"json序列化错误。"});
		}
		// sendInfo must be non-null with at least two entries, or this throws NullPointerException
		// or ArrayIndexOutOfBoundsException.
		RpcUtils.send(sendInfo[1], event);
	}
	
	@Override
	public void putSenderInfo(String[] senderInfo) {
		// Fixed at six slots: a shorter or null input leaves the remaining attachments null, and
		// an input longer than six throws ArrayIndexOutOfBoundsException in the copy loop.
		String[] senderInfoCopy = new String[6];
		if(senderInfo != null)
		{
			for(int i=0; i<senderInfo.length; i++)
				senderInfoCopy[i] = senderInfo[i];
		}

		// The six attachments map to indexes 0 to 5 of the copy in this order.
		RpcContext.getContext().setAttachment("invoke.ospfName", senderInfoCopy[0]);
		RpcContext.getContext().setAttachment("invoke.nbrName", senderInfoCopy[1]);
		RpcContext.getContext().setAttachment("invoke.svrName", senderInfoCopy[2]);
		RpcContext.getContext().setAttachment("invoke.pluginId", senderInfoCopy[3]);
		RpcContext.getContext().setAttachment("invoke.connectId", senderInfoCopy[4]);
		RpcContext.getContext().setAttachment("invoke.menberNo", senderInfoCopy[5]);
	}


	@Override
	public Set<String> getAllCresIdentityNames() {
		return NettyChannel.getAllCresConnectionNames();
	}

	@Override
	public void setCurrentSharding(String sharding) {
		// Null or empty input is ignored and leaves any earlier sharding value in place;
		// clearCurrentSharding is the only way to remove it.
		if(null == sharding || sharding.length() == 0){
			return;
		}
		RpcContext.getContext().set("invoke.clientInfo", sharding);
	}

	@Override
	public void clearCurrentSharding() {
		RpcContext.getContext().remove("invoke.clientInfo");
	}

	@Override
	public String getCurrentSharding() {
		return (String)RpcContext.getContext().get("invoke.clientInfo");
	}
	
	@Override
	public void closeCurrentSharding() {
		// Stored with set, not as an attachment, so this flag stays in the local context;
		// reopenCurrentSharding flips the same key back to true.
		RpcContext.getContext().set("invoke.routerEnable", false);
	}

	@Override
	public void reopenCurrentSharding() {
		RpcContext.getContext().set("invoke.routerEnable", true);
	}

	@Override
	public void setTag(String tag) {
		RpcContext.getContext().setAttachment("default.tag", tag);
	}

	@Override
	public String getTag() {
		return RpcContext.getContext().getAttachment("default.tag");
	}

	@Override
	public void setForceUseTag(boolean forceUseTag) {
		// Stored as the string "true" or "false" because attachments hold only strings;
		// isForceUseTag parses it back.
		RpcContext.getContext().setAttachment("default.force.tag", String.valueOf(forceUseTag));
	}

	@Override
	public boolean isForceUseTag() {
		String val = RpcContext.getContext().getAttachment("default.force.tag");
		try{
			// A missing attachment or any text other than "true" (case-insensitive) gives false.
			return Boolean.parseBoolean(val);
		}catch (Exception e){
			logger.debug("上下文参数default.force.tag不是布尔类型",e);
			return false;
		}
	}

	@Override
	public void setAppReservedField(String appReserved) {
		// Empty input is ignored so an earlier value is not overwritten; the same rule applies to
		// the system, subsystem, branch and company setters below.
		if(StringUtils.isEmpty(appReserved)){
			return;
		}
		RpcContext.getContext().setAttachment("app.reserved", appReserved);
	}

	@Override
	public String getAppReservedField() {
		return RpcContext.getContext().getAttachment("app.reserved");
	}

	@Override
	public void setSystemNo(String systemNo){
		if(StringUtils.isEmpty(systemNo)){
			return;
		}
		RpcContext.getContext().setAttachment("invoke.systemNo",systemNo);
	}

	@Override
	public void setSubSystemNo(String subSystemNo){
		if(StringUtils.isEmpty(subSystemNo)){
			return;
		}
		RpcContext.getContext().setAttachment("invoke.subsystemNo",subSystemNo);
	}


	@Override
	public void setBranchNo(String branchNo){
		if(StringUtils.isEmpty(branchNo)){
			return;
		}
		RpcContext.getContext().setAttachment("invoke.branchNo",branchNo);
	}

	@Override
	public void setCompID(String compId){
		if(StringUtils.isEmpty(compId)){
			return;
		}
		RpcContext.getContext().setAttachment("invoke.compId",compId);
	}

	@Override
	public String getSystemNo(){
		return RpcContext.getContext().getAttachment("invoke.systemNo");
	}

	@Override
	public String getSubSystemNo(){
		return RpcContext.getContext().getAttachment("invoke.subsystemNo");
	}

	@Override
	public String getBranchNo(){
		return RpcContext.getContext().getAttachment("invoke.branchNo");
	}

	@Override
	public String getCompID(){
		return RpcContext.getContext().getAttachment("invoke.compId");
	}

	@Override
	public void setTimeout(int timeout) {
		// Zero or negative values are logged and dropped, so any earlier timeout stays; valid
		// values are stored as decimal text, for example 3000 becomes "3000".
		if (timeout <= 0) {
			logger.warn("超时时间应该大于0");
			return;
		}
		RpcContext.getContext().setAttachment("custom.timeout", timeout + "");
	}

	@Override
	public String getClientChannelCensoredByIAR() {
		return RpcContext.getContext().getAttachment("clientChannelCensoredByIAR");
	}

	@Override
	public void clearCurrentLogIdx() {
		LogIndexGenerator.remove();
	}

	@Override
	public boolean isReadWriteSplitting() throws UnSupportedException {
		try {
			// Any failure here, including a null result from ReadWriteCache, ends in the outer
			// catch and returns false, so callers never see an exception.
			String currFunctionId = (String)RpcContext.getContext().get("invoke.functionId");
			String appName = "";
			try{
				// The provider URL's "application" parameter is used first; a missing URL or empty
				// value falls back to the configured application name.
				appName = RpcContext.getContext().getUrl().getParameter("application");
				appName = StringUtils.isEmpty(appName) ? ConfigUtils.getAppName() : appName;
			} catch(Exception e){
				appName = ConfigUtils.getAppName();
			}
			ReadWriteEnum readWriteEnum = ReadWriteCache.get(appName,currFunctionId);
			return readWriteEnum.getBoolValue();
		}catch (Exception e){
			return false;
		}
	}


	@Override
	public String getEventWideIpMac() {
		String[] systemInfo = getSystemInfo();
		// the ip/mac entry is the 14th field of the system info
		if(null != systemInfo && systemInfo.length >= 14) {
			// Index 13 is the fourteenth element; shorter arrays return null instead of throwing.
			return systemInfo[13];
		}else {
			return null;
		}
	}

	private String[] getSystemInfo() {
		IEvent event = getEvent();
		if(null == event){
			return null;
		}
		String[] systemInfo = event.getStringArrayAttributeValue("80");
		// An empty array is reported as null, so callers only need to check for null and length.
		return null != systemInfo && systemInfo.length != 0 ? systemInfo :null;
	}

	@Override
	public void sendT3BySenderInfo(String[] sendInfo, String functionId, Object body, Map<String, Object> context) {
		T3Event event = new T3Event();
		// Context entries are written first, so the service alias and attribute "9" set afterwards
		// replace any entry that uses the same key.
		if(null != context && !context.isEmpty()){
			for(Map.Entry<String, Object> entry:context.entrySet()){
				// The setter is chosen by runtime type; a null value matches no instanceof test
				// and goes to the generic setAttributeValue.
				if(entry.getValue() instanceof Integer ){
					event.setIntegerAttributeValue(entry.getKey(), (Integer)entry.getValue());
				}else if(entry.getValue() instanceof String ){
					event.setStringAttributeValue(entry.getKey(), (String)entry.getValue());
				}else if(entry.getValue() instanceof String[] ){
					event.setStringArrayAttributeValue(entry.getKey(), (String[])entry.getValue());
				}else if(entry.getValue() instanceof byte[] ){
					event.setByteArrayAttributeValue(entry.getKey(), (byte[])entry.getValue());
				}else{
					event.setAttributeValue(entry.getKey(), entry.getValue());
				}
			}
		}
		event.setServiceAlias(functionId);
		event.setStringArrayAttributeValue("9", sendInfo);
		try {
			event.setEventBody(JsonUtils.getObjectMapper().writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new BaseRpcException(-5, new String[]{"json序列化错误。"});
		}
		// The same two-element requirement on sendInfo applies as in the three-argument overload.
		RpcUtils.send(sendInfo[1], event);
	}

	@Override
	public void sendT3ToCresByIdentityName(String identityName, String functionId, Object body,
			Map<String, Object> context) {
		T3Event event = new T3Event();
		if(null != context && !context.isEmpty()){
			for(Map.Entry<String, Object> entry:context.entrySet()){
				if(entry.getValue() instanceof Integer ){
					event.setIntegerAttributeValue(entry.getKey(), (Integer)entry.getValue());
				}else if(entry.getValue() instanceof String ){
					event.setStringAttributeValue(entry.getKey(), (String)entry.getValue());
				}else if(entry.getValue() instanceof String[] ){
					event.setStringArrayAttributeValue(entry.getKey(), (String[])entry.getValue());
				}else if(entry.getValue() instanceof byte[] ){
					event.setByteArrayAttributeValue(entry.getKey(), (byte[])entry.getValue());
				}else{
					event.setAttributeValue(entry.getKey(), entry.getValue());
				}
			}
		}
		try {
			event.setServiceAlias(functionId);
			// These writes come after the context entries, so attributes "10" and "11" from the
			// inbound event take precedence; a missing event throws NullPointerException here.
			event.setStringArrayAttributeValue("10", getSenderInfo());
			event.setIntegerAttributeValue("11",getEvent().getIntegerAttributeValue("11"));
			event.setEventBody(JsonUtils.getObjectMapper().writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new BaseRpcException(-5, new String[]{"json序列化错误。"});
		}
		RpcUtils.send(identityName, event);
	}

	@Override
	public void disableDownstreamTraceLogEvent() {
		// Held in the local context as the string "true", and resetDownstreamTraceLogEvent removes
		// it.
		RpcContext.getContext().set("trace.event.disabled", "true");
	}

	@Override
	public void resetDownstreamTraceLogEvent() {
		RpcContext.getContext().remove("trace.event.disabled");
	}

	@Override
	public void setTraceFlag(String traceFlag) {
		RpcContext.getContext().set("trace.flag",traceFlag);
	}

	@Override
	public String getTraceFlag() {
		Object traceFlag = RpcContext.getContext().get("trace.flag");
		// Anything other than a String under "trace.flag" is reported as null rather than cast.
		if(null != traceFlag && traceFlag instanceof String) {
			return (String)traceFlag;
		}
		return null;
	}

	@Override
	public void setPackVersion(int packVersion) {
		// Invalid versions throw IllegalArgumentException and leave the current attachment
		// unchanged; valid ones are stored as decimal text.
		if(!IPack.isCorrectPackVersion(packVersion)){
			throw new IllegalArgumentException("非法的Pack版本，正确的范围应该为{1,2}");
		}else{
			RpcContext.getContext().setAttachment("invoke.rpc.pack.version",packVersion+"");
		}
	}

	@Override
	public void resetTraceFlag() {
		RpcContext.getContext().remove("trace.flag");
	}

	@Override
	public void cleanProxyFlag() {
		// Both proxy markers are removed together so neither is left behind in the context.
		RpcContext.getContext().remove("rpcProxyInvokeDirectUrlFlag");
		RpcContext.getContext().remove("rpcProxyInvokeFlag");
	}

}

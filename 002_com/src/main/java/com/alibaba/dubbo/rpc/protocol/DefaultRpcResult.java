/*
 * RPC result that carries raw message bytes, a charset name and a camel-case flag alongside the
 * base result; these are plain accessors and nothing here reads or interprets the values.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.rpc.RpcResult;

public class DefaultRpcResult extends RpcResult {

	private static final long serialVersionUID = 5124498496810515504L;

	private byte[] msgBody;
	
	private String charset;
	
	private boolean camelCase;
	
	public byte[] getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(byte[] msgBody) {
		this.msgBody = msgBody;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the camelCase
	 */
	public boolean isCamelCase() {
		return camelCase;
	}

	/**
	 * @param camelCase the camelCase to set
	 */
	public void setCamelCase(boolean camelCase) {
		this.camelCase = camelCase;
	}

}

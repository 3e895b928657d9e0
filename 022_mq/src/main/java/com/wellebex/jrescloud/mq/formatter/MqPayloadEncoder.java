package com.wellebex.jrescloud.mq.formatter;

/**
 * 编码数据格式   Object-->byte[]
 *
 */
public interface MqPayloadEncoder {

	/**
	 * 编码
	 * @param object   数据
	 * @param packet   报文模版名
	 * @return         编码后结果
	 */
	byte[] encode(Object object, String packet) throws Exception;
}

package com.wellebex.jrescloud.mq.formatter;

/**
 *  解码数据格式   byte[]-->Object
 *
 */
public interface MqPayloadDecoder {
    /**
     * 解码
     * @param payload   数据
     * @param packet   报文模版名
     * @param type  解码类型
     * @return  解码后结果
     */
	Object decode(byte[] payload, String packet, Class<?> type) throws Exception;
}

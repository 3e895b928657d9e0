package com.wellebex.jrescloud.mq.entrust.service;

import com.wellebex.jrescloud.mq.entrust.model.MqMsg;

import java.util.List;
import java.util.Map;

/**
 * 消息MQ消息表业务层
 *
 */
public interface MqMsgService {

	/**
	 * 新增消息
	 * @param msg 消息信息
	 * @param needCheckInst 是否需要进行实例检查
	 */
	void insert(MqMsg msg, boolean needCheckInst);

	/**
	 * 查询可发送消息
	 *
	 * @param params 参数列表
	 * @return 消息结果组
	 */
	List<MqMsg> queryCanSendMsg(Map<String, String>  params) ;

	/**
	 * 删除历史消息
	 *
	 * @param params 参数列表
	 */
	void deleteHis(Map<String, Object>  params);

	/**
	 * 批量更新
	 *
	 * @param list 需要更新的消息列表
	 */
	void update(List<MqMsg> list);

}

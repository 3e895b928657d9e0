/*
 * Stores outgoing messages in a table named by GenerateTableName and returns the batches a resend
 * task works on. At start-up it can create that table and its three indexes, tolerating ones that
 * already exist. Insert, query, update and delete each set the same table name before delegating
 * to MqMsgMapper.
 */
package com.wellebex.jrescloud.mq.entrust.service.impl;

import com.github.pagehelper.PageHelper;
import com.wellebex.jrescloud.mq.entrust.GenerateTableName;
import com.wellebex.jrescloud.mq.entrust.mapper.MqMsgMapper;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.entrust.service.MqMsgService;

import java.sql.SQLSyntaxErrorException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class MqMsgServiceImpl implements MqMsgService, InitializingBean {
	static Logger logger = LoggerFactory.getLogger(MqMsgServiceImpl.class);

	/**
	 * When false, start-up skips all table and index creation.
	 */
	@Value("${hs.mq.createTable:true}")
	private boolean autoCreateTable;
	@Value("${hs.mq.retrySendRows:1000}")
	//每次补偿任务上送的消息数量
	private int retrySendRows;
	@Autowired
	private MqMsgMapper mqMsgMapper;
	@Autowired
	private GenerateTableName generateTableName;

	/**
	 * MANDATORY makes Spring throw if no transaction is active, so the row is written inside the
	 * caller's transaction and rolls back with it.
	 */
	@Transactional(propagation = Propagation.MANDATORY, rollbackFor = Exception.class)
	public void insert(MqMsg mqMsg, boolean autoCommit) {
		mqMsg.setTableName(generateTableName.getTableName());
		mqMsgMapper.insert(mqMsg);
	}

	@Override
	public List<MqMsg> queryCanSendMsg(Map<String, String> param) {

		// Limits the next mapper query to the first retrySendRows rows, with a total count; it
		// must directly precede select, and the caller's map gains tableName.
		PageHelper.offsetPage(0, retrySendRows, true);
		param.put("tableName", generateTableName.getTableName());
		return mqMsgMapper.select(param);
	}

	@Override
	public void update(List<MqMsg> mqMsgs) {
		for (MqMsg mqMsg:mqMsgs) {
			mqMsg.setTableName(generateTableName.getTableName());
			mqMsgMapper.update(mqMsg);
		}
	}

	@Override
	public void deleteHis(Map<String, Object> param) {
		param.put("tableName", generateTableName.getTableName());
		mqMsgMapper.delete(param);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (autoCreateTable) {
			logger.debug("按需自动创建表mq_msgsend");
			try{
				mqMsgMapper.createTableIfNotExists(generateTableName.getTableName());
			}catch (Exception e){
				// A syntax error as the cause is read as the table having been created by another
				// node and only logged; any other failure aborts bean start-up.
				Throwable cause = e.getCause();
				if(cause instanceof SQLSyntaxErrorException){
					logger.warn("消息表已经被其它节点创建", e);
				}else throw e;
			}
			Map<String, String> param = new HashMap<>(8);
			param.put("tableName", generateTableName.getTableName());
			param.put("indexSuffix", generateTableName.getIndexSuffix());
			try{
				mqMsgMapper.createIndex1IfNotExists(param);
			}catch (Exception e){
				// Index errors are never rethrown: matching messages mean the index exists,
				// anything else is logged and start-up goes on.
				if(e.getMessage().contains("Duplicate key") || e.getMessage().contains("要执行的")){
					// 已经存在，不用管。
				}else {
					logger.error("发生索引已存在以外的异常", e);
				}
			}
			try {
				mqMsgMapper.createIndex2IfNotExists(param);
			} catch (Exception e) {
				if (e.getMessage().contains("Duplicate key") || e.getMessage().contains("要执行的")) {
					// 已经存在，不用管。
				} else {
					logger.error("发生索引已存在以外的异常", e);
				}
			}
			try{
				mqMsgMapper.createIndex3IfNotExists(param);
			} catch (Exception e) {
				if(e.getMessage().contains("Duplicate key") || e.getMessage().contains("要执行的")){
					// 已经存在，不用管。
				}else {
					logger.error("发生索引已存在以外的异常", e);
				}
			}

		}
	}
}

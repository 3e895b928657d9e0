/*
 * MyBatis mapper for the stored message table: insert, query, update and delete rows, and create
 * the table and three indexes on demand. The table name is not fixed; callers pass it in each
 * entity or parameter map under tableName.
 */
package com.wellebex.jrescloud.mq.entrust.mapper;

import com.wellebex.jrescloud.mq.entrust.model.MqMsg;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MqMsgMapper {
	void insert(MqMsg mqMsg);

	List<MqMsg> select(Map<String, String> param);

	void createTableIfNotExists(@Param("tableName") String tableName);

	void createIndex1IfNotExists(Map<String, String> param);

	void createIndex2IfNotExists(Map<String, String> param);

	void createIndex3IfNotExists(Map<String, String> param);

	/**
	 * 删除历史消息
	 * @param param
	 */
	void delete(Map<String, Object> param);

	/**
	 * 更新记录
	 * @param mqMsg
	 */
	void update(MqMsg mqMsg);
}

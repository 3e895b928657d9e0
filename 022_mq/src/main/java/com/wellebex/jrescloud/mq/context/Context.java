package com.wellebex.jrescloud.mq.context;

import org.springframework.context.EnvironmentAware;

/**
 * MQ上下文解析器
 */
public interface Context extends EnvironmentAware {

    /**
     * 消息队列上下文解析
     */
	void parse();

}

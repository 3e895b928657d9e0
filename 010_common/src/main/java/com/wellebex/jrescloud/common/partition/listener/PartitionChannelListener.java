/*
 * Routes each channel event by the description on its source. Main rule data is parsed into a
 * PartitionRule and stored in PartitionContext, file rule data into a set of lines, and a remove
 * event drops the entry by source name. Events with a blank path, with no description or with any
 * other description are ignored.
 */
package com.wellebex.jrescloud.common.partition.listener;

import com.wellebex.jrescloud.common.event.ChannelEvent;
import com.wellebex.jrescloud.common.event.ChannelEventSource;
import com.wellebex.jrescloud.common.listener.ChannelListener;
import com.wellebex.jrescloud.common.partition.manager.PartitionManager;
import com.wellebex.jrescloud.common.partition.support.PartitionContext;
import com.wellebex.jrescloud.common.partition.support.PartitionRule;
import com.wellebex.jrescloud.common.partition.support.StringUtils;

import java.util.Set;

public class PartitionChannelListener implements ChannelListener {

    /**
     * True only when the event carries both a channel and a base rule file path, and any exception
     * from these getters counts as false; the negated result is handed to PartitionContext.
     */
    private boolean isEventWithChannel(ChannelEvent event) {
        try {
            return  null != event.getChannel() && null != event.getBaseRuleFilePath();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 通知回调
     *
     * @param event
     */
    @Override
    public void notify(ChannelEvent event) {
        // Assumes the source is a ChannelEventSource; any other source throws ClassCastException
        // here.
        ChannelEventSource source = (ChannelEventSource)event.getSource();
        String data = event.getData();
        // 获取索引
        String path = source.getPath();
        // 获取对应描述
        ChannelEventSource.Desc desc = source.getDesc();
        // 判空
        if (StringUtils.isBlank(path) || desc == null) {
            return;
        }
        // 寻找操作区域
        if (desc == ChannelEventSource.Desc.RULE_MAIN) {
            // Any type other than DATA_REMOVE is treated as new or changed data; parseRules gives
            // null on bad data, and that null is passed to updateRoot as it is.
            if (ChannelEvent.Type.DATA_REMOVE.equals(event.getType())) {
                PartitionContext.removeRule(source.getName(), !isEventWithChannel(event));
            } else {
                // 解析数据
                PartitionRule rule = PartitionManager.getInstance().parseRules(source.getName(), data,
                    event.getChannel(), event.getBaseRuleFilePath());
                // 更新值
                PartitionContext.updateRoot(rule, !isEventWithChannel(event));
            }
        } else if (desc == ChannelEventSource.Desc.RULE_FILE) {
            if (ChannelEvent.Type.DATA_REMOVE.equals(event.getType())) {
                PartitionContext.removeFileRule(source.getName());
            } else {
                // 解析数据
                Set<String> newRules = PartitionManager.getInstance().parseFileRules(source.getName(), data);
                // 更新
                PartitionContext.updateFileRules(source.getName(), newRules);
            }
        }
    }
}

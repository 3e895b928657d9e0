/*
 * Contract for one trace record, whose implementations return its serialized form as type T.
 */
package com.wellebex.jrescloud.trace.channel.segment;

public interface Segment<T> {

    /**
     * 构造链路日志中的Segment
     * @return 返回链路日志类型的序列化结果
     */
    T bulidSegment();

}

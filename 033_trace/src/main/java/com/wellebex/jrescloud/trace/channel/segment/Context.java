/*
 * Maps a ModuleType to the segment class that renders it and returns that segment's JSON: client
 * receive and send go to the exit end and start segments, and server receive and send go to the
 * entry start and end segments.
 */
package com.wellebex.jrescloud.trace.channel.segment;

import com.wellebex.jrescloud.trace.constant.ModuleType;
import com.wellebex.jrescloud.trace.context.AbstractSpan;

public class Context {

    /**
     * 根据类型构造Segment
     */
    public static String buildSegment(AbstractSpan span, ModuleType moduleType) {
        if (moduleType == ModuleType.CLIENT_RECEIVE) {
            return new ExitEndSegment(span).bulidSegment();
        } else if (moduleType == ModuleType.CLIENT_SEND) {
            return new ExitStartSegment(span).bulidSegment();
        } else if (moduleType == ModuleType.SERVER_RECEIVE) {
            return new EntryStartSegment(span).bulidSegment();
        } else if (moduleType == ModuleType.SERVER_SEND) {
            return new EntryEndSegment(span).bulidSegment();
        }
        // Any other module type, including null, returns null rather than throwing.
        return null;
    }

}

package com.wellebex.jrescloud.rpc.filter;

/**
 * Swaps over-sized event messages for a marker and gives the original back by its marker.
 */
public interface RpcEventFilter {

    String getOverSizedMessageMarker(RpcEventFilterContext context, byte[] message);

    byte[] getOriginalMessageByMarker(RpcEventFilterContext context, String marker);
}

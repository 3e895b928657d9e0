/*
 * Records trace event payloads for event ids that were marked in advance. All state is static and
 * shared across threads through concurrent collections. A caller marks an id with
 * markEventIdEnable, then cacheRequestEvent or cacheResponseEvent stores the bytes only if that
 * mark is still present, and getEventAndRemove later takes the payload out and clears what remains
 * for that id.
 */
package com.wellebex.jrescloud.trace.context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TraceEventCache {

    /**
     * Payloads stay here per event id until getEventAndRemove takes them out; a null payload is
     * never stored.
     */
    private static Map<Long, byte[]> requestEventMap = new ConcurrentHashMap<Long, byte[]>();

    private static Map<Long, byte[]> responseEventMap = new ConcurrentHashMap<Long, byte[]>();

    /**
     * An id must be in these sets before any caching call takes effect for it; otherwise that call
     * is a no-op.
     */
    private static Set<Long> toCacheRequestId = new CopyOnWriteArraySet<Long>();
    private static Set<Long> toCacheResponseId = new CopyOnWriteArraySet<Long>();
    
    private static Map<Long, String> requestDstMap = new ConcurrentHashMap<Long, String>();

    public static void markEventIdEnable(Long eventId, Boolean isRequest){
        if(null == eventId){
            return;
        }
        if(isRequest){
            toCacheRequestId.add(eventId);
        }else{
            toCacheResponseId.add(eventId);
        }
    }
    
    /**
     * Consumes the mark even when event is null, so each mark allows one caching attempt; a repeat
     * call for the same id is ignored.
     */
    public static void cacheResponseEvent(Long eventId, byte[] event){
        if(null == eventId || !toCacheResponseId.contains(eventId)){
            return;
        }
        if(null != event){
            responseEventMap.put(eventId, event);    
        }
        toCacheResponseId.remove(eventId);
    }

    public static String getDestinationWithRequestId(Long requestEventId) {
        return requestDstMap.get(requestEventId);
    }

	public static void cacheRequestEvent(Long eventId, byte[] event) {
        if(null == eventId || !toCacheRequestId.contains(eventId)){
            return;
        }
        if(null != event){
            requestEventMap.put(eventId, event);    
        }
        toCacheRequestId.remove(eventId);
    }
    /**
     * Unlike cacheRequestEvent, this keeps the mark, so a later cacheRequestEvent for the same id
     * can still store its payload.
     */
    public static void cacheRequestDstOnly(Long eventId, String dst) {
        if(null == eventId || !toCacheRequestId.contains(eventId)){
            return;
        }
        if(null != dst){
            requestDstMap.put(eventId, dst);
        }
    }
    /**
     * Clears the mark and the stored payload on the chosen side, and on the request side also the
     * destination; returns null when nothing was cached.
     */
    public static byte[] getEventAndRemove(Long id, Boolean isRequest){
        if(isRequest){
            toCacheRequestId.remove(id);
            requestDstMap.remove(id);
            if(requestEventMap.containsKey(id)){
                return requestEventMap.remove(id);
            }
        }
        if(!isRequest){
            toCacheResponseId.remove(id);
            if(responseEventMap.containsKey(id)){
                return responseEventMap.remove(id);
            }
        }
        return null;
    }
}

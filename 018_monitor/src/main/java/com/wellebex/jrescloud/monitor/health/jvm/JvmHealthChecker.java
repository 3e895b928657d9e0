/*
 * Turns the GC state kept in JvmInfoCache into a health result. If no refresh has completed yet,
 * it first asks the JvmHealthCheckerService bean to fill the cache. It then reports an error when
 * the old-generation warning queue, or failing that the young-generation one, holds entries, and
 * normal otherwise. Any exception, including a failed bean lookup, becomes an unknown result with
 * the exception message appended.
 */
package com.wellebex.jrescloud.monitor.health.jvm;

import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;
import com.wellebex.jrescloud.monitor.health.jvm.entity.GcDetail;
import com.wellebex.jrescloud.monitor.health.jvm.entity.JvmInfoCache;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

public class JvmHealthChecker implements HealthCheck {

    @Override
    public HealthInfo check() throws Exception {
        HealthInfo errorInfo;

        try {
            if (!JvmInfoCache.isInitialized()) {
                JvmHealthCheckerService jvmHealthCheckerService = SpringUtils.getBean(JvmHealthCheckerService.class);
                jvmHealthCheckerService.refreshCache();
            }

            Map<String, Object> info = JvmInfoCache.toInfoMap();
            // Old-GC warnings are checked first; the young queue is consulted only when the old
            // one yields nothing.
            errorInfo = buildErrorIfExist(info,"old_gc_info","warning_gc_info");
            if(null != errorInfo){
                return errorInfo;
            }else {
                errorInfo = buildErrorIfExist(info,"young_gc_info","warning_young_gc_info");
                if(null != errorInfo){
                    return errorInfo;
                }
            }

            return HealthInfo.buildNormal(JvmInfoCache.toInfoMap());
        }catch (Exception e){
            return HealthInfo.buildUnknow("jvm信息未知"+e.getMessage());
        }
    }

    /**
     * Returns null unless info[parentName][queueName] exists as a non-empty ConcurrentLinkedDeque;
     * a missing key or a value of another type counts as no warning. On a hit, the whole info map,
     * not just the queue, becomes the error detail.
     */
    protected  HealthInfo  buildErrorIfExist(Map<String, Object> info, String parentName,String queueName){
        if(!info.containsKey(parentName)){
            return  null;
        }
        if(!(info.get(parentName) instanceof Map)){
            return  null;
        }
        Map<String,Object> parentInfo = (Map<String,Object>)info.get(parentName);
        if(!parentInfo.containsKey(queueName)){
            return  null;
        }

        if(!(parentInfo.get(queueName) instanceof ConcurrentLinkedDeque)){
            return  null;
        }

        ConcurrentLinkedDeque<GcDetail> warning = (ConcurrentLinkedDeque<GcDetail>)parentInfo.get(queueName);

        if (warning.size() > 0) {
            return  HealthInfo.buildError("GC Warning", info);
        }else {
            return  null;
        }
    }
}

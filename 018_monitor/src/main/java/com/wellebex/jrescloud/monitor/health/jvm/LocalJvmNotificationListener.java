/*
 * Receives JMX notifications from a garbage collector bean and records each old or young
 * collection in JvmInfoCache. For a GC notification, it decodes the payload and classifies the
 * collection. It then builds a GcDetail holding the cause, duration, time, and per-generation
 * memory before and after, and adds it to the cache. Finally it triggers a refresh on the
 * JvmHealthCheckerService bean so the totals match the new event.
 */
package com.wellebex.jrescloud.monitor.health.jvm;

import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.monitor.health.jvm.entity.GcDetail;
import com.wellebex.jrescloud.monitor.health.jvm.entity.JvmInfoCache;
import com.wellebex.jrescloud.monitor.util.JvmUtil;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalJvmNotificationListener implements NotificationListener {

    private static final Log logger = LogFactory.getLog(LocalJvmNotificationListener.class);

    public void register(NotificationEmitter mbean) {
        // No filter and no handback are given, so every notification from the bean arrives and
        // filtering happens in handleNotification.
        mbean.addNotificationListener(this, null, null);
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if(JvmUtil.isNotGcNotification(notification)){
            return;
        }

        try {
            CompositeData cd = (CompositeData) notification.getUserData();
            GarbageCollectionNotificationInfo notificationInfo
                    = GarbageCollectionNotificationInfo.from(cd);
            String gcCause = notificationInfo.getGcCause();
            String gcAction = notificationInfo.getGcAction();
            // Old-GC classification uses both cause and action, while young-GC classification uses
            // only the action; collections matching neither are dropped.
            boolean isOldGc = JvmUtil.isOldGcNotification(gcCause, gcAction);
            if(!isOldGc && !JvmUtil.isYoungGcNotification(gcAction)){
                return;
            }

            GcDetail currentGcInfo = resolveGcDetail(gcCause, notificationInfo.getGcInfo());

            JvmInfoCache.addGcInfo(currentGcInfo,isOldGc);

            //同步刷新JvmHealthMonitorRunnable缓存内容
            try {
                // A failed lookup or refresh is ignored here, so the event already added stays in
                // the cache even when the totals are not refreshed.
                JvmHealthCheckerService jvmHealthCheckerService = SpringUtils.getBean(JvmHealthCheckerService.class);
                jvmHealthCheckerService.refreshCache();
            }catch (Exception e){}

        }catch (Exception e){
            // Any other failure, such as a payload that does not decode, is logged with its stack
            // trace, and the event is not recorded.
            logger.warn("Exception during listening jvm info. ",e);
        }
    }

    /**
     * occurTime is the moment the notification is handled, not when the collection started.
     */
    protected GcDetail resolveGcDetail(String gcCause,GcInfo gcInfo){
        LocalDateTime currentTime = LocalDateTime.now();
        long duration = gcInfo.getDuration();

        GcDetail detail = new GcDetail();
        detail.setGcCause(gcCause);
        detail.setGcDuration(duration);
        detail.setOccurTime(currentTime);

        Map<String, MemoryUsage> before = gcInfo.getMemoryUsageBeforeGc();
        Map<String, MemoryUsage> after = gcInfo.getMemoryUsageAfterGc();

        BigDecimal beforeB;
        BigDecimal afterB;
        for(String genName : JvmInfoCache.getAllGenNames()) {
            if(!JvmUtil.isOldGen(genName) && ! JvmUtil.isYoungGen(genName)  && !JvmUtil.isMetaGen(genName)){
                continue;
            }

            // Each generation name from the cache must appear in both usage maps; a missing one
            // throws NullPointerException, which reaches handleNotification's catch and drops the
            // event. Used and committed sizes are converted to megabytes by JvmUtil.bytesToMb.
            beforeB = JvmUtil.bytesToMb(before.get(genName).getUsed());
            afterB = JvmUtil.bytesToMb(after.get(genName).getUsed());
            detail.addGenUsageChangesAfterGc(genName, beforeB, afterB);
            beforeB = JvmUtil.bytesToMb(before.get(genName).getCommitted());
            afterB = JvmUtil.bytesToMb(after.get(genName).getCommitted());
            detail.addGenCommitChangesAfterGc(genName, beforeB, afterB);
        }
        return detail;
    }
}

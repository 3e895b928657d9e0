/*
 * Keeps JvmInfoCache current with GC totals and generation names. A single-thread scheduler
 * refreshes immediately on construction and then at the configured scan interval. The health
 * checker and the GC notification listener call the same synchronized refresh on demand. The first
 * refresh records memory-pool names, and every refresh updates old and young collector names,
 * total times and counts, attaching one notification listener per collector kind once the matching
 * generation names are known.
 */
package com.wellebex.jrescloud.monitor.health.jvm;

import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.monitor.health.jvm.entity.JvmInfoCache;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;
import com.wellebex.jrescloud.monitor.util.JvmUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.NotificationEmitter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JvmHealthCheckerService {

    private static final Log logger = LogFactory.getLog(JvmHealthCheckerService.class);

    /**
     * A single worker thread, so scheduled refreshes never run alongside each other.
     */
    private ScheduledExecutorService executor =  new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("jvmHealthCheck"));
    /**
     * Each listener field is set at most once, inside the synchronized refreshCache, and never
     * cleared.
     */
    private LocalJvmNotificationListener oldGcListener;
    private LocalJvmNotificationListener youngGcListener;

    public JvmHealthCheckerService(){
        // Delay 0 runs the first refresh at once. The interval comes from JvmInfoCache and must be
        // positive, or scheduleAtFixedRate throws IllegalArgumentException and the bean cannot be
        // created. At fixed rate, a run that overruns delays the next one rather than overlapping
        // it.
        executor.scheduleAtFixedRate(new JvmHealthMonitorRunnable(),0,JvmInfoCache.getScanInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized because the scheduler thread, health requests and GC notification threads all
     * call it. Generation names are gathered before collectors are processed, since listener
     * registration needs them. The cache is marked initialized only after both steps succeed; an
     * exception is logged and leaves it unmarked, so the next call retries the first-time pool
     * scan.
     */
    public synchronized void refreshCache(){
        try {
            List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
            refreshGenInfoAtFirstTime(memoryPoolMXBeans);

            List<GarbageCollectorMXBean> gcMbeans = ManagementFactory.getGarbageCollectorMXBeans();
            refreshGenInfo(gcMbeans);
            JvmInfoCache.markAsInitialized();
        }catch (Exception e){
            logger.warn("Exception during analysing jvm health info. "+e.getMessage() );
        }
    }

    protected void refreshGenInfo(List<GarbageCollectorMXBean> gcMbeans){
        if(null == gcMbeans){
            return;
        }

        boolean isOldGc;
        // Collectors that JvmUtil classifies as neither old nor young are skipped; for the rest,
        // the totals are overwritten on every pass.
        for(GarbageCollectorMXBean gcMbean :  gcMbeans){
            isOldGc = JvmUtil.isOldGcCollector(gcMbean.getName());
            if(!isOldGc && !JvmUtil.isYoungGcCollector(gcMbean.getName())){
                continue;
            }

            refreshGcInfo(gcMbean, isOldGc);
            registerListenerAtFirstTime(gcMbean,isOldGc);
        }
    }


    /**
     * A listener is attached only when the bean can emit notifications and the matching generation
     * name is already known; otherwise registration is tried again on the next refresh.
     */
    private void registerListenerAtFirstTime(GarbageCollectorMXBean gcMbean,boolean isOld){
        if(isOld) {
            if (null != oldGcListener) {
                return;
            }
            if (gcMbean instanceof NotificationEmitter && StringUtils.isNotEmpty(JvmInfoCache.getOldGenName())) {
                oldGcListener = new LocalJvmNotificationListener();
                oldGcListener.register((NotificationEmitter) gcMbean);
            }
        }else{
            if(null != youngGcListener){
                return;
            }
            if (gcMbean instanceof NotificationEmitter &&
                    JvmInfoCache.getYoungGenNames().size() > 0) {
                youngGcListener = new LocalJvmNotificationListener();
                youngGcListener.register((NotificationEmitter) gcMbean);
            }
        }
    }

    protected void refreshGcInfo(GarbageCollectorMXBean gcMbean,boolean isOldGc){
            if(isOldGc) {
                JvmInfoCache.setOldGcCollectorName(gcMbean.getName());
                JvmInfoCache.setOldGcTotalTime(gcMbean.getCollectionTime());
                JvmInfoCache.setOldGcTotalCounts(gcMbean.getCollectionCount());
            }else{
                JvmInfoCache.setYoungGcCollectorName(gcMbean.getName());
                JvmInfoCache.setYoungGcTotalTime(gcMbean.getCollectionTime());
                JvmInfoCache.setYoungGcTotalCounts(gcMbean.getCollectionCount());
            }
    }

    /**
     * Runs only until the cache is initialized. Every old, young or metaspace pool name joins the
     * full name list. The old name is a single value, so with several matches the last one wins,
     * while young names accumulate.
     */
    protected void refreshGenInfoAtFirstTime(List<MemoryPoolMXBean> memoryPoolMXBeans){
        if(null == memoryPoolMXBeans || JvmInfoCache.isInitialized()){
            return;
        }

        String name = "";
        for(MemoryPoolMXBean mbean : memoryPoolMXBeans){
            name = mbean.getName();
            if(!JvmUtil.isOldGen(name) && !JvmUtil.isYoungGen(name) && !JvmUtil.isMetaGen(name)){
                continue;
            }

            JvmInfoCache.addGenName(name);
            if(JvmUtil.isOldGen(name)){
                JvmInfoCache.setOldGenName(name);
            }else if(JvmUtil.isYoungGen(name)){
                JvmInfoCache.addYoungGenName(name);
            }
        }
    }

    /**
     * Stops later scans; a refresh already running is allowed to finish.
     */
    public void shutdown(){
        if(null != executor){
            executor.shutdown();
        }
    }


    protected class JvmHealthMonitorRunnable implements Runnable{
        @Override
        public void run() {
            // refreshCache catches its own exceptions, so a failed scan does not cancel the
            // repeating task.
            refreshCache();
        }
    }
}

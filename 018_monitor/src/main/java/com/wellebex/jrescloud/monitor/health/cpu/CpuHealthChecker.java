/*
 * Reports process CPU load, CPU time, processor count and per-collector GC time through the
 * HealthCheck interface. It relies on the com.sun.management extension of the operating system
 * MXBean; on JVMs without that extension it returns an unknown result instead.
 */
package com.wellebex.jrescloud.monitor.health.cpu;

import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuHealthChecker implements HealthCheck {

    @Override
    public HealthInfo check() throws Exception {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if(os instanceof com.sun.management.OperatingSystemMXBean){
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean)os;
            double cpuLoad = sunOs.getProcessCpuLoad();
            long time = sunOs.getProcessCpuTime();
            int count  = sunOs.getAvailableProcessors();
            Map<String,Object> detail = new HashMap<>();
            // getProcessCpuLoad returns a fraction, so 0.1234 becomes 12.34 and is formatted with
            // the default locale's number format. A negative value, reported when the load is
            // unavailable, stays negative after scaling.
            detail.put("load", NumberFormat.getNumberInstance().format(cpuLoad * 100));
            // CPU time is in nanoseconds, while gc_time below is each collector's accumulated
            // milliseconds.
            detail.put("time",time);
            detail.put("count",count);

            List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
            List<Map<String,Object>> gcInfo = new ArrayList<>();
            Map<String,Object> g = null;
            if(list != null) {
                for (GarbageCollectorMXBean bean : list) {
                    g = new HashMap<>(2);
                    g.put("gc_name", bean.getName());
                    g.put("gc_time", bean.getCollectionTime());
                    gcInfo.add(g);
                }
                detail.put("gc_info", gcInfo);
            }
            return HealthInfo.buildNormal(detail);
        }
        return HealthInfo.buildUnknow("cpu信息未知");
    }

    /**
     * Returns null when the platform bean lacks the extension, so callers must check before use.
     */
    public com.sun.management.OperatingSystemMXBean getSunOs(){
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if(os instanceof com.sun.management.OperatingSystemMXBean) {
            return (com.sun.management.OperatingSystemMXBean)os ;
        }
        return null;
    }
}

/*
 * Reports heap health from the JVM Runtime figures, marking the result as an error when less than
 * 2 MiB of heap can still be claimed. getRunTime hands the same Runtime to the memory metrics
 * channel.
 */
package com.wellebex.jrescloud.monitor.health.mem;

import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;

import java.util.HashMap;
import java.util.Map;

public class MemoryHealthChecker implements HealthCheck {

    @Override
    public HealthInfo check() throws Exception {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.freeMemory() ;
        long total = runtime.totalMemory();
        long max = runtime.maxMemory();

        // 最少预留2M堆空间
        boolean ok = max - (total - free) > 2048L * 1024L;

        Map<String, Object> mem = new HashMap<>(4);
        mem.put("free", free);
        mem.put("max", max);
        mem.put("total", total);
        mem.put("used", total - free);
        HealthInfo info = null;
        if(ok){
            info = HealthInfo.buildNormal(mem);
        }else{
            info = HealthInfo.buildError("剩余使用内存不足2M", mem);
        }
        return info;
    }

    public Runtime getRunTime(){
        return Runtime.getRuntime();
    }
}

/*
 * Health check that reports the backlog of Log4j2 asynchronous logging. For async loggers it gives
 * the ring buffer's size, free slots and estimated heap footprint; for each AsyncAppender it gives
 * the queue's used and free slots and estimated footprint. check puts both maps under "ringBuffer"
 * and "asyncAppender" and builds a normal health result from them, since getRingBufferInfo and
 * each appender entry log their failures instead of throwing. The ring buffer admin is found once
 * and cached, and both footprints come from private library fields read by reflection and sized
 * with RamUsageEstimator.
 */
package com.wellebex.jrescloud.monitor.health.log;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.wellebex.jrescloud.monitor.api.health.HealthCheck;
import com.wellebex.jrescloud.monitor.api.health.HealthInfo;
import com.lmax.disruptor.RingBuffer;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.async.AsyncLoggerConfig;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.jmx.RingBufferAdmin;

public class JresLoggersInfoHealthChecker implements HealthCheck {

    private static final Log logger = LogFactory.getLog(JresLoggersInfoHealthChecker.class);
    /**
     * Stays null while no AsyncLoggerConfig exists, and in that case each call searches again.
     */
    private RingBufferAdmin admin = null;
    /**
     * Captured when the checker is built; each lookup reads the configuration this context holds
     * at call time.
     */
    private LoggerContext ctx = LoggerContext.getContext(false);

    /**
     * With no async logger, the admin is null and the first put throws NullPointerException, which
     * is logged and leaves the map empty. A failure in jvmSize keeps the two entries already put.
     */
    protected Map<String, String> getRingBufferInfo(){
        Map<String, String> ringBufferInfo = new HashMap<>(3);
        try {
            ringBufferInfo.put("size", getRingBufferAdmin().getBufferSize() + "");
            ringBufferInfo.put("remainingSize", getRingBufferAdmin().getRemainingCapacity() + "");
            // This must follow the getRingBufferAdmin calls above, because getRingBufferMemory
            // reads the admin field directly.
            ringBufferInfo.put("jvmSize", getRingBufferMemory());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return ringBufferInfo;
    }

    protected Map<String, Map<String, String>> getAsyncAppenderInfo(){
        Map<String, AsyncAppender> appenderMap = getAsyncAppenders();
        return getAsyncAppenderInfo(appenderMap);
    }

    /**
     * Returns the admin of the first AsyncLoggerConfig in the configuration's logger map. The
     * class-level lock makes concurrent first calls search one at a time, and the second null
     * check stops a thread that waited from creating another admin.
     */
    protected RingBufferAdmin getRingBufferAdmin(){
        if(null != admin){
            return admin;
        }
        synchronized (JresLoggersInfoHealthChecker.class){
            if(null != admin){
                return admin;
            }
            for(Iterator<LoggerConfig> iterator = ctx.getConfiguration().getLoggers().values().iterator(); iterator.hasNext(); ) {
                LoggerConfig config = iterator.next();
                if(config instanceof AsyncLoggerConfig){
                    AsyncLoggerConfig async = (AsyncLoggerConfig)config;
                    admin = async.createRingBufferAdmin(ctx.getName());
                    return admin;
                }
            }
        }
        return admin;
    }

    /**
     * Reads RamUsageEstimator's target from the admin's private ringBuffer field, so it relies on
     * that field name in the Log4j2 library. A buffer whose free capacity equals its size holds no
     * events and reports 0MB without sizing.
     */
    protected String getRingBufferMemory() {
        try {
            //获取ringBuffer对象属性
            Field ringBufferField = RingBufferAdmin.class.getDeclaredField("ringBuffer");
            ringBufferField.setAccessible(true);
            RingBuffer<?> ringBuffer = (RingBuffer<?>) ringBufferField.get(admin);
            if(ringBuffer.remainingCapacity() ==  ringBuffer.getBufferSize()){
                return "0MB";
            }
            long totalSize = RamUsageEstimator.sizeOf(ringBuffer);
            // Divides bytes by 1024×1024, rounds half-up to 4 decimals and strips trailing zeros,
            // so 3145728 bytes gives 3MB and 1572864 gives 1.5MB.
            String size = new BigDecimal(totalSize).divide(new BigDecimal(1048576), 4, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
            return size + "MB";
        } catch (Exception e) {
            // Wraps any reflection or sizing failure; getRingBufferInfo catches it and logs the
            // message.
            throw new IllegalStateException("Failed to get ring buffer memory, " + e.getMessage(), e);
        }
    }

    protected Map<String, AsyncAppender> getAsyncAppenders(){
        Map<String, AsyncAppender> appenderMap = new HashMap<>(3);
        ctx.getConfiguration().getAppenders().forEach((name, appender) ->{
            if(appender instanceof AsyncAppender){
                appenderMap.put(name, (AsyncAppender)appender);
            }
        });
        return appenderMap;
    }

    /**
     * Reads each appender's private queue by reflection. A failure for one appender is logged and
     * that appender is left out while the others are still reported. An empty queue reports 0MB
     * without sizing, and larger ones use the same megabyte format as the ring buffer.
     */
    protected Map<String, Map<String, String>> getAsyncAppenderInfo(Map<String, AsyncAppender> appenderMap){
        Map<String, Map<String, String>> appenderInfos = new HashMap<>(appenderMap.size());
        appenderMap.forEach((name, appender) ->{
            try {
                //获取queue队列成员属性
                Field field = AsyncAppender.class.getDeclaredField("queue");
                field.setAccessible(true);
                BlockingQueue<LogEvent> queue = (BlockingQueue<LogEvent>)field.get(appender);
                //计算队列内存大小
                String size = "";
                if(queue.size() == 0){
                    size = "0MB";
                }else{
                    long totalSize = RamUsageEstimator.sizeOf(queue);
                    size = new BigDecimal(totalSize).divide(new BigDecimal(1048576), 4, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "MB";
                }
                Map<String, String> appenderInfo = new HashMap<>();
                appenderInfo.put("jvmSize", size);
                appenderInfo.put("usedSize", queue.size() + "");
                appenderInfo.put("remainingSize", queue.remainingCapacity() + "");
                appenderInfos.put(name, appenderInfo);
            } catch (Exception e) {
                logger.warn("Failed to get appender " + name + " queue info, " + e.getMessage());
            }
        });
        return appenderInfos;
    }

    @Override
    public HealthInfo check() throws Exception {
        // An anonymous HashMap subclass whose instance initializer fills both entries when it is
        // constructed.
        Map<String, Object> info = new HashMap<String,Object>(2){
            {
                //获取环形缓冲区信息
                put("ringBuffer", getRingBufferInfo());
                //获取异步日志附加器信息
                put("asyncAppender", getAsyncAppenderInfo());
            }
        };
        return HealthInfo.buildNormal(info);
    }
}

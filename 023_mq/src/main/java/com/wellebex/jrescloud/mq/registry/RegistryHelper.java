/*
 * Lazily created singleton that queues input and output bindings and registers them through
 * MessageUtil on two background threads. addInput and addOutput put a binding on a queue bounded
 * at 1000 entries, blocking while it is full, and then start the matching worker unless it is
 * already started. Each worker runs after a five-second delay, then loops, taking bindings one at
 * a time until its thread is interrupted. A failed registration is logged and the loop continues
 * with the next binding.
 */
package com.wellebex.jrescloud.mq.registry;

import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 注册器（binding放入队列，由后台线程异步注册）
 */
public class RegistryHelper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistryHelper.class);
    
    /**
     * Holder idiom: the instance is created when getInstance first triggers this class's
     * initialization, which the JVM performs once.
     */
    private static class RegistryHelperHolder {
        
        public final static RegistryHelper HOLDER = new RegistryHelper();
    }
    
    public static RegistryHelper getInstance() {
        return RegistryHelperHolder.HOLDER;
    }
    
    private final LinkedBlockingQueue<Binding<?>> outputs;
    
    private final LinkedBlockingQueue<Binding<?>> inputs;
    
    private final AtomicBoolean outputStarted = new AtomicBoolean(false);
    
    private final AtomicBoolean inputStarted = new AtomicBoolean(false);
    
    private final ScheduledThreadPoolExecutor scheduled_input_registry;
    
    private final ScheduledThreadPoolExecutor scheduled_output_registry;
    
    private RegistryHelper() {
        
        outputs = new LinkedBlockingQueue<>(1000);
        inputs = new LinkedBlockingQueue<>(1000);
        
        scheduled_input_registry = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("mq-input-registry-", true));
        scheduled_output_registry = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("mq-outputregistry-", true));
    }
    
    private void startInputRegistry() {
        if (inputStarted.get()) {
            return;
        }
        
        // 后台线程持续从队列中取出binding进行注册
        scheduled_input_registry.schedule(() -> {
            // The loop ends only on interrupt: the InterruptedException handler restores the flag,
            // and this condition then sees it and exits.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Binding<?> binding = inputs.take();
                    MessageUtil.addInput(binding, true);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Only the message is logged, without a stack trace, and the worker moves on
                    // to the next binding.
                    LOGGER.warn(e.getMessage());
                }
            }
        }, 5, TimeUnit.SECONDS);
        
        // The flag is set after scheduling; later calls see it and return without scheduling
        // another loop.
        inputStarted.set(true);
        
    }
    
    private void startOutputRegistry() {
        if (outputStarted.get()) {
            return;
        }
        
        // 后台线程持续从队列中取出binding进行注册
        scheduled_output_registry.schedule(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Binding<?> binding = outputs.take();
                    MessageUtil.addOutput(binding, true);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.warn(e.getMessage());
                }
            }
        }, 5, TimeUnit.SECONDS);
        
        outputStarted.set(true);
        
    }
    
    @SuppressWarnings("rawtypes")
    public void addOutput(Binding out) {
        
        try {
            // put blocks while 1000 bindings are queued. Because the worker starts only after its
            // five-second delay, a 1001st add within those first seconds waits until the worker
            // begins taking.
            this.outputs.put(out);
            startOutputRegistry();
        } catch (InterruptedException e) {
            // If interrupted while waiting, the binding is not queued, the worker is not started
            // by this call, and the interrupt status is restored for the caller.
            Thread.currentThread().interrupt();
            LOGGER.warn(e.getMessage());
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void addInput(Binding in) {
        try {
            this.inputs.put(in);
            startInputRegistry();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn(e.getMessage());
        }
        
    }
    
}

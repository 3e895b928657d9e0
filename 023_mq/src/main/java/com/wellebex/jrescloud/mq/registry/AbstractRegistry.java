/*
 * Base class for registries that turn the context's output and input bindings into running
 * invokers, with subclasses supplying registerOutput and registerInput. Spring calls
 * setApplicationContext, which runs registryExecute either inline or on a separate thread through
 * an async handler chain; register then creates all outputs before any inputs. A failing binding
 * is logged and the loop moves on, unless hs.mq.errorExitEnabled is true, in which case the first
 * failure is rethrown as a RuntimeException. The unregister methods use lockObj and remove
 * invokers, bindings and, for inputs, listeners from the shared context.
 */
package com.wellebex.jrescloud.mq.registry;

import com.alibaba.dubbo.config.support.SpringHandler;
import com.alibaba.dubbo.config.support.SpringHandlerChainBuilder;
import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.cache.MqCache;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.invoker.InputInvoker;
import com.wellebex.jrescloud.mq.invoker.OutputInvoker;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public abstract class AbstractRegistry<R extends Binder, B extends Binding<R>,
    I extends InputInvoker<R, B>,
    O extends OutputInvoker<R, B>> implements Registry, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(AbstractRegistry.class);

    /**
     * Guards the re-check and destroy in the unregister methods; it is protected, so subclasses
     * may synchronize on the same monitor.
     */
    protected final Object lockObj = new Object();

    protected final AbstractContext<R, B, I, O> context;

    // 消息监听器
    protected ListenerContext listener;

    // 是否使用消费端trace追踪
    protected boolean useConsumeNewTrace;
    
    // 是否开启trace
    protected boolean traceEnabled;
    
    @Value("${hs.mq.errorExitEnabled:false}")
    private boolean errorExitEnabled;

    public AbstractRegistry(AbstractContext<R, B, I, O> context, ListenerContext listener) {
        this.context = context;
        this.listener = listener;
    }

    public AbstractContext<R, B, I, O> getContext() {
        return context;
    }
    
    public void setTraceEnabled(boolean traceEnabled) {

        this.traceEnabled = traceEnabled;
    }
    
    public void setUseConsumeNewTrace(boolean useConsumeNewTrace) {

        this.useConsumeNewTrace = useConsumeNewTrace;
    }

    public void register() {

        // If errorExitEnabled makes an output failure rethrow, inputs are never registered;
        // otherwise the two steps are independent.
        registerOutputs();
        registerInputs();
    }

    protected void registerOutputs() {
        Map<String, B> outputs = context.getOutputBindings();
        // An empty or null output map only logs a warning; registration of inputs still goes
        // ahead.
        if (CollectionUtils.isEmpty(outputs)) {
            log.warn("一个output都没有，这应该是有问题的，请联系开发");
            return;
        }

        for (B binding : outputs.values()) {
            try {

                // 分片注册
                if (binding.isSharding()) {
                    // Shards are numbered from 1 to getShardingCount inclusive. For example, a
                    // count of 3 registers shards 1, 2 and 3, each as its own binding, while a
                    // count of 0 registers nothing.
                    for (int i = 1; i <= binding.getShardingCount(); i++) {
                        B bindingSharder = (B) binding.createForSharding(i);
                        registerOutput(bindingSharder, true);
                    }
                } else {
                    registerOutput(binding, true);
                }
            } catch (BizMqException e) {
                log.warn("Message output [ {} ] register failed, and this output is disabled.【该异常不应该发生】", binding.getInstanceId(), e);
                if (errorExitEnabled) {
                    
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                log.warn("Message output instance [ {} ] initialization failed.【该异常不应该发生】", binding.getInstanceId(), e);
                if (errorExitEnabled) {
                    
                    throw new RuntimeException(e);
                }
            }
        }
    }

    protected void registerInputs() {
        Map<String, B> inputs = context.getInputBindings();
        if (CollectionUtils.isEmpty(inputs)) {
            return;
        }

        for (B binding : inputs.values()) {
           
            // Bindings not marked consume-on-startup are not registered here at all; they can
            // still be removed later through unregisterInput.
            if (!binding.isConsumeOnStartup()) {
                continue;
            }
            try {

                if (binding.isSharding()) {
                    for (int i = 1; i <= binding.getShardingCount(); i++) {
                        B bindingSharder = (B) binding.createForSharding(i);
                        registerInput(bindingSharder, true);
                    }
                } else {
                    registerInput(binding, true);
                }
            } catch (BizMqException e) {
                log.warn("Message input [{}] register failed, and this input is disabled.【该异常不应该发生】", binding.getInstanceId(), e);
                if (errorExitEnabled) {
                    
                    throw new RuntimeException(e);
                }

            } catch (Exception e) {
                log.warn("Message input [{}] register failed.【该异常不应该发生】", binding.getInstanceId(), e);
                if (errorExitEnabled) {
                    
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public abstract O registerOutput(B binding, boolean startNow) throws Exception;

    public abstract I registerInput(B binding, boolean startNow) throws Exception;

    public void unregisterOutput(String id) {
        O invoker = context.getOutputInvoker(id);
        // Cheap unlocked check first, then a re-check under the lock, so that of two concurrent
        // callers only one destroys the invoker.
        if (invoker == null) {
            return;
        }
        synchronized (lockObj) {
            invoker = context.getOutputInvoker(id);
            if (invoker != null) {
                try {
                    invoker.destroy();
                } catch (Exception e) {
                    
                    log.warn("Unregister message outputInvoker [{}] failed.【该异常不应该发生】", id, e);
                } finally {
                    context.removeOutputInvoker(id);
                    context.removeOutputBinding(id);
                }
            }
        }
        
        
    }

    public void unregisterInput(String id) {
        
        I invoker = context.getInputInvoker(id);
        // An input with a binding but no invoker still has its listener and binding removed.
        if (invoker == null) {
            
            listener.removeListener(id);
            context.removeInputBinding(id);
            return;
        }
        synchronized (lockObj) {
            invoker = context.getInputInvoker(id);
            if (invoker != null) {
                try {
                    invoker.destroy();
                    
                } catch (Exception e) {

                    log.warn("Unregister message inputInvoker [{}] failed.", id, e);
                } finally {
                    
                    listener.removeListener(id);
                    context.removeInputInvoker(id);
                    context.removeInputBinding(id);
                    
                }
            }
        }
    }

    /**
     * With async enabled, registration runs on a new thread from a chain named "MqRegistry_" plus
     * the subclass's simple name, so this call returns before registration ends; otherwise it runs
     * inline.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringHandlerChainBuilder builder = SpringHandlerChainBuilder.getInstance();
        if (builder.isAsyncEnable()) {
            builder.createChain("MqRegistry_" + this.getClass().getSimpleName())
            .addHandler(new RegistryHandler())
            .createNewThread();
        } else {
            registryExecute();
        }
    }
    
    class RegistryHandler extends SpringHandler {

        @Override
        protected Object process() throws Exception {

            registryExecute();
            return "success";
        }

    }
    
    private void registryExecute() {

        try {
            // The returned bean is discarded; if no such bean is defined, only the exception
            // message is logged and registration continues.
            SpringContext.getBean("getAmqpCache", MqCache.class);
        } catch (NoSuchBeanDefinitionException e) {
            log.warn(e.getMessage());
        }
        
        log.info("mq instances start initialize...");
        register();
        log.info("mq instances initialize complete.");
    }
}

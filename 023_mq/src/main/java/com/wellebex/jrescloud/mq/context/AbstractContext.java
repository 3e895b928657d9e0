/*
 * Keeps the registry of binders, input and output bindings, and input and output invokers, with
 * the configuration parsing left to subclasses. When the environment is set, it builds property
 * parsers for the binder, output and input prefixes and runs parseBinder, parseOutput and
 * parseInput in that order. validateCommon checks a binding and attaches binder objects looked up
 * by id in binderMap, so binders have to be added before bindings are validated. destroy shuts
 * down every invoker and then empties all maps.
 */
package com.wellebex.jrescloud.mq.context;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.invoker.InputInvoker;
import com.wellebex.jrescloud.mq.invoker.OutputInvoker;
import com.wellebex.jrescloud.mq.util.InstanceTimeUtil;
import com.wellebex.jrescloud.cache.util.PropertyParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

/**
 * 抽象parseBinder等方法，来解析各自类型的binder及输入输出端配置
 */

public abstract class AbstractContext<R extends Binder, I extends Binding<R>, V extends InputInvoker<R, I>, O extends OutputInvoker<R, I>> implements Context, ApplicationContextAware, DisposableBean {
    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractContext.class);
    /**
     * Keyed by binder id; validateCommon reads it to resolve both binding.getBinder() and the
     * sharding binder ids.
     */
    protected Map<String, R> binderMap = new ConcurrentHashMap<>();
    /**
     * Bindings are keyed by instance id; ConcurrentHashMap rejects null keys, so adding a binding
     * without an instance id throws.
     */
    protected Map<String, I> outputMap = new ConcurrentHashMap<>();
    protected Map<String, I> inputMap = new ConcurrentHashMap<>();
    protected PropertyParser binderParser;
    protected PropertyParser outputParser;
    protected PropertyParser inputParser;

    /**
     * Invokers are keyed by their binding's instance id; the add methods keep the first invoker
     * stored for an id.
     */
    protected Map<String, V> inputInvokers = new ConcurrentHashMap<>();
    protected Map<String, O> outputInvokers = new ConcurrentHashMap<>();

    public static final int HOURS = 3600000;


    /**
     * Binders are parsed first; validateCommon looks binder ids up in binderMap, so a binding
     * checked before its binder is added fails.
     */
    public void parse() {
        //解析binder
        parseBinder();
        //解析生产端配置
        parseOutput();
        //解析输入端配置
        parseInput();
    }

    protected abstract void parseBinder();

    protected abstract void parseOutput();

    protected abstract void parseInput();

    public R addBinder(R binder) {
        // Returns null and stores nothing for a null binder or an empty id; a binder whose id is
        // already present replaces the old one.
        if (binder == null || StringUtils.isEmpty(binder.getBinderId())) {
            return null;
        }

        binderMap.put(binder.getBinderId(), binder);
        return binder;
    }

    public void removeBinder(String id) {
        // A null or empty id is ignored before it reaches the map.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        binderMap.remove(id);
    }

    public boolean validateOutput(I binding) {
        return this.validateCommon(binding, "output");
    }

    public boolean validateInput(I binding) {
        return this.validateCommon(binding, "input");
    }

    /**
     * Returns true or throws BaseMqException; it never returns false. Only an empty instance id
     * uses the CONFIG error code, and every other failure uses DEFAULT.
     */
    protected boolean validateCommon(I binding, String type) {
        if (binding == null) {
            throw new BaseMqException(MqErrorCode.DEFAULT,type + " instance is null.");

        }
        if (StringUtils.isEmpty(binding.getInstanceId())) {
            throw new BaseMqException(MqErrorCode.CONFIG,type + " instance id cann't be null.");

        }

        //分片标识
        if (binding.getShardingCount() > 0) {
            // Sharding applies only when shardingCount is positive, and then field, kind and
            // binder list must all be non-blank.
            if (StringUtils.isBlank(binding.getShardingField()) || StringUtils.isBlank(binding.getShardingKind()) || StringUtils.isBlank(binding.getShardingBinders())) {
                throw new BaseMqException(MqErrorCode.DEFAULT,type + " instance id [" + binding.getInstanceId() + "] 启用了分片特性，必须设置shardingField，shardingKind及shardingBinders属性");
            } else {
                // The list is split on commas with no trimming, so each part must be an exact
                // binderMap key. Example: "b1,b2" with shardingCount 2 passes the count check;
                // with shardingCount 3 it throws, and "b1, b2" fails on the lookup of " b2".
                String[] binders = binding.getShardingBinders().split(",");
                if (binders.length != binding.getShardingCount()) {
                    throw new BaseMqException(MqErrorCode.DEFAULT,type + " instance id [" + binding.getInstanceId() + "] 启用了分片特性，分片数量和配置的Binder数量不一致");
                } else {
                    // Starts from a new empty list, then adds the resolved binders in the order
                    // they are listed.
                    binding.setShardingBinderBeans(new ArrayList<>());
                    for (String binderId : binders) {
                       R binder = this.binderMap.get(binderId);
                        if (null != binder) {
                            binding.addShardingBinderBean(binder);
                        } else {
                            throw new BaseMqException(MqErrorCode.DEFAULT,type + " instance id [" + binding.getInstanceId() + "] does not set binder, please modify configuration.");

                        }
                    }
                    binding.setSharding(true);
                }
            }
        }

        // A main binder is required even when sharding is on. A null id is mapped to null first
        // because ConcurrentHashMap.get(null) would throw.
        String binderId = binding.getBinder();
        R binder = binderId == null ? null : this.binderMap.get(binderId);
        if (null != binder) {
            binding.setBinderBean(binder);
        } else {
            throw new BaseMqException(MqErrorCode.DEFAULT,type + " instance id [" + binding.getInstanceId() + "] does not set binder, please modify configuration.");

        }

        return true;
    }

    /**
     * Returns a copy, so callers can change the returned map without touching the registry; the
     * bindings inside are the same objects.
     */
    public Map<String, I> getOutputBindings() {
        return new ConcurrentHashMap<>(outputMap);
    }

    public Map<String, I> getInputBindings() {
        return new ConcurrentHashMap<>(inputMap);
    }

    public Map<String, R> getBinders() {
        return new ConcurrentHashMap<>(binderMap);
    }

    public I getOutputBinding(String instanceId) {
        return outputMap.get(instanceId);
    }

    public I getInputBinding(String instanceId) {
        return inputMap.get(instanceId);
    }

    public R getBinder(String binderId) {
        return binderMap.get(binderId);
    }

    public V getInputInvoker(String instanceId) {
        return this.inputInvokers.get(instanceId);
    }

    public O getOutputInvoker(String instanceId) {
        return this.outputInvokers.get(instanceId);
    }

    /**
     * Left empty; configuration comes only through setEnvironment.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Nothing
    }

    @Override
    public void setEnvironment(Environment environment) {
        binderParser = new PropertyParser(environment, "hs.mq.binder.");
        outputParser = new PropertyParser(environment, "hs.mq.bindings.output.");
        inputParser = new PropertyParser(environment, "hs.mq.bindings.input.");

        // Parsing happens here, so binders and bindings are registered as soon as the environment
        // is set.
        parse();

    }

    public void addInputInvoker(V input) {
        // The first invoker for an instance id wins and a later one with the same id is ignored,
        // unlike bindings, which are overwritten.
        if (!inputInvokers.containsKey(input.getBinding().getInstanceId())) {
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("inputInvokers添加后，数量:" + inputInvokers.size());
            }
            inputInvokers.put(input.getBinding().getInstanceId(), input);
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("outputInvokers添加后，数量:" + inputInvokers.size()+",值:"+inputInvokers.get(input.getBinding().getInstanceId()).getBinding().getInstanceId() );
            }
        }
    }

    public void addOutputInvoker(O output) {
        if (!outputInvokers.containsKey(output.getBinding().getInstanceId())) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("outputInvokers添加后，数量:" + outputInvokers.size());
            outputInvokers.put(output.getBinding().getInstanceId(), output);
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("outputInvokers添加后，数量:" + outputInvokers.size()+",值:"+outputInvokers.get(output.getBinding().getInstanceId()).getBinding().getInstanceId());
            }
        }
    }

    public void removeOutputInvoker(String instanceId) {
        this.outputInvokers.remove(instanceId);
    }

    public void removeInputInvoker(String instanceId) {
        this.inputInvokers.remove(instanceId);
    }


    /**
     * A null binding is ignored; an existing binding with the same instance id is replaced.
     */
    public void addOutputBinding(I binding) {
        if (binding != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("outputMap添加前，数量:" + outputMap.size());
            outputMap.put(binding.getInstanceId(), binding);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("outputMap添加后，数量:" + outputMap.size()+",值:"+outputMap.get(binding.getInstanceId()).getInstanceId());

        }
    }

    public void addInputBinding(I binding) {
        if (binding != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("inputMap添加前，数量:" + inputMap.size());
            inputMap.put(binding.getInstanceId(), binding);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("inputMap添加后，数量:" + inputMap.size()+",值:"+inputMap.get(binding.getInstanceId()).getInstanceId());
        }
    }

    public void removeOutputBinding(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        outputMap.remove(id);
    }

    public void removeInputBinding(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        inputMap.remove(id);
    }

    @Override
    public void destroy() throws Exception {
        //清理所有数据
        for(O outputInvoker : this.outputInvokers.values()) {
            try {
                outputInvoker.destroy();
            } catch (Exception e) {
                LOGGER.warn("", e);
            }
        }

        for(V inputInvoker : this.inputInvokers.values()) {
            try {
                inputInvoker.destroy();
            } catch (Exception e) {
                LOGGER.warn("", e);
            }
        }

        // All maps, binders included, are emptied after the invokers are destroyed. Any binding
        // validated afterwards finds no binder until binders are added again.
        this.outputInvokers.clear();
        this.inputInvokers.clear();
        this.outputMap.clear();
        this.inputMap.clear();
        this.binderMap.clear();
    }

    /**
     * Static wrappers over InstanceTimeUtil; instanceId and property are passed through along with
     * the raw string.
     */
    protected static Integer[] parseInterval(String instanceId, String property, String interval) {
        return InstanceTimeUtil.parseInterval(instanceId, property, interval);
    }

    protected static Double parseDouble(String instanceId, String property, String str, Integer defaultUnit) {
        return InstanceTimeUtil.parseDouble(instanceId, property, str, defaultUnit);
    }
}

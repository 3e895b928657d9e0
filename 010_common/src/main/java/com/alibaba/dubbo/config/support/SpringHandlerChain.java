/*
 * Builds handler chains keyed by group, runs each group's chain on its own thread, and gathers
 * each group's result into one map. A nested chain is added as a DefaultChainHandler, so that
 * chain's collected map becomes one step's result. Chains added through addChainBeforeAllGroups
 * are copied to the front of each group created after that call, but not into groups that already
 * exist. createNewThread links every group's list through setNext and starts one FutureTask per
 * group. get and process then wait on those tasks and cache both results and the first failure, so
 * handlers must be added before createNewThread runs.
 */
package com.alibaba.dubbo.config.support;

import com.alibaba.dubbo.config.support.handler.DefaultChainHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SpringHandlerChain<T> extends SpringHandler<Map<String,T>>{

    private static final Log logger = LogFactory.getLog(SpringHandlerChain.class);


    /**
     * Ordered handlers per group, in run order.
     */
    private Map<String, CopyOnWriteArrayList<SpringHandler<T>>> executeChains = new ConcurrentHashMap<>();

    /**
     * Tail of each group's list, where buildChain starts linking backwards.
     */
    private Map<String, SpringHandler> lastHandlers = new ConcurrentHashMap<>();

    /**
     * One task per group, filled in by createNewThread.
     */
    private Map<String, FutureTask<T>> runningTasks = new ConcurrentHashMap<>();

    private Map<String, T> results = Collections.synchronizedMap(new HashMap<String, T>());

    private String chainName;

    private static final Integer TWO = 2;

    /**
     * First failure from process; each later get rethrows it.
     */
    private Exception resultsException;

    /**
     * Chains that start any group created later.
     */
    private CopyOnWriteArrayList<SpringHandlerChain<T>> globalChains = new CopyOnWriteArrayList<>();

    public SpringHandlerChain(String chainName) {
        this.chainName = chainName;
    }

    public String getChainName() {
        return chainName;
    }

    public SpringHandlerChain<T> addChain(String chainName){
        return addChainBeforeChainGroupOnly(chainName);
    }

    public synchronized SpringHandlerChain<T> addChainBeforeChainGroupOnly(String chainName){
        SpringHandlerChain chain = GlobalSpringHandlerChainCache.getChain(chainName);

        validateChain(chain);

        this.createNewGroupWithGlobalChains(chain.getGroup());

        CopyOnWriteArrayList<SpringHandler<T>> currentList = executeChains.get(chain.getGroup());
        // Index 0 puts the nested chain ahead of the global chains and handlers already in the
        // group, so it runs first.
        currentList.add(0, new DefaultChainHandler(chain));

        // The tail only changes when the list was empty before this insert.
        lastHandlers.put(chain.getGroup(), currentList.get(currentList.size() - 1));
        return this;
    }

    private void validateChain(SpringHandler<T> chain) {
        if (null == chain || StringUtils.isEmpty(chain.getGroup())){
            logger.warn("Chain is null or chain group is empty! Will not add any chain");
            throw new IllegalArgumentException("Chain name not exist or chain group is empty! Will not add any chain");
        }
    }


    public SpringHandlerChain<T> addChainBeforeAllGroups(String chainName){
        SpringHandlerChain chain = GlobalSpringHandlerChainCache.getChain(chainName);

        validateChain(chain);

        globalChains.add(chain);
        return this;
    }

    public SpringHandlerChain<T> addHandler(SpringHandler handler) {
        validateChain(handler);
        this.createNewGroupWithGlobalChains(handler.getGroup());
        // contains uses equals, so an equal handler in the same group is rejected.
        if (executeChains.get(handler.getGroup()).contains(handler)) {
            throw new IllegalArgumentException("Duplicate chain instance!");
        }
        executeChains.get(handler.getGroup()).add(handler);
        lastHandlers.put(handler.getGroup(), handler);
        return this;
    }

    private void createNewGroupWithGlobalChains(String group) {
        // Global chains are copied only when the group is first created.
        if (!executeChains.containsKey(group)){
            executeChains.put(group, new CopyOnWriteArrayList<>());

            for (SpringHandlerChain chain : globalChains){
                executeChains.get(group).add(new DefaultChainHandler(chain));
            }
        }
    }

    public SpringHandlerChain<T> createNewThread() {
        //Start all tasks
        for (String group : executeChains.keySet()) {
            // Each group gets one thread running the head of its linked chain.
            SpringHandler<T> firstThread = buildChain(executeChains.get(group), lastHandlers.get(group));

            FutureTask<T> threadResult = new FutureTask<>(firstThread);
            Thread currentThread = new Thread(threadResult, "springhandler-" + this.chainName + "-" + group);
            currentThread.start();

            runningTasks.put(group, threadResult);
        }

        // A synchronous chain blocks here until every group finishes, and any failure is wrapped
        // in a RuntimeException.
        if (SpringHandlerChainBuilder.getInstance().isChainSync(chainName)){
            try {
                this.get();
            } catch (Exception e) {
                throw new RuntimeException("Exception during " + this.chainName + " handler", e);
            }
        }
        return this;
    }

    /**
     * Links each handler to the next by walking backwards from the tail. For example, [A, B, C]
     * with last C gives B.next = C, then A.next = B, and returns A. A single handler is returned
     * unlinked.
     */
    private SpringHandler<T> buildChain(List<SpringHandler<T>> handlers, SpringHandler<T> last){
        Assert.notNull(handlers, "No handlers has been added to this chain!");
        Assert.notNull(last, "No handlers has been added to this chain!");

        SpringHandler<T> theLast = last;
        SpringHandler<T> previous = null;
        if (handlers.size() >= TWO){
            for (int i = handlers.size() - TWO; i >= 0; i--){
                previous = handlers.get(i);
                previous.setNext(theLast);

                theLast = previous;
            }
        }

        return theLast;
    }

    public Map<String,T> get() throws Exception {
        if (null != resultsException){
            throw resultsException;
        }

        return process();
    }

    @Override
    protected Map<String, T> process() throws Exception{
        synchronized (this) {
            try {
                // Once every group has a result, the cached map is returned without waiting.
                if (results.size() == executeChains.keySet().size()) {
                    return results;
                }

                // Calling get before createNewThread lands here.
                if (runningTasks.size() == 0) {
                    throw new RuntimeException(chainName + " hasn't created new thread! Further thread may be affected!");
                }

                //Get results from running tasks
                for (String group : runningTasks.keySet()) {
                    // Groups collected by an earlier call are skipped.
                    if (results.containsKey(group)) {
                        continue;
                    }

                    // Blocks until the group's thread ends; a handler failure surfaces through
                    // FutureTask.get.
                    T result = runningTasks.get(group).get();
                    results.put(group, result);
                }
                return results;
            }catch (Exception e){
                resultsException = e;
                throw e;
            }
        }
    }
}

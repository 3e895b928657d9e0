/*
 * Runs a channel's rule refresh on one scheduler thread while collapsing bursts of requests, using
 * a four-value state guarded by a reentrant lock.
 */
package com.wellebex.jrescloud.common.channel;

import com.wellebex.jrescloud.common.thread.NamedThreadFactory;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges refresh requests. FREE schedules one run. Requests in WAITING fold into it. A request
 * during RUNNING queues exactly one rerun. Further requests in QUEUING are dropped.
 */
public class RuleRefreshHandler {

    private static final Logger log = LoggerFactory.getLogger(RuleRefreshHandler.class);

    private final AbstractReadChannel internalChannel;

    protected static final int STATE_FREE = 0;

    protected static final int STATE_WAITING = 1;

    protected static final int STATE_RUNNING = 2;

    protected static final int STATE_QUEUING = 3;

    /**
     * Volatile so RouterTask sees the latest value; within this class it is written only through
     * changeState.
     */
    protected volatile int state = STATE_FREE;

    protected Lock lock = new ReentrantLock();

    protected final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("partitionRefreshRule"));

    public RuleRefreshHandler(AbstractReadChannel internalChannel) {
        this.internalChannel = internalChannel;
    }

    /**
     * The lock is reentrant, so a caller that already holds it, as doRefreshRule does, can call
     * this without blocking itself.
     */
    protected void changeState(int state){
        lock.lock();
        try{
            this.state = state;
        }finally{
            lock.unlock();
        }
    }

    /**
     * delay is in milliseconds and is reused for any rerun queued during a run. For example, a
     * call with 3000 while FREE schedules a run 3 s later, and any call within that window only
     * finds WAITING.
     */
    public void doRefreshRule(int delay) {
        lock.lock();
        try{
        switch (state) {
          case STATE_FREE:
              changeState(STATE_WAITING);
              // The executor has a single thread, so scheduled runs never overlap.
              executorService.schedule(new RouterTask(delay), delay, TimeUnit.MILLISECONDS);
              break;
          case STATE_WAITING:
              break;
          case STATE_RUNNING:
              changeState(STATE_QUEUING);
              break;
          case STATE_QUEUING:
        }
        }finally{
            lock.unlock();
        }
    }

    /**
     * shutdownNow drops scheduled runs and interrupts a running one; a shut-down executor cannot
     * be restarted and rejects later schedule calls.
     */
    public void close() {
        executorService.shutdownNow();
    }

    /**
     * Only run is used; the executor treats this as a plain Runnable.
     */
    protected class RouterTask extends TimerTask {

        private int delay;

        public RouterTask(int delay) {
            this.delay = delay;
        }

        @Override
        public void run() {
            changeState(STATE_RUNNING);
            log.info("Handle partition rules start.");
            // Catching here lets the state leave RUNNING. Otherwise every later request would only
            // set QUEUING, and no run would be scheduled again.
            try{
                internalChannel.doRefreshRule();
            }catch(Exception e){
                log.error("Failure of parsing rule.",e);
            }
            log.info("Finish handle partition rules.");
            // The choice is made under the lock, so a request arriving now either turns RUNNING
            // into QUEUING before this check or sees its outcome.
            lock.lock();
            try{
            if(state == STATE_RUNNING){
                changeState(STATE_FREE);
            }else if(state == STATE_QUEUING){
                changeState(STATE_WAITING);
                executorService.schedule(new RouterTask(delay), delay, TimeUnit.MILLISECONDS);
            }
            }finally{
                lock.unlock();
            }
        }
    }

}

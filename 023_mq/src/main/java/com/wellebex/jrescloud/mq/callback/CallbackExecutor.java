/*
 * Runs message callbacks asynchronously on one shared worker thread, sending success to onSuccess
 * and failure to the onFailure variant of the callback's type.
 */
package com.wellebex.jrescloud.mq.callback;

import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.common.thread.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallbackExecutor {

    private static volatile ThreadPoolExecutor callbackExecutor;

    static {
        if (callbackExecutor == null) {
            // One thread and an unbounded queue: callbacks run one at a time in submission order.
            // The discard policy only applies to tasks rejected after the pool is shut down.
            callbackExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("mq-callback-"), new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    public static void execute(Callback callback, String instanceId, boolean success, List<Message> msgs){
        execute(callback,instanceId,success,msgs,null);
    }

    public static void execute(Callback callback, String instanceId, boolean success, List<Message> msgs, Throwable e){

        // A null callback means nothing is queued.
        if(callback!=null && callbackExecutor != null ){
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if(success){
                        callback.onSuccess(instanceId,msgs);
                    }else{
                        // On failure a ConfirmCallback gets no throwable and a
                        // MessagePublishCallback gets e, which is null from the four-argument
                        // overload. Any other Callback type is not called at all.
                        if(callback instanceof ConfirmCallback){
                            ((ConfirmCallback)callback).onFailure(instanceId, msgs);
                        }else if(callback instanceof MessagePublishCallback){
                            ((MessagePublishCallback) callback).onFailure(instanceId,msgs,e);
                        }
                    }
                }
            });
        }
    }
}

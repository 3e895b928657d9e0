/*
 * Runs on the provider side of Dubbo calls, tagging the thread's log context with the function id
 * of the invoked method for the length of the call. It clears that context in finally, so a pooled
 * thread does not carry the id into its next request.
 */
package com.wellebex.jrescloud.rpc.def.log;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.log.context.LogContext;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

@Activate(group = { Constants.PROVIDER }, order = Integer.MIN_VALUE + 1)
public class LogContextFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
    	
    	// In-JVM calls pass straight through and leave both the log context and RpcContext
    	// untouched.
    	if (RpcUtils.isInJvm(invoker)){
    		return invoker.invoke(invocation);
    	}
    	
    	String functionId = RpcUtils.getFunctionName(invoker, invocation);

        LogContext.getContext().setFunctionId(functionId);
        // read by IRpcContext.isReadWriteSplitting; ContextFilter clears it after the call
        RpcContext.getContext().set("invoke.functionId", functionId);
        try {
            return invoker.invoke(invocation);
        } catch (Exception e) {
            throw e;
        } finally {
            LogContext.removeContext();
        }
    }
}

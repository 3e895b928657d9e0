/*
 * Adapts a pluggable RpcFilter to Dubbo's Filter chain by wrapping each invocation in the filter's
 * before and after callbacks. When needToLoad is false the call passes straight through and
 * neither callback runs. Otherwise before runs first, then the downstream invoke, then after with
 * the exception, the value or a substituted exception for a null result. The FilterContext handed
 * to the callbacks is built only when needFilterContext is true; otherwise the callbacks receive
 * null.
 */
package com.wellebex.jrescloud.rpc.def.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;
import com.wellebex.jrescloud.rpc.filter.FilterContext;
import com.wellebex.jrescloud.rpc.filter.RpcFilter;

/**
 * Rpc过滤器
 *
 */
public class DefaultFilter implements Filter {
	
      
    /**
     * Set once by the constructor; needToLoad and needFilterContext are asked again on every call,
     * not cached.
     */
    private RpcFilter rpcFilter;
    
    
    public DefaultFilter(RpcFilter rpcFilter) {
        this.rpcFilter = rpcFilter;
    }
    
    /* (non-Javadoc)
     * @see com.alibaba.dubbo.rpc.Filter#invoke(com.alibaba.dubbo.rpc.Invoker, com.alibaba.dubbo.rpc.Invocation)
     */
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation)
            throws RpcException {
        //不需要加载直接放行
        if(!rpcFilter.needToLoad()){
            return invoker.invoke(invocation);
        }
        
        if(!rpcFilter.needFilterContext()){
            return doRpcFilter(invoker, invocation,null);
        }else{
            
            FilterContext filterContext=new FilterContext();
            // The context gathers the interface name, arguments, method name, resolved Method, the
            // event and the in-JVM flag before the downstream call happens.
            filterContext.setInterfaceName(invoker.getInterface().getName());
            filterContext.setMethodArgs(invocation.getArguments());
            filterContext.setMethodName(invocation.getMethodName());
            filterContext.setMethod(RpcUtils.getMethod(invoker, invocation));
            // RpcContext.getContext() is per thread, so this event is only seen if earlier code on
            // the same thread stored it under "invoke.event".
            filterContext.setEvent((IEvent) RpcContext.getContext().get("invoke.event"));
            filterContext.setInjvm(RpcUtils.isInJvm(invoker));
            
            
            return doRpcFilter(invoker, invocation,filterContext);
        }
    }
    
    /**
     * Throwables from before or after are caught and turned into a result carrying them, so the
     * filter's failures reach the caller as a result rather than as a thrown exception.
     */
    private RpcResult doRpcFilter(Invoker<?> invoker, Invocation invocation,FilterContext filterContext){
        try{
            rpcFilter.before(filterContext);
        }catch(Throwable e){
            // The downstream invoker is never called when before fails.
            return new RpcResult(e);
        }
        // The downstream chain must return an RpcResult or null for this cast to succeed.
        RpcResult rpcResult=(RpcResult) invoker.invoke(invocation);
        if(rpcResult==null){
            try {
                //空响应时以异常形式通知过滤器
                rpcFilter.after(new BaseRpcException(2601,
                        new String[]{"空响应"}), filterContext);
            }catch(Throwable e){
                return new RpcResult(e);
            }
            // After after has been told of the empty response, the null result itself is passed
            // back to the caller.
            return null;
        }else{
            try{
                //执行对于结果的拦截，异常
                if(rpcResult.hasException()){
                    rpcFilter.after(rpcResult.getException(), filterContext);
                }else{
                    //这里的结果可能会改掉rpcResult中的值
                    rpcFilter.after(rpcResult.getValue(), filterContext);
                }
            }catch(Throwable e){
                //结果置空，设置异常值
                rpcResult.setValue(null);
                // The filter's throwable replaces both the value and any original exception.
                rpcResult.setException(e);
            }
        }
        
        return rpcResult;
    }
}

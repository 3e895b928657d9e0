/*
 * Dubbo provider-side filter that lets a pluggable RpcResultWrapFilter rewrite the outcome of each
 * call. initRpcResultWrapFilter must be given a class name before the wrap filter takes effect;
 * until then, or when the name is empty, calls pass through unchanged. With a filter set, a
 * FilterContext is built, the downstream call runs, and then the result's exception or value goes
 * to the wrap filter, whose return value may replace it. setValue and setException keep value and
 * exception exclusive, so the result holds one or the other.
 */
package com.wellebex.jrescloud.rpc.def.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.StringUtils;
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
import com.wellebex.jrescloud.rpc.filter.RpcResultWrapFilter;

@Activate(group = "provider", order = Integer.MIN_VALUE + 5)
public class RpcResultWrapper implements Filter{

    /**
     * Stays null until a non-empty class name is loaded; while null, invoke does nothing but
     * delegate.
     */
    private RpcResultWrapFilter rpcResultWrapFilter;
    
    /**
     * An empty or null name leaves the current filter unchanged. A missing class, a failed
     * constructor or a class that is not a RpcResultWrapFilter is rethrown as BaseRpcException
     * code 2604.
     */
    public void initRpcResultWrapFilter(String clazzName){
        try {
            if(StringUtils.isNotEmpty(clazzName)){
                RpcResultWrapFilter filterInstance =    (RpcResultWrapFilter) Class.forName(clazzName).newInstance();
                this.rpcResultWrapFilter=filterInstance;
            }
        } catch (Exception e) {
            throw new BaseRpcException(2604, e,new String[]{"获取过滤器实例失败！"});
        }
    }
    
    /**
     * @return the rpcResultWrapFilter
     */
    public RpcResultWrapFilter getRpcResultWrapFilter() {
        return rpcResultWrapFilter;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation)
            throws RpcException {
        //未配置包装过滤器直接放行
        if(null==rpcResultWrapFilter){
            return invoker.invoke(invocation);
        }
        
        // Built before the downstream call, so it captures the RpcContext event as it stands when
        // the call begins.
        FilterContext filterContext=buildFilterContext(invoker, invocation);      
        // The downstream chain must return a non-null RpcResult; it is cast here and then read
        // without a null check.
        RpcResult rpcResult=(RpcResult) invoker.invoke(invocation);

        if(rpcResult.hasException()){
            handleException(filterContext,rpcResult);
        }else{
            handleSuccess(filterContext,rpcResult);
        }
        
        return rpcResult; 
    }
    
    private void handleSuccess(FilterContext filterContext,RpcResult rpcResult){
        try{
            // A null return keeps the original value, and any non-null return replaces it.
            Object value=rpcResultWrapFilter.handleResult(rpcResult.getValue(),filterContext);
            if(null!=value){
                setValue(rpcResult, value);
            }
        }catch(Exception e){
            // Only Exception is caught, so an Error thrown by the wrap filter propagates out of
            // invoke.
            setException(rpcResult, e);
        }
    }
    
    private void handleException(FilterContext filterContext,RpcResult rpcResult){
        try{
            Object value=rpcResultWrapFilter.handleException(rpcResult.getException(),filterContext);
            if(null!=value){
                // A returned Throwable swaps the exception. Any other non-null object turns the
                // failed call into a success carrying that object, for example an error-code
                // response instead of a thrown exception.
                if(value instanceof Throwable){
                    setException(rpcResult, (Throwable)value);
                }else{
                    setValue(rpcResult, value);
                }
            }
        }catch(Exception e){
            setException(rpcResult, e);
        }
    }
    
    private FilterContext buildFilterContext(Invoker<?> invoker, Invocation invocation) {
        FilterContext filterContext=new FilterContext();
        filterContext.setInterfaceName(invoker.getInterface().getName());
        filterContext.setMethodArgs(invocation.getArguments());
        filterContext.setMethodName(invocation.getMethodName());
        filterContext.setMethod(RpcUtils.getMethod(invoker, invocation));
        filterContext.setEvent((IEvent) RpcContext.getContext().get("invoke.event"));

        filterContext.setInjvm(RpcUtils.isInJvm(invoker));
        return filterContext;
    }


    private void setValue(RpcResult rpcResult,Object value){
        // The exception is cleared together with the new value, so the result reports success.
        rpcResult.setException(null);
        rpcResult.setValue(value);
    }
    
    private void setException(RpcResult rpcResult,Throwable exception){
        rpcResult.setException(exception);
        rpcResult.setValue(null);
    }
    
}

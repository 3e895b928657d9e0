/*
 * A filter for consumers and providers, activated by "validation.null", that rejects a call with
 * RpcException code 2610 when any argument is null. It is skipped when default validation is off
 * and for methods starting with "$".
 */
package com.alibaba.dubbo.validation.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.util.ConfigUtils;

@Activate(group = { "consumer", "provider" }, value = "validation.null", order = 9999)
public class ValidationNullFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		if(!ConfigUtils.isDefaultValidation()){
    		return invoker.invoke(invocation);
    	}
		// Null or empty argument arrays pass. The first null argument found stops the call before
		// it is invoked.
		if (!invocation.getMethodName().startsWith("$") && invocation.getArguments()!=null && invocation.getArguments().length>0 ) {
			for(Object arg : invocation.getArguments()){
				if(arg == null){
					RpcException rpcException = new RpcException(2610, "入参为null！");
					if(ConfigUtils.isRpcValidationExceptionLogAsBiz()){
						rpcException.logAsBizError();
					}
					throw rpcException;
				}
			}
		}
		return invoker.invoke(invocation);
	}

}

/*
 * A filter for consumers and providers, activated by the "validation" key, that checks call
 * arguments with the injected Validation before passing the call on. It does nothing when default
 * validation is off. Every failure leaves as an RpcException, marked as a business error when
 * configured. Constraint violations become code 2610, with one bracketed message per violation.
 */
package com.alibaba.dubbo.validation.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.validation.Validation;
import com.alibaba.dubbo.validation.Validator;
import com.wellebex.jrescloud.common.t2.util.ParamNameUtils;
import com.wellebex.jrescloud.common.util.ConfigUtils;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

@Activate(group = { "consumer", "provider" }, value = "validation", order = 10000)
public class ValidationFilter implements Filter {

    // Set through setValidation. While it is null, calls pass through unchecked.
    private Validation validation;

    public void setValidation(Validation validation) {
        this.validation = validation;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
    	if(!ConfigUtils.isDefaultValidation()){
    		return invoker.invoke(invocation);
    	}
        // Methods starting with "$" are skipped. A method is checked only when its URL has a
        // non-empty "validation" parameter.
        if (validation != null && !invocation.getMethodName().startsWith("$")
                && com.alibaba.dubbo.common.utils.ConfigUtils.isNotEmpty(invoker.getUrl().getMethodParameter(invocation.getMethodName(), "validation"))) {
            try {
                Validator validator = validation.getValidator(invoker.getUrl());
                if (validator != null) {
                    validator.validate(invocation.getMethodName(), invocation.getParameterTypes(), invocation.getArguments());
                }
            }catch (RpcException e){
                if(ConfigUtils.isRpcValidationExceptionLogAsBiz()){
                    e.logAsBizError();
                }
                throw e;
            }catch (ConstraintViolationException ce){
                Set<ConstraintViolation<?>> violations = ce.getConstraintViolations();
                StringBuffer msg = new StringBuffer();
                // Each violation adds one bracketed segment. With the defaults (property shown, no
                // snake case), path userName and message "is null" give "[userNameis null]", with
                // no separator between them.
                for(ConstraintViolation<?> c : violations){
                    if(c.getPropertyPath()!=null&& ConfigUtils.get("rpc.validation.messageWithProperty", Boolean.class, Boolean.TRUE)){//是否需要返回字段属性
                        if( ConfigUtils.get("rpc.validation.snakeCase", Boolean.class, Boolean.FALSE)){//是否需要将值转换为coding下划线格式
                            msg.append("[").append(ParamNameUtils.camelCase2Underscore(c.getPropertyPath().toString())).append(c.getMessage()).append("]");
                        }else{
                            msg.append("[").append(c.getPropertyPath()).append(c.getMessage()).append("]");
                        }
                    }else{
                        msg.append("[").append(c.getMessage()).append("]");
                    }
                }
                RpcException rpcException = new RpcException(2610, msg.toString());
                if(ConfigUtils.isRpcValidationExceptionLogAsBiz()){
                    rpcException.logAsBizError();
                }
                throw rpcException;
            } catch (Throwable t) {
                RpcException rpcException = new RpcException(t.getMessage(), t);
                if(ConfigUtils.isRpcValidationExceptionLogAsBiz()){
                    rpcException.logAsBizError();
                }
                throw rpcException;
            }
        }
        return invoker.invoke(invocation);
    }

}

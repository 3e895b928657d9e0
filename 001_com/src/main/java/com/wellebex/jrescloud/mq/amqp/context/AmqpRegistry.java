/*
 * Registers AMQP input and output invokers by binding instance id, reusing an existing invoker
 * when its binding is unchanged and rebuilding it otherwise. Both paths validate the binding, add
 * the invoker and binding to the shared context, then call init. On a BizMqException the invoker
 * entry is removed and the error is rethrown. On any other exception the binding is also queued
 * with RegistryHelper so a scheduled task retries it. Input registration also replaces the
 * listener stored under the instance id.
 */
package com.wellebex.jrescloud.mq.amqp.context;

import com.wellebex.jrescloud.mq.amqp.AmqpInputInvoker;
import com.wellebex.jrescloud.mq.amqp.AmqpOutputInvoker;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.registry.AbstractRegistry;
import com.wellebex.jrescloud.mq.registry.RegistryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpRegistry extends AbstractRegistry<AmqpBinder, AmqpBinding, AmqpInputInvoker, AmqpOutputInvoker>{
	
	static Logger logger = LoggerFactory.getLogger(AmqpRegistry.class);

	public AmqpRegistry(AmqpContext context, ListenerContext listener) {
		super(context, listener);
	}

	@Override
	public AmqpOutputInvoker registerOutput(AmqpBinding binding, boolean force) throws Exception {		
		// Holding the context's monitor makes lookup, unregister and add one atomic step against
		// other register calls, so two callers cannot build two invokers for the same instance id.
		synchronized (context) {
			AmqpOutputInvoker invoker = context.getOutputInvoker(binding.getInstanceId());
			if (invoker != null) {
				// Reuse happens only when not forced and the stored binding equals the new one;
				// force=true always unregisters and rebuilds.
				if (!force && invoker.getBinding().equals(binding)) {
					return invoker;
				} else {
					// 需要注销invoker再重建
					unregisterOutput(binding.getInstanceId());
				}
			}
			// 校验配置合法性
			context.validateOutput(binding);
			AmqpOutputInvoker out = new AmqpOutputInvoker();		
			out.setBinding(binding);
			// The invoker and binding are put into the context before init runs, so each catch
			// below removes the invoker entry again before rethrowing.
			try {
				// 加入上下文
				context.addOutputInvoker(out);
				// 加入绑定
				context.addOutputBinding(binding);				
				// 初始化
				out.init();
				logger.info("创建和初始化output实例【{}】成功", binding.getInstanceId());
				return out;
			} catch (BizMqException e) {
				context.removeOutputInvoker(binding.getInstanceId());			
				logger.info("创建和初始化output实例【{}】失败", binding.getInstanceId(), e);
				throw e;
			} catch (Exception e) {
				context.removeOutputInvoker(binding.getInstanceId());
				// 创建代理和初始化适配器失败，需要重试的
				RegistryHelper.getInstance().addOutput(binding);
				logger.info("创建和初始化output实例【{}】失败，在定时任务中重试", binding.getInstanceId(), e);
				throw e;
			}
		}
	}

	@Override
	public AmqpInputInvoker registerInput(AmqpBinding binding, boolean force) throws Exception {
		synchronized (context) {
			AmqpInputInvoker invoker = context.getInputInvoker(binding.getInstanceId());
			if (invoker != null) {
				if (!force && invoker.getBinding().equals(binding)) {
					return invoker;
				} else {
					// 需要注销invoker再重建
					unregisterInput(binding.getInstanceId());
				}
			}
			// 校验配置合法性
			context.validateInput(binding);
			
			// The old listener is removed first so the new one replaces it under the same id; a
			// binding without a listener leaves any existing listener in place.
			if(binding.getListener() != null){
				// 写入listener 容器
				listener.removeListener(binding.getInstanceId());
				listener.addMessageListener(binding.getInstanceId(), binding.getListener());
			}
			AmqpInputInvoker in = new AmqpInputInvoker();		
			in.setBinding(binding);
			try {
				// 加入上下文
				context.addInputInvoker(in);
				// 加入绑定
				context.addInputBinding(binding);
				// 初始化
				in.init();
				
				logger.info("创建和初始化input实例【{}】成功", binding.getInstanceId());
				return in;
			} catch (BizMqException e) {
				context.removeInputInvoker(binding.getInstanceId());		
				logger.error("创建和初始化input实例【{}】失败", binding.getInstanceId(), e);
				throw e;
			} catch (Exception e) {
				context.removeInputInvoker(binding.getInstanceId());	
				// 创建代理和初始化适配器失败，需要重试的
				RegistryHelper.getInstance().addInput(binding);
				logger.error("创建和初始化input实例【{}】失败，在定时任务中重试", binding.getInstanceId(), e);
				throw e;
			}
		}
	}

}

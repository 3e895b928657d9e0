/*
 * Spring Boot runs a provider and a consumer context in one JVM on a free local port, with the
 * protocol chosen by the subclass through protocol(). The consumer calls SlowService through the
 * reference on Caller. One case checks which timeout bounds a call: a per-call context value, a
 * function-id entry or the URL default. The other checks an async function whose result or error
 * arrives from another thread.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.rpc.RpcException;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.exception.BaseBizException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcContext;
import com.wellebex.jrescloud.rpc.async.AsyncFuture;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Over T2 and T3 (EventProtocol): the consumer waits as long as the resolved timeout (IRpcContext, then
 * rpc.consumer.functionIdTimeout, then the URL), and an asynchronous function answers through the
 * AsyncFuture the protocol places in its context.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class TimeoutAndAsyncCases {

	ConfigurableApplicationContext provider;
	ConfigurableApplicationContext consumer;

	/** The protocol the cases run over. */
	protected abstract String protocol();

	@BeforeAll
	void start() throws Exception {
		// Both contexts get the same properties, so the consumer's reference URL points at the
		// port the provider listens on.
		int port = EventWire.freePort();
		// The function-id entry names 310203, which is sleepLong.
		String[] props = { "app.name=async", "app.group=g1", "app.version=1.0.0", "rpc.protocol.name=" + protocol(),
				"rpc.protocol.port=" + port, "app.reference.slow.url=" + protocol() + "://127.0.0.1:" + port,
				"rpc.consumer.timeout=3000", "rpc.consumer.functionIdTimeout=310203|300" };
		provider = new SpringApplicationBuilder(Provider.class).web(WebApplicationType.NONE).properties(props).run();
		consumer = new SpringApplicationBuilder(Consumer.class).web(WebApplicationType.NONE).properties(props).run();
	}

	@AfterAll
	void stop() {
		// Closed in the reverse order of startup.
		consumer.close();
		provider.close();
	}

	@Test
	void callContextAndFunctionTimeoutsBoundTheWait() {
		SlowService slow = consumer.getBean(Caller.class).slow;
		IRpcContext context = consumer.getBean(IRpcContext.class);
		// Bounds the next call to 200 ms, well below the 800 ms sleep.
		context.setTimeout(200);
		RpcException timeout = assertThrows(RpcException.class, () -> slow.sleep(800));
		assertTrue(timeout.isTimeout(), timeout.getMessage());
		// the URL timeout (3000) alone lets the same call through, and the custom timeout is not sent
		assertEquals("slept 800 custom null", slow.sleep(800));
		// sleepLong sleeps the same 800 ms, yet times out under its function-id timeout, while
		// sleep(800) passed under the 3000 ms URL timeout.
		assertTrue(assertThrows(RpcException.class, () -> slow.sleepLong(800)).isTimeout());
	}

	@Test
	void asynchronousFunctionAnswersThroughItsFuture() {
		SlowService slow = consumer.getBean(Caller.class).slow;
		assertEquals("later x", slow.later("x"));
		BaseException error = assertThrows(BaseException.class, () -> slow.later("E42"));
		assertEquals("E42", error.getErrorCode());
	}

	@CloudService(service = "slow")
	public interface SlowService {
		@CloudFunction(functionId = "310201")
		String sleep(int millis);

		@CloudFunction(functionId = "310202", async = true)
		String later(String name);

		@CloudFunction(functionId = "310203")
		String sleepLong(int millis);
	}

	public static class SlowImpl implements SlowService {
		@Autowired
		IRpcContext rpcContext;

		@Override
		public String sleep(int millis) {
			// Lets the consumer check whether a custom timeout attachment reached the provider.
			String custom = com.alibaba.dubbo.rpc.RpcContext.getContext().getAttachment("custom.timeout");
			pause(millis);
			return "slept " + millis + " custom " + custom;
		}

		@Override
		public String later(String name) {
			// The future is taken before the thread starts; the method itself returns null and the
			// consumer's answer comes from future.set about 100 ms later.
			AsyncFuture future = rpcContext.getAsyncFuture();
			new Thread(() -> {
				pause(100);
				// Names starting with E end in a failure whose first argument, e.g. E42, is the
				// error code the consumer sees.
				if (name.startsWith("E")) {
					future.set(new BaseBizException(name, "failed later"));
				} else {
					future.set("later " + name);
				}
			}).start();
			return null;
		}

		@Override
		public String sleepLong(int millis) {
			return sleep(millis);
		}

		private static void pause(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static class Caller {
		@CloudReference
		SlowService slow;
	}

	/**
	 * The two configurations differ only in the imported bean: the provider exposes SlowImpl, the
	 * consumer Caller.
	 */
	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(SlowImpl.class)
	static class Provider {
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(Caller.class)
	static class Consumer {
	}
}

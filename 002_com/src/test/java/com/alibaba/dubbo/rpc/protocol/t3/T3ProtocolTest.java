/*
 * Starts an in-process ZooKeeper, a fake CRES peer on its own socket, and two Spring contexts on
 * T3: a provider that registers in ZooKeeper and a consumer that reaches t3echo and cres by direct
 * URLs. Through the consumer's proxy it checks beans, an attachment that must not arrive, a remote
 * business error, and a GBK body named by the peer. A bare EventWire socket exercises register,
 * heartbeat, relay by attribute 9 and the management commands, and Curator reads the registered
 * node. All of this state is static, built before the first test and torn down after the last;
 * Greeting and EchoImpl are also used by the T2 and licence tests.
 */
package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.protocol.EventWire;
import com.alibaba.dubbo.rpc.protocol.status.ServerStatusChecker;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.exception.BaseBizException;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.context.ContextUtil;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudFunctionParam;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.manager.command.CommandExecutor;
import com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteAutoConfiguration;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A @CloudService exported over T3 and called by a @CloudReference consumer in another
 * context through 127.0.0.1; the protocol's own exchanges (register 32, heartbeat 33, relay by
 * attribute 9) and the management commands (function 8) spoken by a bare socket; the status of the T3 server and its
 * service-level node in ZooKeeper.
 */
public class T3ProtocolTest {

	static TestingServer zk;
	static ConfigurableApplicationContext provider;
	static ConfigurableApplicationContext consumer;
	static int port;
	/**
	 * Fake CRES server; its port goes into app.reference.cres.url, so it is bound before the
	 * properties are built.
	 */
	static ServerSocket cresPeer;

	@BeforeAll
	static void start() throws Exception {
		zk = new TestingServer(true);
		cresPeer = startCresPeer();
		port = EventWire.freePort();
		String[] props = { "app.name=t3-test", "app.group=g1", "app.version=1.0.0", "rpc.protocol.name=t3",
				"rpc.protocol.port=" + port, "app.reference.t3echo.url=t3://127.0.0.1:" + port,
				"rpc.consumer.timeout=5000", "rpc.trace.debug.enable=true", "rpc.trace.log=true",
				"rpc.protocol.body.charset.enable=true", "app.reference.cres.url=t3://127.0.0.1:" + cresPeer.getLocalPort() };
		// Only the provider gets the registry address, so the single node under /service/v1 can
		// only be its own.
		provider = new SpringApplicationBuilder(Provider.class).web(WebApplicationType.NONE).properties(props)
				.properties("app.registry.address=" + zk.getConnectString()).run();
		consumer = new SpringApplicationBuilder(Consumer.class).web(WebApplicationType.NONE).properties(props).run();
	}

	@AfterAll
	static void stop() throws Exception {
		// The consumer closes first, then the provider, then the ZooKeeper server and the fake
		// peer they used.
		consumer.close();
		provider.close();
		zk.close();
		cresPeer.close();
	}

	@Test
	void callsGoThroughT3WithoutLicence() {
		EchoService echo = consumer.getBean(Caller.class).echo;
		Greeting answer = echo.greet(new Greeting("张三", 3));
		assertEquals("你好, 张三", answer.getUserName());
		assertEquals(4, answer.getCount());
		// invoke.liveTime travels as attribute 15 only, not among the attachments.
		RpcContext.getContext().setAttachment("invoke.liveTime", "3000");
		// EchoImpl appends " within <value>" only when the attachment reaches it, so the bare
		// reply shows that it did not arrive.
		assertEquals("hello 李四", echo.hello("李四"));

		// A BaseBizException thrown on the provider comes back as a BaseException with the same
		// code and message text.
		BaseException error = assertThrows(BaseException.class, () -> echo.fail("E1001"));
		assertEquals("E1001", error.getErrorCode());
		assertTrue(error.getMessage().contains("订单不存在"), error.getMessage());

		Status status = new ServerStatusChecker().check();
		assertEquals(Status.Level.OK, status.getLevel());
		assertTrue(status.getMessage().contains(":" + port + "(clients:"), status.getMessage());
	}

	/** A CRES peer names its body charset (GBK) in attribute 18; the consumer reads the body in it. */
	@Test
	void bodyCharsetOfACresPeerIsHonoured() {
		// The peer sends its body in GBK; read in any other charset it would not give back 你好.
		assertEquals("你好, CRES", consumer.getBean(Caller.class).cres.hello("张三"));
	}

	private static ServerSocket startCresPeer() throws Exception {
		// Bound like the protocol servers (any address): Dubbo's client dials the local host's address for 127.0.0.1.
		ServerSocket server = new ServerSocket(0);
		// Serves one connection: each request gets an event of type 3 with the same alias and the
		// request's attribute 11 copied. Register (32) and heartbeat (33) get nothing more, while
		// any call also gets attribute 62, attribute 18 and a JSON string body. The loop ends when
		// reading fails, as closing the socket at teardown makes it.
		Thread peer = new Thread(() -> {
			try (Socket socket = server.accept(); EventWire wire = new EventWire(socket)) {
				// No read timeout, so the peer waits between the consumer's calls however far
				// apart they are.
				socket.setSoTimeout(0);
				while (true) {
					T3Event request = wire.readT3();
					T3Event answer = (T3Event) ContextUtil.getServiceContext().getT3EventFactory()
							.getEventByAlias(request.getServiceAlias(), 3);
					answer.setIntegerAttributeValue("11", request.getIntegerAttributeValue("11"));
					if (!"32".equals(request.getServiceAlias()) && !"33".equals(request.getServiceAlias())) {
						answer.setStringAttributeValue("62", "cres");
						answer.setStringArrayAttributeValue("18", new String[] { "1", "0", null, null });
						answer.setEventBody("\"你好, CRES\"");
					}
					wire.send(answer, "GBK");
				}
			} catch (Exception closed) {
				// the test is over
			}
		}, "cres-peer");
		// A daemon, so a peer blocked in accept or read does not keep the JVM alive.
		peer.setDaemon(true);
		peer.start();
		return server;
	}

	@Test
	void serviceLevelNodeNamesTheT3Server() throws Exception {
		try (CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
			client.start();
			List<String> nodes = client.getChildren().forPath("/service/v1");
			// Exactly one child: the provider's t3echo service, as the consumer has no registry
			// address.
			assertEquals(1, nodes.size(), nodes.toString());
			// Node names are URL-encoded; decoded, this one reads as the provider's URL with its
			// port and app name.
			String node = URLDecoder.decode(nodes.get(0), "UTF-8");
			assertTrue(node.startsWith("t3://") && node.contains(":" + port + "?") && node.contains("t3-test"), node);
		}
	}

	@Test
	void registerHeartbeatAndManagementCommands() throws Exception {
		try (EventWire wire = new EventWire(port)) {
			// Registers this connection under the name probe in attribute 30; the relay below
			// addresses it by that name.
			T3Event register = event("32");
			register.setStringAttributeValue("30", "probe");
			T3Event registered = wire.t3(register);
			// The register answer: event type 3, error number "0", and attribute 32 holding these
			// four values.
			assertEquals(3, registered.getEventType());
			assertEquals("0", registered.getErrorNo());
			assertArrayEquals(new String[] { "2147483646", "2147483646", "1", "1" },
					registered.getStringArrayAttributeValue("32"));
			T3Event heartbeat = wire.t3(event("33"));
			assertEquals(3, heartbeat.getEventType());
			assertEquals("33", heartbeat.getServiceAlias());
			// An answer carrying attribute 9 is relayed to the registered peer it names.
			try (EventWire other = new EventWire(port)) {
				// Created with type 3, like the answers, and sent on a second connection; the
				// server forwards it to the connection named in attribute 9.
				T3Event relay = (T3Event) ContextUtil.getServiceContext().getT3EventFactory().getEventByAlias("310099", 3);
				relay.setStringArrayAttributeValue("9", new String[] { "peer", "probe" });
				relay.setEventBody("relayed");
				other.send(relay, "UTF-8");
				assertEquals("relayed", wire.readT3().getEventBody());
			}

			// Turns tracing on for 310001; the greet call below is recorded while it is on.
			assertTrue(command(wire, "debug.on", "310001", null).contains("ok"));
			// DebugConsumerFilter carries the caller's trace id; DebugProviderFilter records under it.
			RpcContext.getContext().set("trace.traceId", "debug-trace-1");
			consumer.getBean(Caller.class).echo.greet(new Greeting("王五", 1));
			// Removed so later calls in this thread carry no trace id.
			RpcContext.getContext().remove("trace.traceId");
			// The stored trace must name the function id, the method and the argument.
			String traces = command(wire, "getTrace", null, "{\"traceId\":\"debug-trace-1\"}");
			assertTrue(traces.contains("310001") && traces.contains("greet") && traces.contains("王五"), traces);
			// Adds a trace directly in this process so the clearTrace below has something to
			// remove.
			assertTrue(CommandExecutor.addTrace("1", "greet", "0", "done"));
			assertTrue(command(wire, "clearTrace", null, null).contains("ok"));
			// With num all, an empty store answers a null body.
			assertNull(command(wire, "getTrace", null, "{\"num\":\"all\"}"));
			assertTrue(command(wire, "debug.off", "310001", null).contains("ok"));
			consumer.getBean(Caller.class).echo.greet(new Greeting("王五", 1));
			// With debug off for 310001, the same call leaves no trace.
			assertNull(command(wire, "getTrace", null, "{\"num\":\"all\"}"));
		}
	}

	/**
	 * Events come from the service context's T3 factory by alias; this class passes 2 for
	 * requests, while answers here carry type 3.
	 */
	private static T3Event event(String alias) {
		return (T3Event) ContextUtil.getServiceContext().getT3EventFactory().getEventByAlias(alias, 2);
	}

	/**
	 * Writes the command as JSON in the body of an alias-8 event: commandName, then functionId and
	 * params only when not null, with params inserted as raw JSON text. Asserts return code 0 and
	 * returns the body, which getTrace leaves null when nothing is stored.
	 */
	private static String command(EventWire wire, String name, String functionId, String params) throws Exception {
		T3Event request = event("8");
		request.setEventBody("{\"commandName\":\"" + name + "\""
				+ (functionId == null ? "" : ",\"functionId\":\"" + functionId + "\"")
				+ (params == null ? "" : ",\"params\":" + params) + "}");
		T3Event answer = wire.t3(request);
		assertEquals(0, answer.getReturnCode(), answer.getErrorInfo());
		return answer.getEventBody();
	}

	@CloudService(service = "t3echo")
	public interface EchoService {
		@CloudFunction(functionId = "310001")
		Greeting greet(Greeting greeting);

		@CloudFunction(functionId = "310002")
		String hello(@CloudFunctionParam("name") String name);

		@CloudFunction(functionId = "310003")
		String fail(String code);
	}

	/**
	 * Served only by the fake peer; the consumer reaches it through app.reference.cres.url.
	 */
	@CloudService(service = "cres")
	public interface CresService {
		@CloudFunction(functionId = "330001")
		String hello(@CloudFunctionParam("name") String name);
	}

	/**
	 * A bean with a no-arg constructor and setters, carried across the wire in both directions by
	 * the T2 and T3 tests.
	 */
	public static class Greeting {
		private String userName;
		private int count;

		public Greeting() {
		}

		public Greeting(String userName, int count) {
			this.userName = userName;
			this.count = count;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	public static class EchoImpl implements EchoService {
		@Override
		public Greeting greet(Greeting greeting) {
			return new Greeting("你好, " + greeting.getUserName(), greeting.getCount() + 1);
		}

		@Override
		public String hello(String name) {
			// Read from the provider side's RpcContext; the test above expects it to be absent.
			String liveTime = RpcContext.getContext().getAttachment("invoke.liveTime");
			return "hello " + name + (liveTime == null ? "" : " within " + liveTime);
		}

		@Override
		public String fail(String code) {
			// The code argument becomes the error code the consumer sees, with this fixed message.
			throw new BaseBizException(code, "订单不存在");
		}
	}

	public static class Caller {
		@CloudReference
		EchoService echo;

		@CloudReference
		CresService cres;
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, ReadWriteAutoConfiguration.class,
			RpcAutoConfiguration.class })
	@Import(EchoImpl.class)
	static class Provider {
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(Caller.class)
	static class Consumer {
	}
}

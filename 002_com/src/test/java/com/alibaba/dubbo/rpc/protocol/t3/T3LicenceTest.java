package com.alibaba.dubbo.rpc.protocol.t3;

import com.alibaba.dubbo.rpc.protocol.EventWire;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.t2.context.ContextUtil;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Licence: a server with a licence entry refuses a client whose licence does not match
 * (error 814), and closes the channel when that client sends a business request anyway, once the
 * refusal has reached the client.
 */
class T3LicenceTest {

	@Test
	void unmatchedClientIsRefusedAndItsRequestClosesTheChannel() throws Exception {
		int port = EventWire.freePort();
		try (ConfigurableApplicationContext provider = new SpringApplicationBuilder(Provider.class)
				.web(WebApplicationType.NONE)
				.properties("app.name=t3-licence-test", "rpc.protocol.name=t3", "rpc.protocol.port=" + port,
						"rpc.provider.licenseNo=LIC-SERVER-0001")
				.run(); EventWire wire = new EventWire(port)) {
			T3Event register = event("32");
			register.setStringAttributeValue("30", "client-without-licence");
			T3Event call = event("310002");
			call.setEventBody("{\"name\":\"x\"}");
			// as the T3 client does: its call follows the register without waiting for the answer
			wire.send(register, "UTF-8");
			wire.send(call, "UTF-8");
			T3Event refused = wire.readT3();
			assertEquals("814", refused.getErrorNo());
			assertEquals("32", refused.getServiceAlias());
			assertTrue(wire.isClosedByPeer());
		}
	}

	private static T3Event event(String alias) {
		return (T3Event) ContextUtil.getServiceContext().getT3EventFactory().getEventByAlias(alias, 2);
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(T3ProtocolTest.EchoImpl.class)
	static class Provider {
	}
}

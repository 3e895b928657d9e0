package com.alibaba.dubbo.rpc.protocol.t2;

import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.rpc.protocol.EventWire;
import com.alibaba.dubbo.rpc.protocol.status.ServerStatusChecker;
import com.alibaba.dubbo.rpc.protocol.t3.T3ProtocolTest.Greeting;
import com.wellebex.jrescloud.common.config.CloudBootstrapConfiguration;
import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.PackService;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.remoting.PassThroughObj;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A @CloudService over T2 (GBK bodies) called by a @CloudReference consumer through
 * 127.0.0.1 with beans and datasets (also as a generic call), the LZO pass-through path and the
 * T2 server's status; the heartbeat and the t2 management commands (function 8) spoken by a bare
 * socket.
 */
class T2ProtocolTest {

	/**
	 * The charset named in the protocol properties, also used on this side to pack, unpack and
	 * send bodies; both sides must agree for the Chinese text to come back intact.
	 */
	static final String GBK = "GBK";
	static ConfigurableApplicationContext provider;
	static ConfigurableApplicationContext consumer;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = EventWire.freePort();
		// Both contexts get the whole set: the provider reads the protocol keys to open its
		// server, and the consumer reads app.reference.t2echo.url, so both land on the same port
		// and charset.
		String[] props = { "app.name=t2-test", "rpc.protocol.name=t2", "rpc.protocol.port=" + port,
				"rpc.protocol.charset=" + GBK, "app.reference.t2echo.url=t2://127.0.0.1:" + port,
				"rpc.consumer.timeout=5000", "rpc.trace.debug.enable=true", "rpc.trace.log=true" };
		provider = new SpringApplicationBuilder(Provider.class).web(WebApplicationType.NONE).properties(props).run();
		consumer = new SpringApplicationBuilder(Consumer.class).web(WebApplicationType.NONE).properties(props).run();
	}

	@AfterAll
	static void stop() {
		// Closed in reverse order: the consumer, which holds connections to the provider, goes
		// first.
		consumer.close();
		provider.close();
	}

	@Test
	void beansDatasetsAndPassThroughOverT2() {
		// The proxy injected into the consumer's Caller bean; each call on it crosses the socket
		// to TableImpl.
		TableService tables = consumer.getBean(Caller.class).tables;
		// greet prefixes the name and adds one to the count, so a count of 3 comes back as 4.
		Greeting answer = tables.greet(new Greeting("张三", 3));
		assertEquals("你好, 张三", answer.getUserName());
		assertEquals(4, answer.getCount());

		// Quantities 1, 2 and 3 sum to 6 on the provider; the name comes from the row its cursor
		// stops on, which every row here shares.
		IDataset sum = tables.sum(rows("数量", 1, 2, 3));
		assertEquals(6, sum.getInt("total"));
		assertEquals("数量", sum.getString("name"));

		// A generic call with no interface: function id 320002 addresses sum directly and the
		// dataset goes as its argument, so 4 + 5 gives 9.
		IDataset generic = consumer.getBean(IRpcProxyFactory.class).genericInvokeT2("t2://127.0.0.1:" + port,
				"t2echo", null, null, "320002", rows("泛化", 4, 5));
		assertEquals(9, generic.getInt("total"));
		assertEquals("泛化", generic.getString("name"));

		IDatasets body = new CommonDatasets();
		body.putDataset(rows("原文", 5));
		// The packed datasets travel as an LZO stream of literals; the provider reads them through
		// getData(GBK), appends a row and answers with an unwrapped pack.
		PassThroughObj echoed = tables.raw(new PassThroughObj(1, lzoLiterals(PackService.pack(body, GBK))));
		IDataset first = echoed.getData(GBK).getDataset(0);
		assertEquals("原文", first.getString("name"));
		// One row went in and TableImpl.raw appended a second, so two rows return; its locate(1)
		// left the first row, still named 原文, current.
		assertEquals(2, first.getRowCount());

		Status status = new ServerStatusChecker().check();
		assertEquals(Status.Level.OK, status.getLevel());
		// The status message must name the listening port followed by "(clients:".
		assertTrue(status.getMessage().contains(":" + port + "(clients:"), status.getMessage());
	}

	/** A Date travels as text the other side reads back (the default Date text it could not). */
	@Test
	void datesOverT2() {
		// Date(0) plus 86400000 ms is one day later; equality holds only if the provider reads the
		// date text back to the same instant and the consumer reads its answer the same way.
		assertEquals(new Date(86400000L), consumer.getBean(Caller.class).tables.nextDay(new Date(0L)));
	}

	@Test
	void t2ManagementCommands() throws Exception {
		try (EventWire wire = new EventWire(port)) {
			CommonEvent_1 heartbeat = new CommonEvent_1();
			heartbeat.setServiceAlias("33");
			CommonEvent_1 beat = wire.t2(heartbeat, GBK);
			// The heartbeat alias 33 is answered with event type 1 and the same alias.
			assertEquals(1, beat.getEventType());
			assertEquals("33", beat.getServiceAlias());

			// The commands run in order on one connection: debug.on, addTrace under trace-t2,
			// getTrace finds it, clearTrace empties the store, then debug.off.
			IDataset on = command(wire, "debug.on", "320001", null, null);
			assertEquals("ok", on.getString("title"));
			assertEquals("执行命令成功", on.getString("info"));
			assertEquals("ok", command(wire, "addTrace", "320001", null, "trace-t2").getString("title"));
			IDataset trace = command(wire, "getTrace", null, params("traceId", "trace-t2"), null);
			assertEquals("trace-t2", trace.getString("traceId"));
			assertEquals("320001", trace.getString("functionId"));
			assertEquals("ok", command(wire, "clearTrace", null, null, null).getString("title"));
			// After clearTrace the answer carries no dataset, which command turns into null.
			assertNull(command(wire, "getTrace", null, params("traceId", "trace-t2"), null));
			assertEquals("ok", command(wire, "debug.off", "320001", null, null).getString("title"));
			// An unknown command still answers return code 0, which command asserts, and reports
			// title "error" in its dataset.
			assertEquals("error", command(wire, "noSuchCommand", null, null, null).getString("title"));

			CommonEvent_1 unknown = new CommonEvent_1();
			unknown.setServiceAlias("329999");
			// Alias 329999 has no service: the reply is still of event type 1, but with a nonzero
			// return code and an error number.
			CommonEvent_1 refused = wire.t2(unknown, GBK);
			assertEquals(1, refused.getEventType());
			assertNotEquals(0, refused.getReturnCode());
			assertNotNull(refused.getErrorNo());
		}
	}

	/**
	 * Builds an alias-8 request: one dataset with one row holding commandName and functionId
	 * (functionId may be null), an optional second dataset of params, and the trace id as a
	 * one-element string array in attribute 35. Asserts return code 0, with the error info as the
	 * failure message, and returns the answer's first dataset, or null when it has none.
	 */
	private static IDataset command(EventWire wire, String name, String functionId, IDataset params, String traceId)
			throws Exception {
		CommonEvent_1 request = new CommonEvent_1();
		request.setServiceAlias("8");
		IDataset command = DatasetService.getDefaultInstance().getDataset();
		command.addColumn("commandName", IDataset.TYPE_STRING);
		command.addColumn("functionId", IDataset.TYPE_STRING);
		command.appendRow();
		command.updateString("commandName", name);
		command.updateString("functionId", functionId);
		request.putEventData(command);
		if (params != null) {
			request.putEventData(params);
		}
		if (traceId != null) {
			request.setStringArrayAttributeValue("35", new String[] { traceId });
		}
		CommonEvent_1 answer = wire.t2(request, GBK);
		assertEquals(0, answer.getReturnCode(), answer.getErrorInfo());
		return answer.getEventDatas().getDatasetCount() == 0 ? null : answer.getEventDatas().getDataset(0);
	}

	/**
	 * One column and one row, used as the params dataset of getTrace.
	 */
	private static IDataset params(String column, String value) {
		IDataset params = DatasetService.getDefaultInstance().getDataset();
		params.addColumn(column, IDataset.TYPE_STRING);
		params.appendRow();
		params.updateString(column, value);
		return params;
	}

	/**
	 * One row per quantity, each with the same name; with no quantities the dataset has its
	 * columns but no rows.
	 */
	private static IDataset rows(String name, int... quantities) {
		IDataset ds = DatasetService.getDefaultInstance().getDataset();
		ds.addColumn("name", IDataset.TYPE_STRING);
		ds.addColumn("qty", IDataset.TYPE_INT);
		for (int qty : quantities) {
			ds.appendRow();
			ds.updateString("name", name);
			ds.updateInt("qty", qty);
		}
		return ds;
	}

	/** An LZO1X stream of one literal run (4..238 bytes) and the end marker. */
	private static byte[] lzoLiterals(byte[] data) {
		// The first byte holds 17 + length and cannot exceed 255, hence 238 at most. Example: 10
		// bytes give first byte 27, the data at indexes 1 to 10, 0x11 at 11 and zero bytes at 12
		// and 13, 14 bytes in all.
		assertTrue(data.length >= 4 && data.length <= 238);
		byte[] stream = new byte[data.length + 4];
		stream[0] = (byte) (17 + data.length);
		System.arraycopy(data, 0, stream, 1, data.length);
		// 0x11 and the two zero bytes the new array already holds after it form the LZO1X
		// end-of-stream marker.
		stream[data.length + 1] = 0x11;
		return stream;
	}

	/**
	 * Exported by the provider and referenced by the consumer under service t2echo; the function
	 * ids are what the wire carries, as the generic call shows.
	 */
	@CloudService(service = "t2echo")
	public interface TableService {
		@CloudFunction(functionId = "320001")
		Greeting greet(Greeting greeting);

		@CloudFunction(functionId = "320002")
		IDataset sum(IDataset rows);

		@CloudFunction(functionId = "320003")
		PassThroughObj raw(PassThroughObj body);

		@CloudFunction(functionId = "320004")
		Date nextDay(Date day);
	}

	public static class TableImpl implements TableService {
		@Override
		public Greeting greet(Greeting greeting) {
			return new Greeting("你好, " + greeting.getUserName(), greeting.getCount() + 1);
		}

		@Override
		public IDataset sum(IDataset in) {
			int total = 0;
			// Dataset rows are 1-based and read through a cursor: locate moves it and getInt reads
			// the current row.
			for (int row = 1; row <= in.getRowCount(); row++) {
				in.locate(row);
				total += in.getInt("qty");
			}
			IDataset out = DatasetService.getDefaultInstance().getDataset();
			out.addColumn("name", IDataset.TYPE_STRING);
			out.addColumn("total", IDataset.TYPE_INT);
			out.appendRow();
			// After the loop the cursor sits on the last row, so the name is taken from that row.
			out.updateString("name", in.getString("name"));
			out.updateInt("total", total);
			return out;
		}

		@Override
		public PassThroughObj raw(PassThroughObj body) {
			IDataset in = body.getData(GBK).getDataset(0);
			in.appendRow();
			// The new row is named by the row count after appending, so one incoming row yields a
			// second row named "2".
			in.updateString("name", in.getRowCount() + "");
			// Moves the cursor back so the caller's getString reads the first row.
			in.locate(1);
			IDatasets out = new CommonDatasets();
			out.putDataset(in);
			// Returned as a plain pack, without the LZO wrapping the caller used.
			return new PassThroughObj(PackService.pack(out, GBK));
		}

		@Override
		public Date nextDay(Date day) {
			return new Date(day.getTime() + 86400000L);
		}
	}

	public static class Caller {
		@CloudReference
		TableService tables;
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(TableImpl.class)
	static class Provider {
	}

	@Configuration(proxyBeanMethods = false)
	@ImportAutoConfiguration({ CloudBootstrapConfiguration.class, RpcAutoConfiguration.class })
	@Import(Caller.class)
	static class Consumer {
	}
}

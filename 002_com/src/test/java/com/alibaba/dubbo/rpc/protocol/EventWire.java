package com.alibaba.dubbo.rpc.protocol;

import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import com.wellebex.jrescloud.common.t2.util.ByteArrayUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A bare peer of the T2/T3 protocols for the tests: writes events as frames (check byte, length,
 * packed event) on a plain socket on 127.0.0.1 and reads the answers.
 */
public class EventWire implements AutoCloseable {

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public EventWire(int port) throws IOException {
		this(new Socket("127.0.0.1", port));
	}

	/** The server side of an accepted connection. */
	public EventWire(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public void send(IEvent event, String charset) throws IOException {
		byte[] data = event.packAllAttributes(charset);
		byte[] header = ByteArrayUtil.intToByteArray_C(data.length);
		header[0] = (byte) (header[1] ^ header[2] ^ header[3]);
		out.write(header);
		out.write(data);
		out.flush();
	}

	public T3Event t3(IEvent request) throws IOException {
		send(request, "UTF-8");
		return readT3();
	}

	public T3Event readT3() throws IOException {
		return new T3Event(readFrame(), "UTF-8");
	}

	public CommonEvent_1 t2(IEvent request, String charset) throws IOException {
		send(request, charset);
		return new CommonEvent_1(readFrame(), charset);
	}

	/** True when the server closed the connection. */
	public boolean isClosedByPeer() throws IOException {
		return in.read() == -1;
	}

	private byte[] readFrame() throws IOException {
		byte[] header = new byte[4];
		in.readFully(header);
		header[0] = 0;
		byte[] data = new byte[ByteArrayUtil.byteArrayToInt_C(header, 0)];
		in.readFully(data);
		return data;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}

package com.obmevik.android.tools;

import static com.obmevik.android.remote.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TCPConnectionTest {

	private ServerSocket mServer;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void listen() throws IOException {
		mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mServer.setSoTimeout(10000);
	}

	@After
	public void close() throws IOException {
		mServer.close();
	}

	// A connection that notes each event it reports
	private TCPConnection connect(int port) {
		TCPConnection connection = new TCPConnection();
		connection.setOnConnectedListener(c -> mEvents.add("connected"));
		connection.setOnReceivedListener((c, in) -> mEvents.add("received " + in));
		connection.setOnClosedListener((c, byUser) -> mEvents.add("closed by user " + byUser));
		connection.setOnConnectFailedListener((c, s) -> mEvents.add("failed"));
		connection.Connect("127.0.0.1", port);
		return connection;
	}

	@Test
	public void receivesSendsAndDisconnects() throws Exception {
		TCPConnection connection = connect(mServer.getLocalPort());
		try (Socket peer = mServer.accept()) {
			peer.getOutputStream().write("first\nsecond\n".getBytes("UTF-8"));
			waitFor(() -> mEvents.size() == 3);
			assertEquals(Arrays.asList("connected", "received first", "received second"), mEvents);

			connection.Send("text");
			connection.Send(new byte[] { 1, 2 });
			byte[] sent = new byte[6];
			new DataInputStream(peer.getInputStream()).readFully(sent);
			assertEquals("text\u0001\u0002", new String(sent, "UTF-8"));

			connection.Disconnect();
			waitFor(() -> mEvents.size() == 4);
			assertEquals("closed by user true", mEvents.get(3));
		}
	}

	@Test
	public void peerClosingIsNotByUserAndConnectWorksAgain() throws Exception {
		TCPConnection connection = connect(mServer.getLocalPort());
		mServer.accept().close();
		waitFor(() -> mEvents.size() == 2);
		assertEquals(Arrays.asList("connected", "closed by user false"), mEvents);

		waitFor(() -> !connection.IsConnected());
		connection.Connect("127.0.0.1", mServer.getLocalPort());
		mServer.accept().close();
		waitFor(() -> mEvents.size() == 4);
		assertEquals("connected", mEvents.get(2));
	}

	@Test
	public void noPeerFailsToConnect() throws Exception {
		mServer.close();
		connect(mServer.getLocalPort());
		waitFor(() -> mEvents.size() == 1);
		assertEquals("failed", mEvents.get(0));
	}
}

/*
 * Exercises the client's UDP messaging, NAT check, node hole-punching and tool-client heartbeat
 * against a Python server process that is started once for the whole class. startServer binds
 * nothing itself: it finds a free port pair and points the shared ClientProf at it. It then blocks
 * until a login is answered, so every test can assume a live server. The tests play the device
 * side with their own DatagramSockets, using the same cid=...&key=... text messages that ClientMsg
 * parses. Tests that change ClientProf put the values back or stop their client in finally,
 * because the profile is a shared singleton.
 */
package iotservice.itf.stun.client;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;
import util.KVList;

/** Against the main server stand-in, stubs/stun_server.py, started on two free ports. */
public class StunClientTest {
	private static Process server;
	private static int port;
	private static ItfMain itf = ItfMain.sharedInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		// Tries even ports from 29260 upward until both it and the next port bind. The
		// try-with-resources closes both sockets before the break, so the server process can take
		// them.
		for (port = 29260; port < 29298; port += 2) {
			try (DatagramSocket a = new DatagramSocket(port); DatagramSocket b = new DatagramSocket(port + 1)) {
				break;
			} catch (Exception e) {
				// taken, try the next pair
			}
		}
		// Server output is discarded so that it cannot fill the pipe and stall the process.
		server = new ProcessBuilder("python3", "stubs/stun_server.py", "" + port, "" + (port + 1))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		ClientProf prof = ClientProf.sharedInstance();
		// Main and assistant server both live on loopback, on the two ports just chosen.
		prof.mainServIp = prof.assiServIp = "127.0.0.1";
		prof.mainServPort = port;
		prof.assiServPort = port + 1;
		prof.id = "TOOLIDTEST";
		itf.init(kvl -> {});
		// A daemon thread, so the ItfMain loop never keeps the JVM alive after the tests.
		Thread th = new Thread(itf);
		th.setDaemon(true);
		th.start();
		// Up to 50 login tries of 200 each (about 10 seconds) while the server process starts;
		// test timeouts do not cover this setup step.
		for (int i = 0; i < 50 && login() == null; i++);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static KVList login() {
		// 1002 is the cid of the login answer, as the device-side login in the later tests shows.
		return itf.doSendWait(1002, ClientMsg.cmdLogin("TOOLIDTEST", 2), "127.0.0.1", port, 200);
	}

	@Test(timeout = 15000)
	public void sendWaitGetsTheAnswerOrNullAfterTheWait() throws Exception {
		// The login answer carries the assistant port, which is the main port plus one.
		assertEquals(port + 1, login().getIntValue("port"));
		// This socket is bound but never reads or answers, so doSendWait must give up after its
		// full 300 wait and return null.
		try (DatagramSocket mute = new DatagramSocket()) {
			long start = System.currentTimeMillis();
			assertNull(itf.doSendWait(1002, ClientMsg.cmdLogin("TOOLIDTEST", 2), "127.0.0.1", mute.getLocalPort(), 300));
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test(timeout = 15000)
	public void natCheckSeesLoopbackAsPublicAndFailsWithoutTheServer() throws Exception {
		StunCheck check = new StunCheck(2, "TOOLIDTEST");
		assertTrue(check.doNatCheck());
		assertEquals(4, check.getIpType());
		ClientProf prof = ClientProf.sharedInstance();
		try (DatagramSocket mute = new DatagramSocket()) {
			// Pointing the main server at a mute socket makes a new check fail. The finally
			// restores the port for the other tests.
			prof.mainServPort = mute.getLocalPort();
			assertFalse(new StunCheck(2, "TOOLIDTEST").doNatCheck());
		} finally {
			prof.mainServPort = port;
		}
	}

	@Test(timeout = 15000)
	public void nodeMeetsThePeerThroughTheServerAndExchangesData() throws Exception {
		List<Integer> states = new ArrayList<Integer>();
		LinkedBlockingQueue<String> recv = new LinkedBlockingQueue<String>();
		StunNode.NodeListenning listen = new StunNode.NodeListenning() {
			public void didNatRecv(byte[] b) {
				recv.add(new String(b));
			}
			// Called from the node's threads; the list is checked by polling from the test thread.
			public synchronized void didStateUpdate(int state) {
				states.add(state);
			}
		};
		StunNode alone = new StunNode(listen);
		alone.doConnect("NOSUCHDEVICE", "S3CRET");
		// Connecting to an id the server does not know must end in state -1 after state 0. The
		// loop waits up to about one second for that.
		for (int i = 0; i < 50 && !states.contains(-1); i++) Thread.sleep(20);
		assertEquals(List.of(0, -1), states);
		states.clear();

		try (DatagramSocket dev = new DatagramSocket(); DatagramSocket other = new DatagramSocket()) {
			dev.setSoTimeout(3000);
			InetSocketAddress serv = new InetSocketAddress("127.0.0.1", port);
			// The test socket logs in as device DEV1, so the server can forward the node's connect
			// request to it.
			send(dev, "cid=1001&id=DEV1&type=1", serv);
			assertEquals(1002, receive(dev).getIntValue("cid"));
			StunNode node = new StunNode(listen);
			node.doConnect("DEV1", "S3CRET");
			// The server's push to the device carries the connect secret and the port the node
			// sends from.
			KVList push = receive(dev);
			assertEquals("S3CRET", push.getStringValue("secret"));
			InetSocketAddress nodeAddr = new InetSocketAddress("127.0.0.1", push.getIntValue("port"));
			// answer the node's hello with one of our own, then with the answer
			while (receive(dev).getIntValue("cid") != 1041);
			send(dev, "cid=1041&secret=S3CRET", nodeAddr);
			send(dev, "cid=1042&secret=S3CRET", nodeAddr);
			for (int i = 0; i < 50 && !states.contains(4); i++) Thread.sleep(20);
			assertEquals(List.of(0, 1, 2, 4), states);

			// A datagram from another socket is sent first, but only the peer's data may reach
			// didNatRecv.
			send(other, "not the peer", nodeAddr);
			send(dev, "from the peer", nodeAddr);
			assertEquals("from the peer", recv.poll(3, TimeUnit.SECONDS));
			node.doSend("to the peer".getBytes());
			assertEquals("to the peer", receiveData(dev));
			node.doStop();
		}
	}

	@Test(timeout = 15000)
	public void toolClientHeartbeatGoesPlainWithKcpOn() throws Exception {
		ClientProf prof = ClientProf.sharedInstance();
		// Like the previous test, the device answers the hello exchange. The first data datagram
		// must be "@" plus the secret as plain text, even with KCP enabled.
		prof.id = "TOOLID" + EUtil.getPhysicalMac().get(0);// this machine's, so ToolClient keeps it
		prof.kcpEnable = true;
		prof.heartBeatTime = 200;
		ToolClient tc = ToolClient.sharedInstance();
		try (DatagramSocket dev = new DatagramSocket()) {
			dev.setSoTimeout(3000);
			send(dev, "cid=1001&id=DEV2&type=1", new InetSocketAddress("127.0.0.1", port));
			assertEquals(1002, receive(dev).getIntValue("cid"));
			tc.doRelogin();
			tc.doStart();
			tc.doConnect("DEV2");
			InetSocketAddress nodeAddr = new InetSocketAddress("127.0.0.1", receive(dev).getIntValue("port"));
			while (receive(dev).getIntValue("cid") != 1041);
			send(dev, "cid=1041&secret=" + tc.getSecret(), nodeAddr);
			send(dev, "cid=1042&secret=" + tc.getSecret(), nodeAddr);
			assertEquals("@" + tc.getSecret(), receiveData(dev));
		} finally {
			tc.doStop();
		}
	}

	/** The next datagram that is no ClientMsg command. */
	private static String receiveData(DatagramSocket s) throws Exception {
		String got;
		do {
			DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
			s.receive(dp);
			got = new String(dp.getData(), 0, dp.getLength());
		} while (got.startsWith("cid="));
		return got;
	}

	private static void send(DatagramSocket s, String msg, InetSocketAddress to) throws Exception {
		s.send(new DatagramPacket(msg.getBytes(), msg.length(), to));
	}

	private static KVList receive(DatagramSocket s) throws Exception {
		DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
		s.receive(dp);
		// Only the received length is parsed, not the whole 2048-byte buffer.
		return ClientMsg.parse(dp.getData(), dp.getLength());
	}
}

package iotservice.itf.stun.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

/**
 * One tunnel to a peer on its own UDP socket (ClientMsg). doConnect asks the main server to meet
 * the peer (the server hands the peer this socket's address and the secret), then both sides
 * send hellos to each other until the other's answer comes. After that, data from the peer goes
 * to the listener as it is. States: 0 meeting, 1 sending hellos, 2 the peer's hello came,
 * 4 connected, -1 failed (no meeting, or no answer to the hellos).
 */
public class StunNode implements Runnable {
	private static Logger logger = Logger.getLogger(StunNode.class);
	private static final int MEET_TRIES = 3;
	private static final int HELLO_TRIES = 20;
	private static final int HELLO_WAIT = 500;
	private NodeListenning listen;
	private DatagramSocket socket;
	private InetSocketAddress peerAddr;
	private String peerId;
	private String secret;
	private int ipType;
	private int natType;
	private int mainServRplTime;
	private int state = -1;

	public StunNode(NodeListenning listen) {
		this.listen = listen;
	}

	public void setClientNatType(int ipType, int natType) {
		this.ipType = ipType;
		this.natType = natType;
	}

	public void setMainServRplTime(int ms) {
		this.mainServRplTime = ms;
	}

	public void doConnect(String peerId, String secret) {
		this.peerId = peerId;
		this.secret = secret;
		try {
			this.socket = new DatagramSocket();
		} catch (IOException e) {
			logger.error("StunNode socket", e);
			setState(-1);
			return;
		}
		new Thread(this).start();
	}

	@Override
	public void run() {
		setState(0);
		ClientProf prof = ClientProf.sharedInstance();
		InetSocketAddress serv = new InetSocketAddress(prof.mainServIp, prof.mainServPort);
		String meet = ClientMsg.cmdMeet(prof.id, peerId, secret, ipType, natType);
		// the main server gets 10 times its usual answer time, 1 to 3 s
		int meetWait = Math.min(3000, Math.max(1000, mainServRplTime * 10));
		byte[] buf = new byte[2048];
		int tries = 0;
		long next = 0;
		while (!socket.isClosed()) {
			long now = EUtil.getNowMillis();
			if (state < 4 && now >= next) {
				if (++tries > (peerAddr == null ? MEET_TRIES : HELLO_TRIES)) {
					logger.info("StunNode: no " + (peerAddr == null ? "meeting with " : "hello from ") + peerId);
					doStop();
					setState(-1);
					return;
				}
				if (peerAddr == null) {
					send(meet, serv);
					next = now + meetWait;
				}
				else {
					send(ClientMsg.cmdHello(ClientMsg.CID_HELLO, secret), peerAddr);
					next = now + HELLO_WAIT;
				}
			}
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				socket.setSoTimeout(state < 4 ? (int)Math.max(1, next - now) : 0);
				socket.receive(dp);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
			KVList kvl = ClientMsg.parse(dp.getData(), dp.getLength());
			if (peerAddr == null) {
				if (kvl != null && kvl.getIntValue("cid") == ClientMsg.CID_MEET + 1) {
					if (kvl.getIntValue("rc") != 0) {
						logger.info("StunNode: the server can't meet " + peerId + ", rc=" + kvl.getIntValue("rc"));
						tries = MEET_TRIES;
						next = 0;
						continue;
					}
					peerAddr = new InetSocketAddress(kvl.getStringValue("ip"), kvl.getIntValue("port"));
					tries = 0;
					next = 0;
					setState(1);
				}
			}
			else if (peerAddr.equals(dp.getSocketAddress())) {
				if (kvl != null && secret.equals(kvl.getStringValue("secret"))) {
					if (kvl.getIntValue("cid") == ClientMsg.CID_HELLO) {
						send(ClientMsg.cmdHello(ClientMsg.CID_HELLO + 1, secret), peerAddr);
						if (state < 2) setState(2);
					}
					else if (kvl.getIntValue("cid") == ClientMsg.CID_HELLO + 1 && state < 4) {
						setState(4);
					}
				}
				else if (state == 4) {
					listen.didNatRecv(Arrays.copyOf(dp.getData(), dp.getLength()));
				}
			}
		}
	}

	private void setState(int state) {
		logger.info("StunNode " + peerId + ": state " + state);
		this.state = state;
		listen.didStateUpdate(state);
	}

	private void send(String msg, InetSocketAddress to) {
		doSend(msg.getBytes(StandardCharsets.UTF_8), to);
	}

	private void doSend(byte[] b, InetSocketAddress to) {
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			logger.error("StunNode send to " + to, e);
		}
	}

	public void doSend(byte[] bSend) {
		if (peerAddr != null) doSend(bSend, peerAddr);
	}

	/** A hello to the peer, which keeps the way through the NATs open. */
	public void doHeartBeat() {
		if (peerAddr != null) send(ClientMsg.cmdHello(ClientMsg.CID_HELLO, secret), peerAddr);
	}

	public void doStop() {
		if (socket != null) socket.close();
	}

	public InetSocketAddress getPeerAddress() {
		return peerAddr;
	}

	public InetSocketAddress getThisAddress() {
		return socket == null ? null : (InetSocketAddress)socket.getLocalSocketAddress();
	}

	public String getPeerInfo() {
		return "Peer: " + peerId + " " + peerAddr + "\r\nThis: " + getThisAddress();
	}

	public interface NodeListenning {
		void didNatRecv(byte[] bRecv);
		void didStateUpdate(int state);
	}
}

package iotservice.itf.stun.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

/**
 * The NAT tunnel client's UDP socket towards the main and assistant servers (ClientMsg).
 * doSendWait sends a message and waits for the answer with the given cid; a message nobody
 * waits for goes to the listener. run() is the receiving thread.
 */
public class ItfMain implements Runnable {
	private static Logger logger = Logger.getLogger(ItfMain.class);
	private static ItfMain instance = new ItfMain();
	private DatagramSocket socket;
	private ItfMainListenning listen;
	private final ArrayList<Wait> waits = new ArrayList<Wait>();

	public static ItfMain sharedInstance() {
		return instance;
	}

	public void init(ItfMainListenning listen) {
		this.listen = listen;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			logger.error("ItfMain socket", e);
		}
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/** The answer, or null when none came within ms. */
	public KVList doSendWait(int cid, String cmd, String ip, int port, int ms) {
		Wait w = new Wait(cid);
		synchronized (waits) {
			waits.add(w);
			try {
				byte[] b = cmd.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), port));
				long end = EUtil.getNowMillis() + ms;
				for (long left = ms; w.rsp == null && left > 0; left = end - EUtil.getNowMillis())
					waits.wait(left);
			} catch (IOException | InterruptedException e) {
				logger.error("ItfMain send to " + ip + ":" + port, e);
			}
			waits.remove(w);
		}
		return w.rsp;
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(dp);
			} catch (IOException e) {
				logger.error("ItfMain receive", e);
				continue;
			}
			KVList kvl = ClientMsg.parse(dp.getData(), dp.getLength());
			if (kvl != null && !answer(kvl) && listen != null)
				listen.didRecvUnwaitingCmd(kvl);
		}
	}

	private boolean answer(KVList kvl) {
		synchronized (waits) {
			for (Wait w : waits) {
				if (w.cid == kvl.getIntValue("cid") && w.rsp == null) {
					w.rsp = kvl;
					waits.notifyAll();
					return true;
				}
			}
		}
		return false;
	}

	public interface ItfMainListenning {
		void didRecvUnwaitingCmd(KVList kvl);
	}

	private static class Wait {
		int cid;
		KVList rsp;

		Wait(int cid) {
			this.cid = cid;
		}
	}
}

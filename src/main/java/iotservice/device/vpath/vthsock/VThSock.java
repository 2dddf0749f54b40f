package iotservice.device.vpath.vthsock;

import iotservice.device.vpath.VThrough;
import iotservice.main.Prof;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The desktop end of a pass-through path (VThrough): a TCP server on port, a TCP client to
 * addr:port, or UDP from localPort to addr:port. What it receives goes to the module through the
 * path; doSend writes the module's data to it. Servers bind to Prof.iotServiceIp.
 */
public class VThSock implements Runnable {
	private static Logger logger = Logger.getLogger(VThSock.class);
	private final int connType;
	private final String addr;
	private final int port;
	private final int localPort;
	private final VThrough vth;
	private boolean running = false;
	private ServerSocket server;
	private Socket tcp;
	private DatagramSocket udp;

	private VThSock(int connType, String addr, int port, int localPort, VThrough vth) {
		this.connType = connType;
		this.addr = addr;
		this.port = port;
		this.localPort = localPort;
		this.vth = vth;
	}

	public static VThSock create(int connType, String addr, int port, int localPort, VThrough vth) {
		return new VThSock(connType, addr, port, localPort, vth);
	}

	public synchronized void doConnect() {
		if (!running) {
			running = true;
			new Thread(this, "vthsock-" + port).start();
		}
	}

	public synchronized void doDisconnect() {
		running = false;
		try {
			if (server != null)
				server.close();
			if (tcp != null)
				tcp.close();
			if (udp != null)
				udp.close();
		} catch (IOException e) {
			logger.warn("close", e);
		}
		server = null;
		tcp = null;
		udp = null;
	}

	public void doSend(byte[] data) {
		try {
			if (connType == VThrough.CONNTYPE_UDP && udp != null)
				udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(addr), port));
			else if (tcp != null)
				tcp.getOutputStream().write(data);
		} catch (IOException e) {
			logger.warn("VThSock send", e);
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		try {
			InetAddress bind = InetAddress.getByName(Prof.sharedInstance().iotServiceIp);
			if (connType == VThrough.CONNTYPE_UDP) {
				udp = new DatagramSocket(localPort, bind);
				while (running) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					vth.doSend(Arrays.copyOf(buf, p.getLength()));
				}
				return;
			}
			if (connType == VThrough.CONNTYPE_TCP_SERVER)
				server = new ServerSocket(port, 1, bind);
			// A server takes one client after the other; a client connects once.
			do {
				tcp = (server != null) ? server.accept() : new Socket(addr, port);
				InputStream in = tcp.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0)
					vth.doSend(Arrays.copyOf(buf, n));
				tcp.close();
			} while (running && server != null);
		} catch (IOException e) {
			if (running)
				logger.warn("VThSock " + addr + ":" + port, e);
		}
	}
}

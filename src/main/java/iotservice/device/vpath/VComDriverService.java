/*
 * Keeps a singleton UDP link to the virtual-COM driver at 127.0.0.1. init must run before run or
 * send, because it binds the local port and registers the channel with the selector. run starts a
 * heartbeat timer and then blocks forever in listen, so it needs a thread of its own. Each
 * datagram is parsed by VPathProto. Any valid message marks the driver available; enumerate
 * replies go to whichever edit dialogs are open, and other messages are routed by comNo to a
 * VPath.
 */
package iotservice.device.vpath;

import iotservice.main.Prof;
import iotservice.ui.DlgVPathEdit;
import iotservice.ui.DlgVPathEditGprs;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class VComDriverService implements Runnable {
	private static VComDriverService instance = new VComDriverService();
	private Selector selector;
	private DatagramChannel udpChannel;
	/**
	 * A datagram longer than 4096 bytes is truncated by receive.
	 */
	private ByteBuffer dataBuf = ByteBuffer.allocate(4096);
	private String remoteIp = "127.0.0.1";
	/**
	 * Both ports are replaced with the Prof values in init.
	 */
	private int udpRemotePort = 28989;
	private int udpLocalPort = 28988;
	/**
	 * Stays false until the first valid driver message arrives.
	 */
	private boolean driverAvailable = false;
	private int beatTimes = 0;
	
	private VComDriverService() {
	}
	
	public static VComDriverService sharedInstance() {
		return instance;
	}
	
	public boolean isDriverConnected() {
		return driverAvailable;
	}
	
	public void closeSocket() {
		try {
			udpChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The heartbeat timer thread and the listen thread both touch these fields, hence
	 * synchronized.
	 */
	private synchronized void resetBeatTime() {
		beatTimes = 0;
		driverAvailable = true;
	}
	
	private synchronized void incBeatTime() {
		// Example: with no replies, beats go out at 1, 6, 11 and 16 seconds. The fourth beat
		// brings the count to 4 and marks the driver unavailable.
		beatTimes ++;
		if (beatTimes > 3)
			driverAvailable = false;
	}
	
	/**
	 * send, closeSocket and listen rely on the channel and selector created here. On failure, such
	 * as the port already being bound, it returns false.
	 */
	public boolean init() {
		udpRemotePort = Prof.sharedInstance().vcomDriverPort;
		udpLocalPort = Prof.sharedInstance().vcomDriverLocalPort;
		try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
	        socket.bind(new InetSocketAddress(udpLocalPort));
	        udpChannel.configureBlocking(false);
	        udpChannel.register(selector, SelectionKey.OP_READ);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Resolves the loopback address on each call. IO errors are printed and the datagram is
	 * dropped.
	 */
	public void send(ByteBuffer buffer) {
		try {
			InetAddress addr = InetAddress.getByName(remoteIp);
			InetSocketAddress sa = new InetSocketAddress(addr, udpRemotePort);
			udpChannel.send(buffer, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void driverBeatSend() {
		Timer timer = new Timer();
		// First beat after 1 second, then every 5 seconds. Each beat counts as unanswered until a
		// driver message resets the count.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				VPathProto proto = VPathProto.dataForHeartBeat(true, 0);
				send(ByteBuffer.wrap(proto.dataSend));
				incBeatTime();
			}	
		}, 1000, 5000);
	}
	
	public void driverEnumSend() {
		VPathProto proto = VPathProto.dataForEnum();
		send(ByteBuffer.wrap(proto.dataSend));
	}
	
	private void dataProcess(ByteBuffer buf, int len) {
		VPathProto proto = VPathProto.dataFromDriver(buf, 0);
		// A message that fails to parse is ignored and does not reset the beat count.
		if (proto != null) {
			resetBeatTime();
			if (!EUtil.isBlank(proto.method) && proto.method.equals(VPathProto.METHOD_ENUMERATE)) { //enum;
				DlgVPathEdit dlg = DlgVPathEdit.instance;
				if (dlg != null) {
					dlg.vcomDriverCB(proto.vcomEnumList);
				}
				DlgVPathEditGprs dlgGprs = DlgVPathEditGprs.instance;
				if (dlgGprs != null) {
					dlgGprs.vcomDriverCB(proto.vcomEnumList);
				}
			} else {
				// Any payload is sent through the path found by comNo. The callback fires with 0
				// even when the message carries no data.
				VPathManager vpMan = VPathManager.sharedInstance();
				VPath vp = vpMan.find(proto.comNo);
				if (vp != null) {
					if (proto.dataSend != null && proto.dataSend.length > 0) {
						vp.doSend(proto.dataSend);
					}
					if (vp.callback != null)
						vp.callback.cb(0, null);
				}
			}
		}
	}
	
	private void listen() {
		// Never returns. An IOException is printed and the loop selects again.
		while (true) {
			try {
				selector.select();
				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					// Without removal the key stays in the selected set and would be handled again
					// on the next pass.
					iter.remove();
					if (key.channel() == udpChannel) {
						dataBuf.clear();
						udpChannel.receive(dataBuf);
						// After receive, position equals the datagram length. flip then limits
						// reads to those bytes.
						int len = dataBuf.position();
						System.out.println("***VcomDriver recv len:"+len);
						dataBuf.flip();
						dataProcess(dataBuf, len);
						dataBuf.clear();
					}
				}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
	}
	
	@Override
	public void run() {
		driverBeatSend();
		listen();
	}
}

/*
 * Bridges one numbered COM port of the local virtual-COM driver to a socket on a device.
 * doVPathAdd reconfigures that device socket as a UDP client. doConnect, didConfirmed, the hello
 * exchange in didRecv, and a module confirm then move the state up to STATE_CONNECTED2.
 * checkTimeout drives the timeouts, hello resends, heartbeats and reconnects each time it is
 * called. Driver data enters through doSend, optionally coalesced by sendDelay. Module data
 * arriving at didRecv is forwarded to VComDriverService. Local paths begin in STATE_CONNECTED and
 * never return to STATE_DISCONNECT.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.protocol.BridgeProto;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;

public class VCom extends VPath {
	private static Logger logger = Logger.getLogger(VCom.class);
	public int comNo = 0;
	/**
	 * Always this object. The timer tasks lock it so they exclude the synchronized sendDelay.
	 */
	private VCom instance = null;
	
	public VCom(int comNo, String devMac, String sockName, String devIp, int devPort, boolean isLocal, String rout, int vpIdx) {
		this.type = TYPE_VCOM;
		this.comNo = comNo;
		this.devMac = devMac;
		this.sockName = sockName;
		this.peerIp = devIp;
		this.peerPort = devPort;
		this.isLocal = isLocal;
		this.rout = rout;
		this.vpIdx = vpIdx;
		// Local paths count as connected from the start. The connect, hello and first-stage
		// heartbeat timeouts in checkTimeout apply only to remote paths.
		if (isLocal)
			state = STATE_CONNECTED;
		else
			state = STATE_DISCONNECT;	
		instance = this;
	}
	
	/**
	 * Only positive port numbers are registered. comNo is stored first so that doVcomRemove later
	 * deletes the same port. Nothing is sent if the protocol builds no bytes.
	 */
	public void doVcomSetup(int comNo) {
		if (comNo > 0) {
			this.comNo = comNo;
			VPathProto proto = VPathProto.dataCfgDriver(VPathProto.METHOD_ADD, comNo);
			if (proto != null && proto.dataSend != null && proto.dataSend.length > 0) {
				VComDriverService driver = VComDriverService.sharedInstance();
				driver.send(ByteBuffer.wrap(proto.dataSend));
			}
		}
	}
	
	/**
	 * Uses the stored comNo, so a path that was never set up (comNo 0) sends nothing.
	 */
	public void doVcomRemove() {
		if (comNo > 0) {
			VPathProto proto = VPathProto.dataCfgDriver(VPathProto.METHOD_DELETE, comNo);
			if (proto != null && proto.dataSend != null && proto.dataSend.length > 0) {
				VComDriverService driver = VComDriverService.sharedInstance();
				driver.send(ByteBuffer.wrap(proto.dataSend));
			}
		}
	}
	
	@Override
	public void doVPathAdd(Device dev, String sockName, JcmdCB cb) {
		Prof prof = Prof.sharedInstance();
		SockSetup sock = dev.findSockSetup(sockName);
		if (sock == null)
			sock = new SockSetup(sockName, dev.status.productID);
		// Takes the device's localIp when it is non-empty, otherwise its reported ipAddress. A
		// remote device, or a failed lookup, gets 0.0.0.0.
		String servIp = EUtil.getServerIp(((dev.localIp != null && !dev.localIp.equals("")) ? dev.localIp : dev.status.ipAddress));
		if (servIp == null || !dev.isLocal)
			servIp = "0.0.0.0";
		// Rewrites the socket as a UDP client aimed at the service's vcom data port. It uses the
		// path's peerPort as the device-side local port and a 1400-byte buffer.
		sock.protocol = "UDP-CLIENT";
		sock.servAddress = servIp;
		sock.servPort = prof.vcomDataUdpPort;
		sock.bufSize = 1400;
		sock.vcomEn = 1;
		sock.localPort = this.peerPort;
		sock.rout = this.rout;
		dev.doAddSock(5000, cb, sock);
	}
	
	@Override
	public void setCallback(VPathCB cb) {
		this.callback = cb;
	}
	
	@Override
	public void doConnect() {
		// Starts a connection only for remote paths below STATE_CONNECTED whose device is still
		// known. lastTime starts the connect timeout that checkTimeout checks.
		if (state < STATE_CONNECTED && !isLocal) {
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if (dev != null) {
				DalnoVelHelper.doVpathConnect(devMac, sockName, null);
				state = STATE_CONNECTING;
				lastTime = EUtil.getNowMillis();
			}
		}
	}
	
	@Override
	public void didConfirmed() {
		logger.info("VCom SID:"+sid+",Confirmed!");
		String cmd = BridgeProto.packVpathHello(sockName);
		ItfManager itfMan = ItfManager.sharedInstance();
		itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		state = STATE_TRYHELLO;
		lastTime = EUtil.getNowMillis();
	}
	
	@Override
	public void didConnected() {
		logger.info("VCom SID:"+sid+",connected!");
		state = STATE_CONNECTED;
		lastTime = EUtil.getNowMillis();
	}
	
	@Override
	public void didDisconnect() {
		logger.info("VCom SID:"+sid+",disconnected!");
		// A local path falls back to STATE_CONNECTED, so doConnect is never used for it. The
		// callback still reports STATE_DISCONNECT in both cases.
		if (isLocal) {
			state = STATE_CONNECTED;
			if (callback != null)
				callback.cb(STATE_DISCONNECT, null);
		} else {
			state = STATE_DISCONNECT;
			if (callback != null)
				callback.cb(STATE_DISCONNECT, null);
		}
	}
	
	byte[] sendDelaybuf = null;
	java.util.Timer sendDelayTimer = null;
	
	/**
	 * Coalesces writes. Each call cancels the pending timer, appends the data and restarts a
	 * vcomSendDelay timer, so the buffer goes out once writes pause. Example: writes of 3 and 5
	 * bytes 10 ms apart with a 50 ms delay produce one 8-byte send about 60 ms after the first
	 * write.
	 */
	private synchronized void sendDelay(byte[] data) {
		Prof prof = Prof.sharedInstance();
		if (sendDelayTimer == null) {
			sendDelaybuf = data;
			sendDelayTimer = new java.util.Timer();
			final java.util.Timer timer = sendDelayTimer;
			sendDelayTimer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					// Under the writers' lock; a task whose timer a later write replaced sends nothing.
					synchronized (instance) {
						if (sendDelayTimer != timer)
							return;
						ItfManager itfMan = ItfManager.sharedInstance();
						itfMan.sendVPath(isLocal, sendDelaybuf, instance);
						sendDelaybuf = null;
						// Clearing the timer makes the next write start a new buffer. cancel ends
						// the thread of this one-shot Timer.
						sendDelayTimer = null;
						timer.cancel();
					}
				}
				
			}, prof.vcomSendDelay);
		} else {
			// cancel does not stop a task that is already waiting on the lock. That task then
			// finds a different sendDelayTimer and returns without sending.
			sendDelayTimer.cancel();
			sendDelayTimer.purge();
			if (sendDelaybuf == null)
				sendDelaybuf = data;
			else {
				// Old bytes first, new bytes after, so byte order is preserved.
				byte[] dataTmp = new byte[sendDelaybuf.length + data.length];
				System.arraycopy(sendDelaybuf, 0, dataTmp, 0, sendDelaybuf.length);
				System.arraycopy(data, 0, dataTmp, sendDelaybuf.length, data.length);
				sendDelaybuf = dataTmp;
			}
			sendDelayTimer = new java.util.Timer();
			final java.util.Timer timer = sendDelayTimer;
			sendDelayTimer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					// Under the writers' lock; a task whose timer a later write replaced sends nothing.
					synchronized (instance) {
						if (sendDelayTimer != timer)
							return;
						ItfManager itfMan = ItfManager.sharedInstance();
						itfMan.sendVPath(isLocal, sendDelaybuf, instance);
						sendDelaybuf = null;
						sendDelayTimer = null;
						timer.cancel();
					}
				}
				
			}, prof.vcomSendDelay);
		}
	}
	
	@Override
	public void doSend(byte[] data) {
		Prof prof = Prof.sharedInstance();
		// A zero or negative delay sends every write immediately.
		if (prof.vcomSendDelay > 0)
			sendDelay(data);
		else {
			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal, data, this);
		}
	}
	
	@Override
	public void didRecv(byte[] data) {
		String str = EUtil.byteToString(data, "utf-8");
		// Text checks come first. A message containing "CID", 22026 and "SN" gets a hello-ok
		// reply. One containing 22028 ends the hello stage through didConnected. Anything else is
		// parsed as module data for this comNo.
		if (str != null && str.indexOf("\"CID\"") >= 0 && str.indexOf("22026") >= 0 && str.indexOf("\"SN\"") >= 0) {
			String cmd = BridgeProto.packVpathHelloOk(sockName);
			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		} else if (str != null && str.indexOf("\"CID\"") >= 0 && str.indexOf("22028") >= 0 && str.indexOf("\"SN\"") >= 0) {
			this.didConnected();
		} else {
			VPathProto proto = VPathProto.dataFromModule(ByteBuffer.wrap(data), comNo);
			if (proto != null) {
				if (proto.dataSend != null && proto.dataSend.length > 0) {
					//send to driver
					VComDriverService driver = VComDriverService.sharedInstance();
					driver.send(ByteBuffer.wrap(proto.dataSend));
				} else if (proto.method.equals(VPathProto.MODULE_CONFIRM)) {
					if (state == STATE_CONNECTED2) {
						logger.info("VCom SID:"+sid+",Recv HeartBeat!");
						lastTime = EUtil.getNowMillis();
					} else {
						logger.info("VCom SID:"+sid+",connected_2!");
						state = STATE_CONNECTED2;
						lastTime = EUtil.getNowMillis();
						if (callback != null)
							callback.cb(STATE_CONNECTED2, null);
					}
				}
			}
		}
	}
	
	@Override
	public void checkTimeout() {
		// Only the first matching branch runs. An expired hello therefore disconnects before the
		// resend branch is tested. The STATE_CONNECTED2 timeout applies to local paths too.
		long now = EUtil.getNowMillis();
		
		if (state == STATE_CONNECTING && now - lastTime > VPath.getConnectTimeout(devMac) && !isLocal) {
			this.didDisconnect();
		} else if (state == STATE_TRYHELLO && now - lastTime > HELLO_TIMEOUT && !isLocal) {
			this.didDisconnect();
		} else if (state == STATE_CONNECTED && now - lastTime > VPath.getHeartBeatTimeout(devMac) && !isLocal) {
			this.didDisconnect();
		} else if (state == STATE_CONNECTED2 && now - lastTime > VPath.getHeartBeatTimeout(devMac)) {
			this.didDisconnect();
		} else if (state == STATE_TRYHELLO && now - lastTime < HELLO_TIMEOUT) {
			String cmd = BridgeProto.packVpathHello(sockName);
			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
		} else if (state == STATE_CONNECTED || state == STATE_CONNECTED2) {
			// STATE_CONNECTED sends a heartbeat on every call, while STATE_CONNECTED2 waits for a
			// gap longer than HEARTBEAT_INTERVAL.
			if (state == STATE_CONNECTED || (state == STATE_CONNECTED2 && now - lastTime > HEARTBEAT_INTERVAL)) { //in state 4, heartbeat only after 30s idle
				VPathProto proto = VPathProto.dataForHeartBeat(false, vpIdx);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendVPath(isLocal, proto.dataSend, this);
			}
		} else if (state == STATE_DISCONNECT) {
			// Retries on every call while the path stays disconnected.
			doConnect();
		}
	}
		
}

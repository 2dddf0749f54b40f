/*
 * Base type for a virtual path between the app and a module. It holds the path's kind, link state,
 * peer address and device socket, and leaves connecting, sending, receiving and timeout handling
 * to subclasses. doStop runs the subclass disconnect hook and then forces STATE_DISCONNECT. The
 * static helpers read a module-confirm packet and pick connect and heartbeat timeouts per device.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.nio.ByteBuffer;

public abstract class VPath {

	public static final int TYPE_VCOM = 0;
	public static final int TYPE_VTH = 1;
	public static final int TYPE_VPD2D = 2;
	/**
	 * Set by subclasses to a TYPE_ constant (VPathD2D sets TYPE_VPD2D); VPathManager reads it to
	 * decide whether a path may be cast to VCom.
	 */
	public int type ;
	
	public static final int STATE_DISCONNECT = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_TRYHELLO = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTED2 = 4;	// App连接上虚拟通道但还没有收到模块回应(心跳)协议
	
	/**
	 * getConnectTimeout returns the SLOW value for a device whose productID DevType.isGPort
	 * accepts, and the plain value otherwise, including for a MAC DevManager does not know.
	 */
	private static final int CONNECT_TIMEOUT = 5000;	
	private static final int CONNECT_TIMEOUT_SLOW = 15000;
	
	public static final int HELLO_TIMEOUT = 10000;
	public static final int HEARTBEAT_TIMEOUT = 65000;
	public static final int HEARTBEAT_TIMEOUT_SLOW = 100000;

	public static final int HEARTBEAT_INTERVAL = 30000;
	
	public static final int ITEM_DRIVER = 0;
	public static final int ITEM_MODULE = 1;
	
	public int state = STATE_DISCONNECT;				// 结合保活机制，状态反映的是App与模块之间数据通信是否通畅
	protected long lastTime = 0;
	public boolean isNatting = false;
	
	/**
	 * Empty until set, so VPathManager.findBySid("") matches the first path whose sid was never
	 * assigned.
	 */
	public String sid = "";
	public int vpIdx;
	
	public boolean isLocal = false;
	public String peerIp = "";
	public int peerPort = 0;
	
	public String devMac = "";	
	public String sockName;	
	public String rout = "";
	
	protected VPathCB callback;		
	
	public abstract void setCallback(VPathCB callback);
	public abstract void doConnect();
	public abstract void didConfirmed();
	public abstract void didConnected();
	public abstract void didDisconnect();
	public abstract void doSend(byte[] data);
	public abstract void didRecv(byte[] data);
	public abstract void checkTimeout();
	public abstract void doVPathAdd(Device dev, String sockName, JcmdCB cb);
	
	/**
	 * Ends the path before it is removed: disconnected, and left there.
	 */
	public void doStop() {
		didDisconnect();
		state = STATE_DISCONNECT;
	}
	
	/**
	 * Returns the vpIdx of a packet that VPathProto parses from offset 0 as MODULE_CONFIRM, and 0
	 * for anything else, including data it cannot parse; a confirm carrying vpIdx 0 therefore
	 * looks the same as no confirm.
	 */
	public static int tryParse(byte[] data){
		VPathProto proto = VPathProto.dataFromModule(ByteBuffer.wrap(data), 0);
		if (proto != null && proto.method == VPathProto.MODULE_CONFIRM){
			return proto.vpIdx;
		}
		return 0;
	}
	
	// 根据是否是G口设备获取连接的超时时间
	protected static int getConnectTimeout(String mac){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(mac);
		if (dev != null && DevType.isGPort(dev.status.productID)){
			return CONNECT_TIMEOUT_SLOW;
		}
		return CONNECT_TIMEOUT;
	}
	
	// 根据是否是G口设备获取心跳的超时时间
	protected static int getHeartBeatTimeout(String mac){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(mac);
		if (dev != null && DevType.isGPort(dev.status.productID)){
			return HEARTBEAT_TIMEOUT_SLOW;
		}
		return HEARTBEAT_TIMEOUT;
	}
}

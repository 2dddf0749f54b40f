/*
 * Sets up a point-to-point virtual path by configuring module sockets rather than by carrying
 * data: every lifecycle hook is empty, and the work is in doVPathAdd. doVPathAdd picks one port
 * and gives each destination module a UDP-CLIENT socket aimed at it. It then gives the source
 * module a socket on that port holding the destination list, so the master is configured last.
 * Only the master add reports through the callback.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;

import util.EUtil;

// 点对点虚拟通道
public class VPathD2D extends VPath{

	/**
	 * Destination modules; must not be null, since doVPathAdd reads its length.
	 */
	public String[] desMacList;
	
	public VPathD2D(String devMac, String sockName, String[] desMacList, String rout) {
		type = VPath.TYPE_VPD2D;
		this.devMac = devMac;
		this.sockName = sockName;
		this.desMacList = desMacList;
		this.rout = rout;
	}

	@Override
	public void setCallback(VPathCB callback) {
		
	}
	@Override
	public void doConnect() {
		
	}
	@Override
	public void didConfirmed() {
		
	}
	@Override
	public void didConnected() {
		
	}
	@Override
	public void didDisconnect() {
		
	}
	@Override
	public void doSend(byte[] data) {
		
	}
	@Override
	public void didRecv(byte[] data) {
		
	}
	@Override
	public void checkTimeout() {
		
	}
	
	@Override
	public void doVPathAdd(Device dev, String sockName, JcmdCB callback) {
		// The master port is drawn from 2000 to 65500 first, then from 20000 to 65500 until
		// dev.isPortValid accepts it; the same number becomes each slave's servPort and the
		// master's localPort.
		int devPort = EUtil.random(2000, 65500);
		while (!dev.isPortValid(devPort)){
			devPort = EUtil.random(20000, 65500);
		}
		
		// With no destinations nothing is configured and the callback gets 1, the same value
		// doAddMaster sends for an unknown device.
		if (desMacList.length > 0){
			// 给其他从模块添加UDP客户端模式，用于连接主模块
			for(int i=0; i<desMacList.length; i++){
				doAddSlave(desMacList[i], sockName, devPort, null);	// 这里先不设置回调函数
				// EUtil.sleep(500) runs after each slave, so three destinations mean three pauses
				// on the calling thread before the master is added.
				EUtil.sleep(500);
			}
			// 给主模块添加Socket，在devPort上接收其他从模块的数据
			doAddMaster(devMac, sockName, devPort, desMacList, callback);	
		} else {
			if (callback != null){
				callback.cb(1);
			}
		}		
	}
	
	// 添加点对点虚拟通道从设备(UDP客户端模式)
	private void doAddSlave(String desMac, String sockName, int masterPort, JcmdCB callback){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(desMac);
		if (dev == null){
			return;
		}
		int vpIdx = dev.getVPathIndex();
		if (vpIdx < 1 || vpIdx > 6){
			return;			// 这里可以回调提示不能添加点对点虚拟通道
		}
		SockSetup sock = dev.findSockSetup(sockName);
		if (sock == null){
			sock = new SockSetup(sockName, dev.status.productID);
		}
		String servIp = "0.0.0.0";
		sock.protocol = "UDP-CLIENT";
		sock.servAddress = servIp;
		sock.servPort = masterPort;
		sock.bufSize = 1400;
		sock.vcomEn = vpIdx;
		int port = EUtil.random(2000, 65500);
		while (!dev.isPortValid(port)){
			port = EUtil.random(20000, 65500);
		}
		sock.localPort = port;
		
		// Routes to "uart" on single-UART products and to "uart1" for every other count, whereas
		// the master uses the path's own rout.
		int uartNum = DevType.getUartNumber(dev.status.productID);
		if (uartNum == 1){
			sock.rout = "uart";
		} else{
			sock.rout = "uart1";
		}
		
		dev.doAddSock(5000, callback, sock);
	}

	// 添加点对点虚拟通道主设备
	private void doAddMaster(String devMac, String sockName, int devPort, String[] macList, JcmdCB callback){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if (dev != null){
			SockSetup sock = dev.findSockSetup(sockName);
			if (sock == null){
				sock = new SockSetup(sockName, dev.status.productID);
			}
			String servIp = "0.0.0.0";
			sock.protocol = "UDP-CLIENT";
			sock.servAddress = servIp;
			sock.servPort = 0;
			sock.bufSize = 1400;
			sock.vcomEn = 7;
			sock.localPort = devPort;
			sock.rout = rout;			
			sock.vpMacList = macList;
			
			dev.doAddSock(5000, callback, sock);
		} else {
			if (callback != null){
				callback.cb(1);
			}
		}		
	}
}

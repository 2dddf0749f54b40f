/*
 * Holds one socket channel's settings as public mutable fields, filled with device-type defaults
 * when constructed and overwritten afterwards by direct assignment or by copy. clone first builds
 * an object with the defaults for the given device type and then copies the source into it.
 * Because copy skips maxClientNum, a clone keeps the value setDefault chose rather than the
 * source's. Strings and the vpMacList array are shared with the source, not duplicated.
 */
package iotservice.device.setup;

import iotservice.device.DevType;

public class SockSetup {
	public String name = "";
	public String protocol = "";
	public String servAddress = "";
	public int servPort;
	public int localPort;
	public int keepAlive;
	public int timeOut;
	public String rout = "";
	public int bufSize;
	public int vcomEn;
	public String[] vpMacList;
	
	public String security = "";
	public String secuKey = "";
	
	public String connectMode = "";
	public String stopSerial = "";
	
	public boolean heartBeatEn = false;
	public int heartBeatTime = 0;
	public String heartBeatSerial = ""; //heart beat packet content
	
	public String httpType = null;
	public String httpPath = null;
	public String httpVersion = null;
	public String httpOther = null;
	
	public int maxClientNum = 5;
	
	public int registMode = 0;
	public String registCode = "";
	
	public boolean dataTagEn = false;
	public String dataTag = "";
	
	public boolean gpioEn = false;
	
	public int prefixLen = 0;
	public String prefixCode = "";
	public int suffixLen = 0;
	public String suffixCode = "";
	
	public SockSetup(String name, String devType) {
		this.name = name;
		this.setDefault(devType);
	}
	
	/**
	 * Example: for a G-port type setDefault leaves maxClientNum at its initializer 5; otherwise it
	 * becomes DevType.maxSockClientNum(devType). Copy cannot change it afterwards.
	 */
	public static SockSetup clone(SockSetup s, String devType) {
		SockSetup cln = new SockSetup(s.name, devType);
		cln.copy(s);
		return cln;
	}
	
	/**
	 * Assigns field by field. vpMacList ends up as the same array object in both setups, so
	 * changing its elements affects both.
	 */
	public void copy(SockSetup s) {
		this.name = s.name;
		this.protocol = s.protocol;
		this.servAddress = s.servAddress;
		this.servPort = s.servPort;
		this.localPort = s.localPort;
		this.keepAlive = s.keepAlive;
		this.timeOut = s.timeOut;
		this.rout = s.rout;
		this.bufSize = s.bufSize;
		this.security = s.security;
		this.secuKey = s.secuKey;
		this.connectMode = s.connectMode;
		this.stopSerial = s.stopSerial;
		this.vcomEn = s.vcomEn;
		this.vpMacList = s.vpMacList;
		this.httpType = s.httpType;
		this.httpPath = s.httpPath;
		this.httpVersion = s.httpVersion;
		this.httpOther = s.httpOther;
		this.heartBeatEn = s.heartBeatEn;
		this.heartBeatSerial = s.heartBeatSerial;
		this.heartBeatTime = s.heartBeatTime;
		this.registMode = s.registMode;
		this.registCode = s.registCode;
		this.dataTagEn = s.dataTagEn;
		this.dataTag = s.dataTag;
		this.gpioEn = s.gpioEn;
		this.prefixLen = s.prefixLen;
		this.prefixCode = s.prefixCode;
		this.suffixLen = s.suffixLen;
		this.suffixCode = s.suffixCode;
	}
	
	public void setDefault(String devType) {
		// G-port types set only protocol, address, security and connect mode. Their other fields
		// keep whatever they already hold, which on construction are the initializer values: ints
		// 0, strings empty and maxClientNum 5.
		if (DevType.isGPort(devType)) {
			this.protocol = "OFF";
			this.servAddress = "";
			this.security = "Disable";
			this.connectMode = "Always";
		} else {
			this.protocol = "TCP-SERVER";
			this.servAddress = "10.10.100.103";
			this.servPort = 10004;
			this.localPort = 0;
			this.keepAlive = 60;
			this.timeOut = 0;
			this.rout = "uart";
			this.bufSize = 512;
			this.security = "Disable";
			this.secuKey = "";
			this.connectMode = "Always";
			this.stopSerial = "";
			this.vcomEn = 0;
			this.maxClientNum = DevType.maxSockClientNum(devType);
		}
	}
}

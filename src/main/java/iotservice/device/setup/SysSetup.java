/*
 * Holds system, network, Wi-Fi, cellular, VPN, MQTT, sleep and GPS settings as public fields,
 * several with non-empty defaults such as the mask, network mode and Wi-Fi channel. copy transfers
 * almost every field from another SysSetup into this one. It leaves out wifiAPCh, ioten, iotStart,
 * iotEnd, didoctrl1 and didoctrl2, so those keep the receiver's own values. Strings are shared
 * references. The port-forward list is rebuilt as a new list holding the source's entries.
 */
package iotservice.device.setup;

import java.util.ArrayList;

public class SysSetup {
	public String user = "";
	public String password = "";
	public String hostName = "";
	public boolean dhcpEn;
	public String ipAddress = "";
	public String mask = "255.255.255.0";
	public String gateWay = "";
	public String dns = "";

	public boolean ntpEn;
	public String ntpServer = "";
	public int ntpPort = 0;
	public int ntpGmt = 0;
	
	public boolean telnetEn;
	public int telnetPort;
	public boolean telnetEcho;
	public boolean webEn;
	public int webPort;
	
	public boolean ipv6En;
	public String ipv6Addr = "";
	public boolean ipv6DhcpEn;
	
	public String networkMode = "Router";
	public String wifiMode = "";
	public String wifiAPSSID = "";
	public String wifiAPKey = "";
	/**
	 * Defaults to 6. copy never transfers it, so a copied setup keeps its own channel.
	 */
	public int wifiAPCh = 6;

	public String wifiStaSSID = "";
	public String wifiStaKey = "";

	public String lanIpAddr = "";
	public String lanMarsk = "";
	public boolean lanDhcpEn = true;
	public String apn = "";
	public String apnUser = "";
	public String apnPasswrod = "";
	public boolean vpnEn = false;
	public String pptpServer = "";
	public String pptpUser = "";
	public String pptpPassword = "";
	
	public boolean hideSsid = false; // Broadcast SSID open/close
	public int ethWan = 0;
	
	public boolean portForwardEn = false;
	/**
	 * Starts as an empty list, but copy sets it to null when the source list is null. Readers
	 * therefore cannot assume it is non-null.
	 */
	public ArrayList<PortForwardInfo> portForwardList = new ArrayList<PortForwardInfo>();
	
	public boolean wifiRoadmingEn;
	/**
	 * Defaults of 50 and 70. Both are copied.
	 */
	public int scanRssiThreshold = 50;
	public int connectRssiThreshold = 70;
	
	public boolean mqttEn = false;
	public String mqttServer = "";
	public int mqttServerPort = 1883;
	public String mqttUserName = "";
	public String mqttPassword = "";
	public String mqttAccount = "";
	public String mqttGateWayId = "";

	public String welCome = "";
	public boolean sleepEn = false;
	public int sleepTime;
	
	/**
	 * ioten defaults to true. None of these three fields is transferred by copy.
	 */
	public boolean ioten = true;
	public String iotStart = "";
	public String iotEnd = "";
	
	public double longitude;
	public double latitude;
	public int gpsInterval = 1;
	public String gpsHead = "";
	
	public String webLang = "CN";
	
	/**
	 * The two DI/DO outputs (DlgDiDo).
	 */
	public boolean didoctrl1;
	/**
	 * Like didoctrl1, not transferred by copy.
	 */
	public boolean didoctrl2;
	
	public void copy(SysSetup sy) {
		this.user = sy.user;
		this.password = sy.password;
		this.hostName = sy.hostName;
		this.dhcpEn = sy.dhcpEn;
		this.ipAddress = sy.ipAddress;
		this.mask = sy.mask;
		this.gateWay = sy.gateWay;
		this.dns = sy.dns;
		this.telnetEn = sy.telnetEn;
		this.telnetPort = sy.telnetPort;
		this.telnetEcho = sy.telnetEcho;
		this.webEn = sy.webEn;
		this.webPort = sy.webPort;
		this.ipv6En = sy.ipv6En;
		this.ipv6Addr = sy.ipv6Addr;
		this.ipv6DhcpEn = sy.ipv6DhcpEn;
		this.ntpEn = sy.ntpEn;
		this.ntpServer = sy.ntpServer;
		this.ntpPort = sy.ntpPort;
		this.ntpGmt = sy.ntpGmt;
		
		this.networkMode = sy.networkMode;
		this.wifiMode = sy.wifiMode;
		this.wifiAPSSID = sy.wifiAPSSID;
		this.wifiAPKey = sy.wifiAPKey;
		this.wifiStaSSID = sy.wifiStaSSID;
		this.wifiStaKey = sy.wifiStaKey;
		
		this.lanIpAddr = sy.lanIpAddr;
		this.lanMarsk = sy.lanMarsk;
		this.lanDhcpEn = sy.lanDhcpEn;
		this.apn = sy.apn;
		this.apnUser = sy.apnUser;
		this.apnPasswrod = sy.apnPasswrod;
		this.vpnEn  = sy.vpnEn;
		this.pptpServer = sy.pptpServer;
		this.pptpUser = sy.pptpUser;
		this.pptpPassword = sy.pptpPassword;
		this.hideSsid = sy.hideSsid;
		this.ethWan = sy.ethWan;
		
		this.portForwardEn = sy.portForwardEn;
		// A null source list yields null here. Otherwise a new list is built holding the same
		// PortForwardInfo objects. Editing an entry therefore shows in both setups, while adding
		// or removing entries does not.
		if (sy.portForwardList != null) {
			this.portForwardList = new ArrayList<PortForwardInfo>();
			for (int i = 0; i < sy.portForwardList.size(); i++) {
				PortForwardInfo pf = sy.portForwardList.get(i);
				this.portForwardList.add(pf);
			}
		} else {
			this.portForwardList = null;
		}
		
		this.wifiRoadmingEn = sy.wifiRoadmingEn;
		this.scanRssiThreshold = sy.scanRssiThreshold;
		this.connectRssiThreshold = sy.connectRssiThreshold;
		
		this.mqttEn = sy.mqttEn;
		this.mqttServer = sy.mqttServer;
		this.mqttServerPort = sy.mqttServerPort;
		this.mqttUserName = sy.mqttUserName;
		this.mqttPassword = sy.mqttPassword;
		this.mqttAccount = sy.mqttAccount;
		this.mqttGateWayId = sy.mqttGateWayId;
		
		this.welCome = sy.welCome;
		this.sleepEn = sy.sleepEn;
		this.sleepTime = sy.sleepTime;
		
		this.longitude = sy.longitude;
		this.latitude = sy.latitude;
		this.gpsInterval = sy.gpsInterval;
		this.gpsHead = sy.gpsHead;
		
		this.webLang = sy.webLang;
	}
}

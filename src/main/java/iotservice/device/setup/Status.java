/*
 * Holds a device status snapshot as public fields. copy refreshes a chosen subset of fields from
 * another Status. UART entries are updated in place, socket statuses are cloned into a fresh list,
 * and modbus statuses go into a fresh list that holds the same objects. Fields copy does not name
 * keep their current values, among them productID, custID, position, wifiStatus, the location
 * fields and the 4G fields.
 */
package iotservice.device.setup;

import iotservice.device.setup.modbus.ModbusStatus;

import java.util.ArrayList;

public class Status {
	public String productID;
	public String custID = "";
	public String swVer = "";
	public String appVer = "";
	public String upTime = "";
	public String systemTime;
	public int freeMemory;
	public int maxBlockSize;
	public String jcmdState = "";
	
	public String zone = "";
	public String hostName = "";
	public boolean dhcpEn;
	public String ipAddress = "";
	public String mask = "";
	public String gateWay = "";
	public String dns = "";
	public String mac = "";
	public String position = "Local";
	
	/**
	 * Has no initializer, so it must be assigned before copy runs. copy walks this array.
	 */
	public UartStatus[] uartStatus;
	public String wifiStatus = "";
	public int wifiRssi;
	public boolean cfgProtected = false;
		
	public ArrayList<SockStatus> sockStatusList = new ArrayList<SockStatus>();
	public ArrayList<ModbusStatus> modbusStatusList = new ArrayList<ModbusStatus>();
	
	public boolean gsmConnect = false;
	public int gslq;
	public boolean sleepEn = false;
	public String moduleSN = "";
	public String iccid = "";
	public String imei = "";
	public String imsi = "";
	public String cNum = "";
	public double longitude;
	public double latitude;
	public int _4GEnable = 0;
	public boolean simReady = false;
	public String radio = "UNKNOWN";
	public int _4GSignal;
	
	public void copy(Status sta) {
		this.swVer = sta.swVer;
		this.systemTime = sta.systemTime;
		this.upTime = sta.upTime;
		this.freeMemory = sta.freeMemory;
		this.maxBlockSize = sta.maxBlockSize;
		
		this.hostName = sta.hostName;
		this.dhcpEn = sta.dhcpEn; 
		this.ipAddress = sta.ipAddress; 
		this.gateWay = sta.gateWay; 
		this.mask = sta.mask; 
		this.dns = sta.dns;
		this.mac = sta.mac;
		
		// Loops over this object's array length. The source array must be at least as long, and
		// the two sizes are never reconciled.
		for (int i = 0; i < this.uartStatus.length; i++) {
			uartStatus[i].copy(sta.uartStatus[i]);
		}
		// A new list on every copy, so code still holding the old list keeps seeing the previous
		// entries.
		sockStatusList = new ArrayList<SockStatus>();
		int num = sta.sockStatusList.size();
		for (int i = 0; i < num; i++) {
			SockStatus sock = sta.sockStatusList.get(i);
			SockStatus cln = SockStatus.clone(sock);
			sockStatusList.add(cln);
		}
		
		// Unlike the socket entries, these are not cloned. Both Status objects then refer to the
		// same ModbusStatus instances.
		modbusStatusList = new ArrayList<ModbusStatus>();
		num = sta.modbusStatusList.size();
		for (int i = 0; i < num; i++) {
			ModbusStatus ms = sta.modbusStatusList.get(i);
			modbusStatusList.add(ms);
		}
		
		this.gsmConnect = sta.gsmConnect;
		this.gslq = sta.gslq;
		this.sleepEn = sta.sleepEn;
		
		this.moduleSN = sta.moduleSN;
		this.iccid = sta.iccid;
		this.imei = sta.imei;
		this.imsi = sta.imsi;
		this.cNum = sta.cNum;
	}
}

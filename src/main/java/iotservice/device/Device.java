package iotservice.device;

import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.Status;
import iotservice.device.setup.SysSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;
import iotservice.itf.ItfManager;
import iotservice.itf.stun.client.ToolClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.EUtil;

/**
 * One network device module: its status and settings as last read, where it is reached (isLocal:
 * found on the local network at localIp:localPort; otherwise listed by the cloud server, reached
 * through its relay), and its JCMD commands. A command is {"CID","SN","PL"}; the device answers
 * with CID+1, the same SN and "RC" (0 on success). Each command calls back cb(0) on success, the
 * reply's RC on failure and RC_TIMEOUT when no reply comes within its time.
 * PL forms: configuration {"sysSetup":{..},"uartSetup":[..],"sockSetupList":[..]} and status
 * {Status fields}, both in DevJson's form.
 */
public class Device {
	private static Logger logger = Logger.getLogger(Device.class);

	/** Discovery: PL {} to MAC BROADCAST_MAC; reply PL = Status. */
	public static final int CID_SCAN = 21001;
	/** Reply PL = configuration. */
	public static final int CID_GET_CONFIG = 21003;
	/** PL = configuration. */
	public static final int CID_SET_CONFIG = 21005;
	/** Reply PL = Status. */
	public static final int CID_GET_STATUS = 21007;
	/** PL = SockSetup; replaces a socket of the same name. */
	public static final int CID_ADD_SOCK = 21009;
	/** PL {"name":sockName}. */
	public static final int CID_DEL_SOCK = 21011;
	/** Reply PL {"Xml":text}. */
	public static final int CID_GET_CONFIG_XML = 21013;
	/** PL {"Xml":text}. */
	public static final int CID_SET_CONFIG_XML = 21015;
	/** Reply PL {"NatType":String,"CanScan":boolean}. */
	public static final int CID_STUN_INFO = 21017;
	/** PL {"Enable":boolean}. */
	public static final int CID_STUN_CONN = 21019;
	/** PL {"SockName":name}; the device sends that socket's path data through the cloud server. */
	public static final int CID_VPATH_CONNECT = 21021;
	/** PL {"SockName":name}. */
	public static final int CID_VPATH_DELETE = 21023;
	/** Reply PL {"List":[{"SSID":String,"RSSI":int,"Channel":int,"Security":String}]}, the WiFi networks the device hears. */
	public static final int CID_WIFI_SCAN = 21025;
	/** PL {}; the device restores its factory settings and restarts. */
	public static final int CID_RELOAD = 21027;
	public static final String BROADCAST_MAC = "FFFFFFFFFFFF";
	public static final int RC_TIMEOUT = -1;
	public static final int RC_FAILED = -2;

	public Status status = new Status();
	public SysSetup sysSetup = new SysSetup();
	public UartSetup[] uartSetup = new UartSetup[0];
	public ArrayList<SockSetup> sockSetupList = new ArrayList<SockSetup>();
	public boolean isLocal = false;
	public boolean isOnline = false;
	public String localIp = "";
	/** The device's command port on the local network. */
	public int localPort;
	public String wanIp = "";
	/** When the device was last heard of (scan reply or device list), in ms. */
	public long lastSeen;
	/** The networks of the last doWifiScan. */
	public JSONArray wifiList = new JSONArray();

	private static final AtomicInteger snSeq = new AtomicInteger(1);
	private static final Timer timer = new Timer("jcmd-timeout", true);
	private static final HashMap<Integer, Pending> pendings = new HashMap<Integer, Pending>();

	private interface RplHandler {
		void handle(JSONObject pl) throws Exception;
	}

	private static class Pending {
		JcmdCB cb;
		RplHandler handler;
		TimerTask task;
	}

	public Device() {
		status.productID = "";
		status.uartStatus = new UartStatus[0];
	}

	/**
	 * A copy that shares nothing with dev.
	 */
	public static Device clone(Device dev) {
		Device cln = new Device();
		DevJson.fromJson(dev.configJson(), cln);
		DevJson.fromJson(DevJson.toJson(dev.status), cln.status);
		cln.isLocal = dev.isLocal;
		cln.isOnline = dev.isOnline;
		cln.localIp = dev.localIp;
		cln.localPort = dev.localPort;
		cln.wanIp = dev.wanIp;
		cln.lastSeen = dev.lastSeen;
		return cln;
	}

	/**
	 * Takes over dev's settings after they were set on the device: system settings and status
	 * through their own copy methods, UARTs and sockets as copies.
	 */
	public void copy(Device dev) {
		sysSetup.copy(dev.sysSetup);
		if (status.uartStatus.length != dev.status.uartStatus.length) {
			status.uartStatus = new UartStatus[dev.status.uartStatus.length];
			for (int i = 0; i < status.uartStatus.length; i++)
				status.uartStatus[i] = new UartStatus();
		}
		status.copy(dev.status);
		Device cln = clone(dev);
		uartSetup = cln.uartSetup;
		sockSetupList = cln.sockSetupList;
	}

	public JSONObject configJson() {
		JSONObject json = new JSONObject();
		json.put("sysSetup", DevJson.toJson(sysSetup));
		json.put("uartSetup", DevJson.toValue(uartSetup));
		json.put("sockSetupList", DevJson.toValue(sockSetupList));
		return json;
	}

	public SockSetup findSockSetup(String name) {
		for (SockSetup s : sockSetupList) {
			if (s.name.equals(name))
				return s;
		}
		return null;
	}

	public SockStatus findSockStatus(String name) {
		for (SockStatus s : status.sockStatusList) {
			if (s.name.equals(name))
				return s;
		}
		return null;
	}

	/**
	 * The D2D master socket (vcomEn 7), or null.
	 */
	public SockSetup findSockVPMaster() {
		for (SockSetup s : sockSetupList) {
			if (s.vcomEn == 7)
				return s;
		}
		return null;
	}

	/**
	 * The lowest path index 1..6 that no socket uses as vcomEn, or 0 when all are taken.
	 */
	public int getVPathIndex() {
		for (int idx = 1; idx <= 6; idx++) {
			boolean used = false;
			for (SockSetup s : sockSetupList)
				used |= (s.vcomEn == idx);
			if (!used)
				return idx;
		}
		return 0;
	}

	/**
	 * A port no socket of the device binds locally.
	 */
	public boolean isPortValid(int port) {
		if (port <= 0 || port > 65535)
			return false;
		for (SockSetup s : sockSetupList) {
			if (s.localPort == port)
				return false;
		}
		return true;
	}

	/**
	 * A socket name can take a new path when no socket of that name is in use (absent or "OFF").
	 */
	public boolean isSockLegal(String name) {
		SockSetup s = findSockSetup(name);
		return s == null || s.protocol.equalsIgnoreCase("OFF");
	}

	/**
	 * A G-port device has three sockets, full when none is "OFF"; others take at most 5.
	 */
	public boolean isSocketFull() {
		if (DevType.isGPort(status.productID)) {
			int used = 0;
			for (SockSetup s : sockSetupList)
				used += s.protocol.equalsIgnoreCase("OFF") ? 0 : 1;
			return used >= 3;
		}
		return sockSetupList.size() >= 5;
	}

	/**
	 * Until its configuration and status are read, a device holds default settings and states for
	 * each UART of its product (DevType), as DlgEditGprs lists them on opening.
	 */
	public void defaultUarts() {
		if (uartSetup.length == 0) {
			uartSetup = new UartSetup[DevType.getUartNumber(status.productID)];
			for (int i = 0; i < uartSetup.length; i++)
				uartSetup[i] = new UartSetup();
		}
		if (status.uartStatus.length == 0) {
			status.uartStatus = new UartStatus[uartSetup.length];
			for (int i = 0; i < uartSetup.length; i++)
				status.uartStatus[i] = new UartStatus();
		}
	}

	/**
	 * Forgets the socket settings and states after a socket was added or deleted on the device, and
	 * reads the settings anew (the path dialogs take the free path index and ports from them).
	 */
	public void deleteSocket() {
		sockSetupList = new ArrayList<SockSetup>();
		status.sockStatusList = new ArrayList<SockStatus>();
		doGetConfig(5000, null);
	}

	public void doGetConfig(int ms, JcmdCB cb) {
		doJcmd(CID_GET_CONFIG, new JSONObject(), ms, cb, pl -> {
			DevJson.fromJson(pl, this);
		});
	}

	public void doSetConfig(int ms, JcmdCB cb, Device newDev) {
		doJcmd(CID_SET_CONFIG, newDev.configJson(), ms, cb, null);
	}

	public void doGetStatus(int ms, JcmdCB cb) {
		doJcmd(CID_GET_STATUS, new JSONObject(), ms, cb, pl -> {
			DevJson.fromJson(pl, status);
		});
	}

	public void doAddSock(int ms, JcmdCB cb, SockSetup sock) {
		doJcmd(CID_ADD_SOCK, DevJson.toJson(sock), ms, cb, null);
	}

	public void doDelSock(int ms, JcmdCB cb, String sockName) {
		doJcmd(CID_DEL_SOCK, new JSONObject().put("name", sockName), ms, cb, null);
	}

	/**
	 * Writes the device's configuration XML to fileName.
	 */
	public void doGetConfigXml(int ms, JcmdCB cb, final String fileName) {
		doJcmd(CID_GET_CONFIG_XML, new JSONObject(), ms, cb, pl -> {
			Files.write(Paths.get(fileName), pl.getString("Xml").getBytes(StandardCharsets.UTF_8));
		});
	}

	/**
	 * Sends the configuration XML in fileName to the device.
	 */
	public void doSetConfigXml(int ms, JcmdCB cb, String fileName) {
		String xml;
		try {
			xml = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Can't read " + fileName, e);
			if (cb != null)
				cb.cb(RC_FAILED);
			return;
		}
		doJcmd(CID_SET_CONFIG_XML, new JSONObject().put("Xml", xml), ms, cb, null);
	}

	public void doStunInfo(int ms, JcmdCB cb) {
		doJcmd(CID_STUN_INFO, new JSONObject(), ms, cb, pl -> {
			ToolClient tc = ToolClient.sharedInstance();
			tc.devNatType = pl.getString("NatType");
			tc.devCanScan = pl.optBoolean("CanScan");
		});
	}

	public void doStunConn(boolean enable, int ms, JcmdCB cb) {
		doJcmd(CID_STUN_CONN, new JSONObject().put("Enable", enable), ms, cb, null);
	}

	public void doVpathConnect(String sockName, int ms, JcmdCB cb) {
		doJcmd(CID_VPATH_CONNECT, new JSONObject().put("SockName", sockName), ms, cb, null);
	}

	public void doVpathDelete(String sockName, int ms, JcmdCB cb) {
		doJcmd(CID_VPATH_DELETE, new JSONObject().put("SockName", sockName), ms, cb, null);
	}

	public void doWifiScan(int ms, JcmdCB cb) {
		doJcmd(CID_WIFI_SCAN, new JSONObject(), ms, cb, pl -> {
			wifiList = pl.getJSONArray("List");
		});
	}

	public void doReload(int ms, JcmdCB cb) {
		doJcmd(CID_RELOAD, new JSONObject(), ms, cb, null);
	}

	private void doJcmd(int cid, JSONObject pl, int ms, JcmdCB cb, RplHandler handler) {
		final int sn = snSeq.getAndIncrement();
		Pending p = new Pending();
		p.cb = cb;
		p.handler = handler;
		p.task = new TimerTask() {
			@Override
			public void run() {
				finish(sn, RC_TIMEOUT);
			}
		};
		synchronized (pendings) {
			pendings.put(sn, p);
		}
		timer.schedule(p.task, ms);
		JSONObject json = new JSONObject().put("CID", cid).put("SN", sn).put("PL", pl);
		if (!send(json))
			finish(sn, RC_FAILED);
	}

	private boolean send(JSONObject json) {
		return ItfManager.sharedInstance().sendJcmd(this, EUtil.stringToByte(json.toString(), "utf-8"));
	}

	/**
	 * A reply to a command, handed to the Device that sent it by SN.
	 */
	public static void didRecvJcmd(JSONObject json) {
		int sn = json.optInt("SN", -1);
		int rc = json.optInt("RC", 0);
		Pending p;
		synchronized (pendings) {
			p = pendings.get(sn);
		}
		if (p == null)
			return;
		if (rc == 0 && p.handler != null) {
			try {
				p.handler.handle(json.optJSONObject("PL", new JSONObject()));
			} catch (Exception e) {
				logger.error("Bad reply " + json, e);
				rc = RC_FAILED;
			}
		}
		finish(sn, rc);
	}

	private static void finish(int sn, int rc) {
		Pending p;
		synchronized (pendings) {
			p = pendings.remove(sn);
		}
		if (p != null) {
			p.task.cancel();
			if (p.cb != null)
				p.cb.cb(rc);
		}
	}
}

package iotservice.itf;

import common.LowInfo;
import common.LowProto;

import dalnovel.proto.Proto;

import iotservice.device.DevJson;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;
import iotservice.main.Prof;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * The desktop's UDP interfaces. The command port (Prof.cmdUdpPort) carries LowProto frames: JCMDs
 * to local devices (channel 1, desMac = device MAC) and their answers, the discovery scan, and the
 * link to the cloud server (service login, heartbeat, device list, JCMD relay, virtual-path data:
 * sent on channel 3, acknowledged with Proto.CID_VPATH_ACK). The data port (Prof.vcomDataUdpPort) carries the raw virtual-path data of local
 * devices.
 */
public class ItfManager {
	private static Logger logger = Logger.getLogger(ItfManager.class);
	public static boolean logScan = false;

	public static final int SCAN_INTERVAL = 2000;
	/** A local device that has not answered the scan for this long goes offline. */
	public static final int OFFLINE_TIME = 6000;
	/** Heartbeat and device-list period; after three periods without a word the service logs in again. */
	public static final int BEAT_INTERVAL = 10000;

	private static ItfManager instance = new ItfManager();
	private DatagramSocket cmdSock;
	private DatagramSocket vpathSock;
	/** The service's session on the cloud server. */
	private String sid = LowProto.SID_NONE;
	/** The device the cloud server pairs this service with: that of the last relayed JCMD. */
	private String pairedMac = "";
	private long cloudTime;
	private int sn = 1;

	private ItfManager() {
	}

	public static ItfManager sharedInstance() {
		return instance;
	}

	public boolean init() {
		Prof prof = Prof.sharedInstance();
		try {
			InetAddress addr = InetAddress.getByName(prof.iotServiceIp);
			cmdSock = new DatagramSocket(prof.cmdUdpPort, addr);
			vpathSock = new DatagramSocket(prof.vcomDataUdpPort, addr);
		} catch (IOException e) {
			logger.error("Can't open the UDP ports " + prof.cmdUdpPort + "/" + prof.vcomDataUdpPort, e);
			return false;
		}
		startRecv(cmdSock, this::didRecvCmd);
		startRecv(vpathSock, this::didRecvVPath);
		Timer timer = new Timer("itf", true);
		timer.schedule(task(this::doScan), 0, SCAN_INTERVAL);
		if (!EUtil.isBlank(prof.servId))
			timer.schedule(task(this::doCloud), 0, BEAT_INTERVAL);
		return true;
	}

	private static TimerTask task(Runnable r) {
		return new TimerTask() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					logger.error("itf timer", e);
				}
			}
		};
	}

	private static void startRecv(final DatagramSocket sock, final Consumer<DatagramPacket> handler) {
		Thread th = new Thread(() -> {
			byte[] buf = new byte[65536];
			while (!sock.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(p);
					handler.accept(p);
				} catch (IOException | RuntimeException e) {
					logger.error("recv", e);
				}
			}
		}, "itf-recv-" + sock.getLocalPort());
		th.setDaemon(true);
		th.start();
	}

	private static boolean send(DatagramSocket sock, byte[] b, String ip, int port) {
		try {
			sock.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), port));
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("send to " + ip + ":" + port, e);
			return false;
		}
	}

	private boolean sendCloud(int channel, JSONObject json) {
		Prof prof = Prof.sharedInstance();
		byte[] data = (json == null) ? null : EUtil.stringToByte(json.toString(), "utf-8");
		return send(cmdSock, LowProto.pack(LowProto.TYPE_DATA_STRING, channel, 0, sid, data), prof.cloudIp, prof.cloudPort);
	}

	private JSONObject cmd(int cid) {
		return new JSONObject().put("CID", cid).put("SN", sn++);
	}

	/**
	 * One JCMD to dev: straight to a local device, through the cloud server's relay to a remote one.
	 */
	public boolean sendJcmd(Device dev, byte[] data) {
		Prof prof = Prof.sharedInstance();
		if (dev.isLocal)
			return send(cmdSock, LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_JCMD, 0, LowProto.SID_NONE, dev.status.mac, data), dev.localIp, dev.localPort);
		if (sid.equals(LowProto.SID_NONE))
			return false;
		pairedMac = dev.status.mac;
		return send(cmdSock, LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_JCMD, 0, sid, dev.status.mac, data), prof.cloudIp, prof.cloudPort);
	}

	/**
	 * Path data to the module: to the path's peer when local, through the cloud server when not.
	 */
	public void sendVPath(boolean isLocal, byte[] data, VPath path) {
		Prof prof = Prof.sharedInstance();
		if (isLocal)
			send(vpathSock, data, path.peerIp, path.peerPort);
		else if (!sid.equals(LowProto.SID_NONE))
			send(cmdSock, LowProto.pack(LowProto.TYPE_DATA_HEX, LowProto.TYPE_CHANNEL_VPATHS, 0, sid, data), prof.cloudIp, prof.cloudPort);
	}

	private void doScan() {
		Prof prof = Prof.sharedInstance();
		byte[] data = EUtil.stringToByte(cmd(Device.CID_SCAN).put("PL", new JSONObject()).toString(), "utf-8");
		byte[] b = LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_JCMD, 0, LowProto.SID_NONE, Device.BROADCAST_MAC, data);
		for (String target : prof.scanList) {
			String[] hp = target.split(":");
			send(cmdSock, b, hp[0], EUtil.strToi(hp[1]));
		}
		long now = EUtil.getNowMillis();
		for (Device dev : DevManager.sharedInstance().getList()) {
			if (dev.isLocal && dev.isOnline && now - dev.lastSeen > OFFLINE_TIME) {
				dev.isOnline = false;
				logger.info("Device " + dev.status.mac + " offline");
			}
		}
	}

	/**
	 * Logs in (again) when there is no session or the server has been silent for three periods;
	 * otherwise a heartbeat and a fresh device list.
	 */
	private void doCloud() {
		Prof prof = Prof.sharedInstance();
		if (sid.equals(LowProto.SID_NONE) || EUtil.getNowMillis() - cloudTime > 3 * BEAT_INTERVAL) {
			sid = LowProto.SID_NONE;
			JSONObject pl = new JSONObject().put("LocalIp", prof.iotServiceIp).put("LocalPort", prof.cmdUdpPort)
					.put("ServName", prof.servName);
			sendCloud(LowProto.TYPE_CHANNEL_SERV, cmd(Proto.CID_SERV_LOGIN).put("ServId", prof.servId).put("SerialId", prof.serialId).put("PL", pl));
		} else {
			sendCloud(LowProto.TYPE_CHANNEL_SERV, null);
			getDevList();
		}
	}

	private void getDevList() {
		Prof prof = Prof.sharedInstance();
		sendCloud(LowProto.TYPE_CHANNEL_SERV, cmd(Proto.CID_GET_DEV_LIST).put("ServId", prof.servId).put("SerialId", prof.serialId).put("PL", new JSONObject()));
	}

	private void didRecvCmd(DatagramPacket p) {
		LowInfo info = LowProto.parse(Arrays.copyOf(p.getData(), p.getLength()));
		if (info == null)
			return;
		String ip = p.getAddress().getHostAddress();
		Prof prof = Prof.sharedInstance();
		if (ip.equals(prof.cloudIp) && p.getPort() == prof.cloudPort)
			cloudTime = EUtil.getNowMillis();
		// Path data relayed by the cloud server keeps the channel its sender gave it; the ack goes on it.
		if ((info.channelType == LowProto.TYPE_CHANNEL_VPATHM || info.channelType == LowProto.TYPE_CHANNEL_VPATHS) && info.data != null) {
			sendCloud(info.channelType, new JSONObject().put("CID", Proto.CID_VPATH_ACK).put("SN", info.sn));
			for (VPath vp : VPathManager.sharedInstance().find(pairedMac)) {
				if (!vp.isLocal) {
					vp.didRecv(info.data);
					break;
				}
			}
			return;
		}
		JSONObject json = toJson(info.data);
		if (json == null)
			return;
		if (info.channelType == LowProto.TYPE_CHANNEL_JCMD) {
			DevManager devMan = DevManager.sharedInstance();
			if (json.optInt("CID") == Device.CID_SCAN + 1) {
				Device dev = devMan.findOrAdd(info.desMac);
				DevJson.fromJson(json.getJSONObject("PL"), dev.status);
				dev.isLocal = true;
				dev.isOnline = true;
				dev.localIp = ip;
				dev.localPort = p.getPort();
				dev.lastSeen = EUtil.getNowMillis();
				dev.defaultUarts();
				if (logScan)
					logger.info("Scan: " + dev.status.mac + " " + dev.status.productID + " " + ip + ":" + p.getPort());
			} else {
				Device.didRecvJcmd(json);
			}
		} else if (info.channelType == LowProto.TYPE_CHANNEL_SERV) {
			didRecvServ(json);
		}
	}

	private void didRecvServ(JSONObject json) {
		int cid = json.optInt("CID");
		JSONObject pl = json.optJSONObject("PL", new JSONObject());
		if (json.optInt("RC") != 0) {
			logger.warn("Cloud server refused: " + json);
		} else if (cid == Proto.CID_SERV_LOGIN + 1) {
			sid = pl.getString("SID");
			Prof.sharedInstance().serialId = pl.optString("SerialId", Prof.sharedInstance().serialId);
			logger.info("Logged in to the cloud server, sid " + sid);
			getDevList();
		} else if (cid == Proto.CID_DEV_ONLINE) {
			getDevList();
		} else if (cid == Proto.CID_GET_DEV_LIST + 1) {
			JSONArray list = pl.optJSONArray("DeviceList", new JSONArray());
			for (int i = 0; i < list.length(); i++) {
				JSONObject jd = list.getJSONObject(i);
				Device dev = DevManager.sharedInstance().findOrAdd(jd.getString("DevMac"));
				// A device seen on the local network is reached there.
				if (dev.isLocal && dev.isOnline)
					continue;
				dev.isLocal = false;
				dev.isOnline = jd.optInt("Online") != 0;
				dev.wanIp = jd.optString("WanIP", "");
				dev.status.productID = jd.optString("ModuleType", "");
				dev.status.swVer = jd.optString("Version", "");
				dev.status.hostName = jd.optString("HostName", "");
				dev.lastSeen = EUtil.getNowMillis();
				dev.defaultUarts();
			}
		}
	}

	private void didRecvVPath(DatagramPacket p) {
		VPath vp = VPathManager.sharedInstance().find(p.getAddress().getHostAddress(), p.getPort());
		if (vp != null)
			vp.didRecv(Arrays.copyOf(p.getData(), p.getLength()));
	}

	private static JSONObject toJson(byte[] data) {
		try {
			return data == null ? null : new JSONObject(EUtil.byteToString(data, "utf-8"));
		} catch (JSONException e) {
			logger.warn("Not a JSON command: " + e.getMessage());
			return null;
		}
	}
}

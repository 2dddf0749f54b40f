package iotservice.itf;

import static org.junit.Assert.*;

import common.LowInfo;
import common.LowProto;

import dalnovel.proto.Proto;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;
import iotservice.main.Prof;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ItfManager with DevManager and Device against in-test peers on 127.0.0.1: a local device
 * (29150) and a cloud server (29151).
 */
public class ItfManagerTest {
	/**
	 * SID is the session id the cloud peer hands out at service login and expects back on relayed
	 * commands.
	 */
	static final String LOCAL_MAC = "ACCF23000001", REMOTE_MAC = "ACCF23000002", SID = "ABCDEFGHIJKLMNOP";
	static volatile boolean deviceAnswers = true;
	static volatile String relaySid;
	/**
	 * Counts the path acknowledgements the service sends to the cloud peer; only the peer thread
	 * increments it.
	 */
	static volatile int acks;

	/** Answers each LowProto frame with what reply(frame) gives (null: no answer). */
	static void peer(int port, BiFunction<LowInfo, JSONObject, byte[]> reply) throws Exception {
		// The socket is bound before the thread starts, so a port already in use fails start
		// rather than a test. The thread ends on its first exception, including a frame that does
		// not parse.
		DatagramSocket sock = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread th = new Thread(() -> {
			byte[] buf = new byte[65536];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					// The buffer is reused, so only the received length is copied before parsing.
					LowInfo info = LowProto.parse(Arrays.copyOf(buf, p.getLength()));
					// A frame without data gives a null request, which the cloud peer answers with
					// a bare frame.
					JSONObject json = info.data == null ? null : new JSONObject(new String(info.data, "utf-8"));
					byte[] b = reply.apply(info, json);
					if (b != null)
						sock.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
				} catch (Exception e) {
					return;
				}
			}
		});
		th.setDaemon(true);
		th.start();
	}

	/**
	 * The reply's CID is the request's plus one, e.g. 11 answered by 12, and SN is echoed so the
	 * sender can match the reply to its request.
	 */
	static JSONObject rpl(JSONObject req, int rc, JSONObject pl) {
		return new JSONObject().put("CID", req.getInt("CID") + 1).put("SN", req.get("SN")).put("RC", rc).put("PL", pl);
	}

	static byte[] jcmd(String sid, String mac, JSONObject json) {
		return LowProto.pack(0, 1, 0, sid, mac, json.toString().getBytes());
	}

	@BeforeClass
	public static void start() throws Exception {
		// The local device: scan and get-config answered from its state, status refused, stun never answered.
		peer(29150, (info, req) -> {
			int cid = req.getInt("CID");
			// Stun requests are never answered, so doStunInfo ends in RC_TIMEOUT; while
			// deviceAnswers is false nothing is answered at all.
			if (!deviceAnswers || cid == Device.CID_STUN_INFO)
				return null;
			JSONObject pl = new JSONObject();
			if (cid == Device.CID_SCAN)
				pl.put("mac", LOCAL_MAC).put("productID", "EW11").put("swVer", "1.0.7");
			if (cid == Device.CID_GET_CONFIG)
				pl.put("sysSetup", new JSONObject().put("hostName", "EW11-a"))
						.put("sockSetupList", new JSONArray().put(new JSONObject().put("name", "netp").put("localPort", 8899)));
			// Status requests are answered with result code 3, which doGetStatus passes through to
			// its callback.
			return jcmd(LowProto.SID_NONE, LOCAL_MAC, rpl(req, cid == Device.CID_GET_STATUS ? 3 : 0, pl));
		});
		// The cloud server: service login, device list, and a relayed status command answered for the device.
		peer(29151, (info, req) -> {
			if (req == null)
				return LowProto.pack(0, 0, 0, SID, null);
			int cid = req.getInt("CID");
			// Login succeeds only for serv1, the servId set in Prof below.
			if (cid == Proto.CID_SERV_LOGIN && req.getString("ServId").equals("serv1"))
				return LowProto.pack(0, 0, 0, SID, rpl(req, 0, new JSONObject().put("SID", SID)).toString().getBytes());
			if (cid == Proto.CID_GET_DEV_LIST) {
				JSONObject dev = new JSONObject().put("DevMac", REMOTE_MAC).put("ModuleType", "G10").put("Online", 1).put("WanIP", "127.0.0.1");
				return LowProto.pack(0, 0, 0, SID, rpl(req, 0, new JSONObject().put("DeviceList", new JSONArray().put(dev))).toString().getBytes());
			}
			// Path data from the service (channel 3) is answered as the module would, on channel 2,
			// and the service acknowledges that on channel 2.
			if (info.channelType == 2 && req.optInt("CID") == Proto.CID_VPATH_ACK)
				acks++;
			else if (info.channelType == 3 && req.getInt("CID") % 2 == 1)
				return LowProto.pack(1, 2, 0, SID, rpl(req, 0, new JSONObject()).toString().getBytes());
			// Records the session id of a command relayed to the remote device, which the test
			// expects to be the one given at login.
			if (info.channelType == 1 && info.desMac.equals(REMOTE_MAC)) {
				relaySid = info.sid;
				return jcmd(SID, REMOTE_MAC, rpl(req, 0, new JSONObject().put("swVer", "2.1")));
			}
			return null;
		});
		Prof prof = Prof.sharedInstance();
		prof.iotServiceIp = "127.0.0.1";
		// Fixed ports, so two runs of this class cannot share a host.
		prof.cmdUdpPort = 29140;
		prof.vcomDataUdpPort = 29141;
		prof.scanList.add("127.0.0.1:29150");
		prof.cloudIp = "127.0.0.1";
		prof.cloudPort = 29151;
		prof.servId = "serv1";
		assertTrue(ItfManager.sharedInstance().init());
	}

	/**
	 * Waits up to 50 x 100 ms = 5 s for the device to be listed and online.
	 */
	static Device waitDevice(String mac) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
			if (dev != null && dev.isOnline)
				return dev;
			Thread.sleep(100);
		}
		fail("no device " + mac);
		return null;
	}

	static int run(java.util.function.Consumer<iotservice.device.jcmd.JcmdCB> cmd) throws InterruptedException {
		ArrayBlockingQueue<Integer> q = new ArrayBlockingQueue<Integer>(1);
		cmd.accept(state -> q.add(state));
		Integer state = q.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", state);
		return state;
	}

	@Test
	public void localDeviceIsFoundAndAnswersCommands() throws Exception {
		Device dev = waitDevice(LOCAL_MAC);
		assertTrue(dev.isLocal);
		assertEquals("EW11", dev.status.productID);
		assertEquals("127.0.0.1", dev.localIp);

		assertEquals(0, run(cb -> dev.doGetConfig(3000, cb)));
		assertEquals("EW11-a", dev.sysSetup.hostName);
		assertEquals(8899, dev.findSockSetup("netp").localPort);
		assertEquals(3, run(cb -> dev.doGetStatus(1000, cb)));
		assertEquals(Device.RC_TIMEOUT, run(cb -> dev.doStunInfo(300, cb)));
	}

	@Test
	public void remoteDeviceIsListedAndReachedThroughTheRelay() throws Exception {
		Device dev = waitDevice(REMOTE_MAC);
		assertFalse(dev.isLocal);
		assertEquals("G10", dev.status.productID);
		assertEquals(0, run(cb -> dev.doGetStatus(3000, cb)));
		assertEquals("2.1", dev.status.swVer);
		assertEquals(SID, relaySid);

		// isLocal is false, so the path uses the device's WAN IP and its data goes through the
		// cloud peer.
		VThrough vth = new VThrough(REMOTE_MAC, "vth1", VThrough.CONNTYPE_UDP, "127.0.0.1", 29152, 29153, dev.wanIp, 29154, false, "uart", 1);
		VPathManager.sharedInstance().add(vth);
		// Acts as if the device had confirmed the path.
		vth.didConfirmed();
		// Waits up to 10 s for the path to connect and for at least two acknowledgements on
		// channel 2.
		for (int i = 0; i < 100 && (vth.state != VPath.STATE_CONNECTED || acks < 2); i++)
			Thread.sleep(100);
		assertEquals(VPath.STATE_CONNECTED, vth.state);
		assertTrue("acks: " + acks, acks >= 2);
	}

	@Test
	public void silentDeviceGoesOffline() throws Exception {
		Device dev = waitDevice(LOCAL_MAC);
		// The device peer stops answering until the flag is restored in finally, so the later
		// waitDevice can see it come back online.
		deviceAnswers = false;
		try {
			for (int i = 0; i < 100 && dev.isOnline; i++)
				Thread.sleep(100);
			assertFalse(dev.isOnline);
		} finally {
			deviceAnswers = true;
		}
		waitDevice(LOCAL_MAC);
	}
}

package dalnovel.itf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.LowInfo;
import common.LowProto;

import dalnovel.ServerProf;
import dalnovel.database.DBLite_SID;
import dalnovel.proto.Proto;
import dalnovel.session.Session;
import dalnovel.thread.ThreadPool;
import dalnovel.thread.http.HttpClientInfo;
import dalnovel.thread.http.HttpClientManag;
import dalnovel.thread.vpath.VPathThreadManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import util.EUtil;

/**
 * The cloud server's interfaces on ServerProf.bindIp: UDP (itfType 1) on udpPort and HTTP
 * (itfType 2) on httpPort. UDP frames go to ThreadPool, virtual-path data (channels 2 and 3) to
 * VPathThreadManager. An HTTP request's body is one JSON command; it goes on as a LowProto frame
 * with the sid of the request's "SID" header (none before login), on channel 0, or on channel 1
 * to the device of its "DesMac" header, and its answer goes back on the same request.
 */
public class ItfManager {
	private static Logger logger = Logger.getLogger(ItfManager.class);
	public static final int ITF_UDP = 1;
	public static final int ITF_HTTP = 2;

	private static ItfManager instance = new ItfManager();
	private DatagramSocket udp;

	private ItfManager() {
	}

	public static ItfManager sharedInstance() {
		return instance;
	}

	public void init() throws IOException {
		ServerProf prof = ServerProf.sharedInstance();
		udp = new DatagramSocket(new InetSocketAddress(prof.bindIp, prof.udpPort));
		new Thread(this::udpRecv, "UDP").start();
		HttpServer http = HttpServer.create(new InetSocketAddress(prof.bindIp, prof.httpPort), 0);
		http.createContext("/", this::httpRecv);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		logger.info("Listening on " + prof.bindIp + ": UDP " + prof.udpPort + ", HTTP " + prof.httpPort);
	}

	private void udpRecv() {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				logger.error("UDP receive:" + e.getMessage());
				return;
			}
			byte[] b = Arrays.copyOf(p.getData(), p.getLength());
			String ip = p.getAddress().getHostAddress();
			LowInfo li = LowProto.parse(b);
			if (li != null && li.channelType >= LowProto.TYPE_CHANNEL_VPATHM && li.data != null)
				recvVPath(li, ip, p.getPort());
			else
				ThreadPool.SharedInstance().DoProcess(ITF_UDP, b, ip, p.getPort());
		}
	}

	/**
	 * Path data goes to its VPathThread. An ACK or NAK (Proto.CID_VPATH_ACK) comes from the receiver
	 * of the data and goes to the VPathThread of its sender, the receiver's peer.
	 */
	private void recvVPath(LowInfo li, String ip, int port) {
		VPathThreadManager vpm = VPathThreadManager.sharedInstance();
		JSONObject ack = Proto.parseVpathAck(li.data);
		if (ack == null) {
			vpm.addLowInfo(li, EUtil.getNowMillis(), ip, port, false);
			return;
		}
		Session s = DBLite_SID.getBySid(li.sid);
		Session peer = (s == null) ? null : DBLite_SID.getPeer(s);
		if (peer == null)
			return;
		LowInfo key = new LowInfo(li.dataType, li.channelType, li.sn, li.encryFlag, peer.sid, null, null);
		if (ack.getInt("CID") == Proto.CID_VPATH_ACK)
			vpm.ack_sn(key, ack.optInt("SN", -1));
		else
			vpm.nak_sn(key, ack.optInt("SN", -1));
	}

	private void httpRecv(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String sid = ex.getRequestHeaders().getFirst("SID");
		String desMac = ex.getRequestHeaders().getFirst("DesMac");
		if (sid == null)
			sid = LowProto.SID_NONE;
		byte[] b = (desMac == null)
				? LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV, 0, sid, body.length > 0 ? body : null)
				: LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_JCMD, 0, sid, desMac, body);
		if (b == null) {// a sid not 16 characters long
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		int port = ex.getRemoteAddress().getPort();
		HttpClientManag.sharedInstance().add(new HttpClientInfo(sid, desMac == null ? "" : desMac, ip, port, ex));
		ThreadPool.SharedInstance().DoProcess(ITF_HTTP, b, ip, port);
	}

	/** A LowProto frame to a UDP peer; to an HTTP client, the frame's data answers its request. */
	public void send(byte[] b, int itfType, String strIp, int port) {
		if (itfType == ITF_HTTP) {
			LowInfo li = LowProto.parse(b);
			send(li.data, itfType, strIp, port, li.sid);
			return;
		}
		try {
			udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(strIp), port));
		} catch (IOException e) {
			logger.error("UDP send to " + strIp + "/" + port + ":" + e.getMessage());
		}
	}

	/** Answers the waiting request of an HTTP client with b (JSON). */
	public void send(byte[] b, int itfType, String strIp, int port, String sid) {
		HttpClientManag hcm = HttpClientManag.sharedInstance();
		HttpClientInfo ci = hcm.findByAddr(strIp, port, sid);
		if (ci == null)// a login's answer carries the new sid, its request had none
			ci = hcm.findByAddr(strIp, port, LowProto.SID_NONE);
		if (ci == null) {
			logger.warn("No HTTP request waits at " + strIp + "/" + port);
			return;
		}
		hcm.del(ci);
		ci.answer(200, b);
	}
}

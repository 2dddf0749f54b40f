package iotservice.itf.stun.client;

import java.nio.charset.StandardCharsets;

import util.EUtil;
import util.KVList;

/**
 * Messages of the NAT-traversal protocol: UTF-8 text "key=value" pairs joined by '&', always
 * with "cid" (an answer's cid is the request's + 1), e.g. "cid=1001&id=TOOLID...&type=2".
 * Main server: 1001 login (answer ip/port of the assistant server, natType known for the id, 0
 * if none), 1011 NAT report, 1021 NAT test (answer mapIp/mapPort as the server saw the sender;
 * change=1 asks for the answer from the assistant server, change=2 from another port), 1031 meet a peer (answer ip/port of
 * the peer, or rc; the server pushes 1033 with the asker's address and secret to the peer).
 * Between the peers: 1041 hello, 1042 its answer, both with the tunnel's secret.
 */
public class ClientMsg {
	public static final int CID_LOGIN = 1001;
	public static final int CID_NAT_REPORT = 1011;
	public static final int CID_NAT_TEST = 1021;
	public static final int CID_MEET = 1031;
	public static final int CID_HELLO = 1041;

	public static String cmdLogin(String id, int type) {
		return "cid=" + CID_LOGIN + "&id=" + id + "&type=" + type;
	}

	public static String cmdNatReport(String id, int ipType, int natType) {
		return "cid=" + CID_NAT_REPORT + "&id=" + id + "&ipType=" + ipType + "&natType=" + natType;
	}

	public static String cmdNatTest(String id, int type, int change) {
		return "cid=" + CID_NAT_TEST + "&id=" + id + "&type=" + type + "&change=" + change;
	}

	public static String cmdMeet(String id, String peer, String secret, int ipType, int natType) {
		return "cid=" + CID_MEET + "&id=" + id + "&peer=" + peer + "&secret=" + secret
				+ "&ipType=" + ipType + "&natType=" + natType;
	}

	public static String cmdHello(int cid, String secret) {
		return "cid=" + cid + "&secret=" + secret;
	}

	/** The pairs of a message, or null when it is not one (no cid). */
	public static KVList parse(byte[] b, int len) {
		KVList kvl = new KVList();
		for (String pair : new String(b, 0, len, StandardCharsets.UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				kvl.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return EUtil.strToInt(kvl.get("cid")) == null ? null : kvl;
	}
}

package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.session.Session;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Dispatches what the cloud server receives. Channel 0 carries JSON commands
 * {"CID":n,"SN":n,"PL":{...}}, answered with CID+1 and "RC" (a frame without data is a heartbeat,
 * cid 0); channel 1 JCMDs relayed between a service and a device; channels 2 and 3 virtual-path
 * data relayed between a device and the service paired with it.
 */
public class Proto {
	private static Logger logger = Logger.getLogger(Proto.class);

	public static final int CID_BEAT = 0;
	public static final int CID_DEV_LOGIN = 10001;
	public static final int CID_SERV_LOGIN = 10003;
	public static final int CID_HTTP_LOGIN = 10005;
	public static final int CID_GET_DEV_LIST = 10007;
	public static final int CID_UPGRADE = 10009;
	/** Pushed to the logged-in service sessions of a device's user: PL {"DevMac":mac}. */
	public static final int CID_DEV_ONLINE = 10011;
	/**
	 * The receiver of virtual-path data acknowledges it with {"CID":CID_VPATH_ACK,"SN":sn}, or asks
	 * for it again from sn on with {"CID":CID_VPATH_NAK,"SN":sn}: a string frame on the channel of
	 * that data, with the receiver's own sid. sn is the LowProto sn of the relayed frame, which
	 * keeps the sn its sender gave it.
	 */
	public static final int CID_VPATH_ACK = 22029;
	public static final int CID_VPATH_NAK = 22031;
	/** rc of a command whose fields can't be read. */
	public static final int RC_FORMAT = -1;

	public static ProtoInfo parse(byte[] data, Session session) {
		ProtoInfo info = new ProtoInfo();
		info.session = session;
		if (data == null) {
			info.cid = CID_BEAT;
			return info;
		}
		JSONObject json = toJson(data);
		if (json == null)
			return null;
		info.cid = json.optInt("CID", -1);
		info.sn = json.optInt("SN");
		try {
			switch (info.cid) {
			case CID_DEV_LOGIN:
				info = ProtoLogin.parseDev(info, json);
				break;
			case CID_SERV_LOGIN:
				info = ProtoLogin.parseServ(info, json);
				break;
			case CID_HTTP_LOGIN:
				info = ProtoLogin.parseHttp(info, json);
				break;
			case CID_GET_DEV_LIST:
				info = ProtoGetDevList.parse(info, json);
				break;
			case CID_UPGRADE:
				info = ProtoUpgrade.parse(info, json);
				break;
			default:
				logger.warn("Unknown CID:" + info.cid);
				return null;
			}
		} catch (JSONException e) {
			logger.error("CID " + info.cid + ":" + e.getMessage());
			info.rc = RC_FORMAT;
		}
		if (info.rc != 0)
			addRpl(info, new JSONObject().put("CID", info.cid + 1).put("SN", info.sn).put("RC", info.rc));
		return info;
	}

	/**
	 * From a service: to the device session of desMac, pairing the two (the service's desMac, the
	 * device's servSid). From a device: back to the service session that sent it the last JCMD.
	 * desMac names the device on both sides. Null when the other end is not online.
	 */
	public static ProtoInfo parseJcmd(byte[] data, Session session, String desMac) {
		Session peer;
		if (session.devMac == null) {
			peer = DBLite_SID.getByDevMac(desMac);
			if (peer == null)
				return null;
			session.desMac = desMac;
			peer.servSid = session.sid;
		} else {
			desMac = session.devMac;
			peer = DBLite_SID.getPeer(session);
			if (peer == null)
				return null;
		}
		ProtoInfo info = new ProtoInfo();
		info.session = session;
		info.addSendInfo(data, peer.strIp, peer.port, peer.itfType, peer.sid, desMac, peer.encryFlag);
		return info;
	}

	/** To the other end of the session's pairing (DBLite_SID.getPeer), or null when there is none. */
	public static ProtoInfo parseVpath(byte[] data, Session session, int channelType) {
		Session peer = DBLite_SID.getPeer(session);
		if (peer == null)
			return null;
		ProtoInfo info = new ProtoInfo();
		info.session = session;
		info.addSendInfo(data, peer.strIp, peer.port, peer.itfType, peer.sid, peer.encryFlag);
		return info;
	}

	/** The JSON of a virtual-path ACK or NAK, or null when data is path data. */
	public static JSONObject parseVpathAck(byte[] data) {
		JSONObject json = data[0] == '{' ? toJson(data) : null;
		if (json == null)
			return null;
		int cid = json.optInt("CID");
		return (cid == CID_VPATH_ACK || cid == CID_VPATH_NAK) ? json : null;
	}

	public static ProtoInfo packRplSuccess(ProtoInfo info, JSONObject jsonPL, int cid) throws JSONException {
		addRpl(info, new JSONObject().put("CID", cid).put("SN", info.sn).put("RC", 0).put("PL", jsonPL));
		return info;
	}

	private static void addRpl(ProtoInfo info, JSONObject json) {
		Session s = info.session;
		info.addSendInfo(EUtil.stringToByte(json.toString(), "utf-8"), s.strIp, s.port, s.itfType, s.sid, s.encryFlag);
	}

	private static JSONObject toJson(byte[] data) {
		try {
			return new JSONObject(EUtil.byteToString(data, "utf-8"));
		} catch (JSONException e) {
			logger.error("Not a JSON command:" + e.getMessage());
			return null;
		}
	}
}

package dalnovel.database;

import common.LowProto;

import dalnovel.itf.ItfManager;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

import util.EUtil;

/**
 * "DBLite": the in-memory table of live sessions, keyed by sid. A session that sent nothing for
 * SESSION_TIMEOUT is offline, and the lookups drop it from the table.
 */
public class DBLite_SID {
	public static final int SESSION_TIMEOUT = 300000;// 5 mins without a frame or heartbeat
	private static HashMap<String, Session> sessionMap = new HashMap<String, Session>();

	/** A new 16-character sid that no live session holds and that is not LowProto.SID_NONE. */
	public static synchronized String createSid() {
		String sid;
		do {
			sid = EUtil.createUUID(16);
		} while (sessionMap.containsKey(sid) || sid.equals(LowProto.SID_NONE));
		return sid;
	}

	private static synchronized List<Session> findAll(Predicate<Session> p) {
		ArrayList<Session> list = new ArrayList<Session>();
		long now = EUtil.getNowMillis();
		for (Iterator<Session> it = sessionMap.values().iterator(); it.hasNext();) {
			Session s = it.next();
			if (now - s.time >= SESSION_TIMEOUT)
				it.remove();
			else if (p.test(s))
				list.add(s);
		}
		return list;
	}

	private static Session find(Predicate<Session> p) {
		List<Session> list = findAll(p);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The live session itself (not a copy), or null when unknown or timed out. */
	public static synchronized Session getBySid(String sid) {
		Session s = sessionMap.get(sid);
		if (s != null && EUtil.getNowMillis() - s.time >= SESSION_TIMEOUT) {
			sessionMap.remove(sid);
			return null;
		}
		return s;
	}

	public static Session getByDevMac(String devMac) {
		return find(s -> s.devMac != null && s.devMac.equals(devMac));
	}

	public static String getSidByDevMac(String devMac) {
		Session s = getByDevMac(devMac);
		return s == null ? null : s.sid;
	}

	public static Session getByServId(String servId, String serialId) {
		return find(s -> servId.equals(s.servId) && serialId.equals(s.serialId));
	}

	public static Session getHttpSession(String userKey) {
		return find(s -> s.itfType == ItfManager.ITF_HTTP && userKey.equals(s.userId));
	}

	/**
	 * The other end of a pairing: for a service session the device its desMac names, for a device
	 * session the service session that sent it the last JCMD (Proto.parseJcmd pairs them).
	 */
	public static Session getPeer(Session s) {
		return s.devMac == null ? getByDevMac(s.desMac) : getBySid(s.servSid);
	}

	public static boolean isOnline(String sid) {
		return getBySid(sid) != null;
	}

	public static synchronized void updateTime(String sid) {
		Session s = getBySid(sid);
		if (s != null)
			s.time = EUtil.getNowMillis();
	}

	public static synchronized void updateSidIp(String sid, String strIp, int port) {
		Session s = getBySid(sid);
		if (s != null) {
			s.strIp = strIp;
			s.port = port;
		}
	}

	public static synchronized void addUpdateDevice(String sid, String userId, String devMac, String strIp, int port,
			String localIp, Integer localPort, int encryFlag, int itfType) {
		addUpdate(sid, userId, strIp, port, localIp, localPort, encryFlag, itfType).devMac = devMac;
	}

	public static synchronized void addUpdateServ(String sid, String userId, String servId, String serialId,
			String strIp, int port, String localIp, Integer localPort, int encryFlag, int itfType) {
		Session s = addUpdate(sid, userId, strIp, port, localIp, localPort, encryFlag, itfType);
		s.servId = servId;
		s.serialId = serialId;
	}

	private static Session addUpdate(String sid, String userId, String strIp, int port, String localIp,
			Integer localPort, int encryFlag, int itfType) {
		Session s = sessionMap.computeIfAbsent(sid, k -> new Session(k, strIp, port, itfType, 0, encryFlag));
		s.strIp = strIp;
		s.port = port;
		s.itfType = itfType;
		s.encryFlag = encryFlag;
		s.time = EUtil.getNowMillis();
		s.userId = userId;
		s.localIp = localIp;
		s.localPort = localPort;
		return s;
	}

	/**
	 * Tells every logged-in service session of userId (not HTTP users, who can't be pushed to)
	 * that devMac came online: CID Proto.CID_DEV_ONLINE, PL {"DevMac":devMac}.
	 */
	public static void iotServiceIndicate(String userId, String devMac) {
		if (EUtil.isBlank(userId))
			return;
		JSONObject json = new JSONObject().put("CID", Proto.CID_DEV_ONLINE).put("SN", 0)
				.put("PL", new JSONObject().put("DevMac", devMac));
		byte[] b = EUtil.stringToByte(json.toString(), "utf-8");
		ProtoInfo info = new ProtoInfo();
		for (Session s : findAll(s -> !EUtil.isBlank(s.servId) && userId.equals(s.userId)))
			info.addSendInfo(b, s.strIp, s.port, s.itfType, s.sid, s.encryFlag);
		info.doSend(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV);
	}
}

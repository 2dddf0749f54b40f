package dalnovel.session;

/**
 * One live session of the cloud server: a device (devMac set), a service (servId set) or an HTTP
 * user (itfType 2), with the address its frames come from. Kept by DBLite_SID.
 */
public class Session {
	public String sid;
	public String strIp;
	public int port;
	public int itfType;
	/** Last time (ms) a frame of this session was seen. */
	public long time;
	public int encryFlag;

	public String userId;
	public String devMac;
	public String servId;
	public String serialId;
	public String localIp;
	public Integer localPort;

	/** On a service session: the MAC of the device it was paired with by its last JCMD. */
	public String desMac;
	/** On a device session: the sid of the service session that sent it the last JCMD. */
	public String servSid;

	public Session(String sid, String strIp, int port, int itfType, long time, int encryFlag) {
		this.sid = sid;
		this.strIp = strIp;
		this.port = port;
		this.itfType = itfType;
		this.time = time;
		this.encryFlag = encryFlag;
	}
}

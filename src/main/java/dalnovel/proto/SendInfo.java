package dalnovel.proto;

/**
 * One frame waiting in ProtoInfo.sendList: the data, where it goes, and the receiver's sid (and
 * the device MAC on the JCMD channel).
 */
public class SendInfo {
	public byte[] bSend;
	public String strIp;
	public int port;
	public int itfType;
	public String sid;
	public String desMac;
	public int encryFlag;

	public SendInfo(byte[] bSend, String strIp, int port, int itfType, String sid, int encryFlag) {
		this(bSend, strIp, port, itfType, sid, null, encryFlag);
	}

	public SendInfo(byte[] bSend, String strIp, int port, int itfType, String sid, String desMac, int encryFlag) {
		this.bSend = bSend;
		this.strIp = strIp;
		this.port = port;
		this.itfType = itfType;
		this.sid = sid;
		this.desMac = desMac;
		this.encryFlag = encryFlag;
	}
}

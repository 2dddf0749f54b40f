package dalnovel.thread.vpath;

/**
 * A relayed virtual-path frame kept by VPathThread until it is acknowledged, to be sent again
 * after a NAK or a wait.
 */
public class VPathSendDelayFrame {
	public byte[] b;
	public int itfType;
	public String strIp;
	public int port;
	public int sn;
	/** When it was first sent (ms). */
	public long time;

	public VPathSendDelayFrame(byte[] b, int itfType, String strIp, int port, int sn, long time) {
		this.b = b;
		this.itfType = itfType;
		this.strIp = strIp;
		this.port = port;
		this.sn = sn;
		this.time = time;
	}
}

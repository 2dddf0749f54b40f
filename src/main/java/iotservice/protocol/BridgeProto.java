package iotservice.protocol;

import org.json.JSONObject;

/**
 * The hello handshake at the start of a virtual path: the desktop sends hello (22025), the module
 * answers 22026, the desktop sends hello-ok (22027), the module answers 22028 (VCom.didRecv).
 */
public class BridgeProto {
	public static final int CID_VPATH_HELLO = 22025;
	public static final int CID_VPATH_HELLO_OK = 22027;
	private static int sn = 1;

	private static synchronized String pack(int cid, String sockName) {
		return new JSONObject().put("CID", cid).put("SN", sn++).put("PL", new JSONObject().put("SockName", sockName)).toString();
	}

	public static String packVpathHello(String sockName) {
		return pack(CID_VPATH_HELLO, sockName);
	}

	public static String packVpathHelloOk(String sockName) {
		return pack(CID_VPATH_HELLO_OK, sockName);
	}
}

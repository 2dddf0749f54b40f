package iotservice.device.setup;

/**
 * Runtime state of one socket of a device; status is "Connected" or "Disconnect".
 */
public class SockStatus {
	public String name = "";
	public String protocol = "";
	public String status = "";

	public static SockStatus clone(SockStatus s) {
		SockStatus cln = new SockStatus();
		cln.name = s.name;
		cln.protocol = s.protocol;
		cln.status = s.status;
		return cln;
	}
}

package delayTask;

/**
 * A device to locate: by its IP, or by its GPS position when strIp stays blank.
 */
public class IpLocateInfo extends DelayTaskInfo {
	public String devId;
	public String strIp;
	public double longitude;
	public double latitude;

	public IpLocateInfo(String type) {
		super(type);
	}

	public void set(String customerId, String devId, String strIp) {
		this.devId = devId;
		this.strIp = strIp;
	}

	public void set(String customerId, String devId, double longitude, double latitude) {
		this.devId = devId;
		this.longitude = longitude;
		this.latitude = latitude;
	}
}

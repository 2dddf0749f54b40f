package iotservice.device;

import java.util.ArrayList;

/**
 * The devices known to the desktop: found on the local network by ItfManager's discovery, or
 * listed by the cloud server for this service. One Device per MAC.
 */
public class DevManager {
	private static DevManager instance = new DevManager();
	private ArrayList<Device> devList = new ArrayList<Device>();

	private DevManager() {
	}

	public static DevManager sharedInstance() {
		return instance;
	}

	public synchronized Device findDeviceByMac(String mac) {
		for (Device dev : devList) {
			if (dev.status.mac.equalsIgnoreCase(mac))
				return dev;
		}
		return null;
	}

	/**
	 * The Device for mac, added when new.
	 */
	public synchronized Device findOrAdd(String mac) {
		Device dev = findDeviceByMac(mac);
		if (dev == null) {
			dev = new Device();
			dev.status.mac = mac;
			devList.add(dev);
		}
		return dev;
	}

	/**
	 * MACs of the online devices other than exceptMac.
	 */
	public synchronized ArrayList<String> getOnlineMacList(String exceptMac) {
		ArrayList<String> list = new ArrayList<String>();
		for (Device dev : devList) {
			if (dev.isOnline && !dev.status.mac.equalsIgnoreCase(exceptMac))
				list.add(dev.status.mac);
		}
		return list;
	}

	public synchronized ArrayList<Device> getList() {
		return new ArrayList<Device>(devList);
	}
}

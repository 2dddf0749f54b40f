package iotservice.itf;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;

/**
 * Virtual paths of remote devices, set up through the cloud server's JCMD relay.
 */
public class DalnoVelHelper {
	public static final int VPATH_TIMEOUT = 5000;

	/**
	 * Asks the device to carry sockName's path through the cloud server; its yes confirms the path,
	 * which then says hello.
	 */
	public static void doVpathConnect(final String devMac, final String sockName, final JcmdCB cb) {
		Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		if (dev == null) {
			if (cb != null)
				cb.cb(Device.RC_FAILED);
			return;
		}
		dev.doVpathConnect(sockName, VPATH_TIMEOUT, state -> {
			VPath vp = VPathManager.sharedInstance().find(devMac, sockName);
			if (state == 0 && vp != null)
				vp.didConfirmed();
			if (cb != null)
				cb.cb(state);
		});
	}

	public static void doVpathDelete(String devMac, String sockName, JcmdCB cb) {
		Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		if (dev != null)
			dev.doVpathDelete(sockName, VPATH_TIMEOUT, cb);
		else if (cb != null)
			cb.cb(Device.RC_FAILED);
	}
}

package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

/**
 * Fills a DlgStatusWifi once its device's status was read.
 */
class WifiStatusDlgCallback implements JcmdCB {
	private final DlgStatusWifi dlg;

	WifiStatusDlgCallback(DlgStatusWifi dlg, Device device) {
		this.dlg = dlg;
	}

	public void cb(int state) {
		if (state == 0)
			dlg.viewUpdate();
	}
}

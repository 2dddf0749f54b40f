package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import util.Lang;

/**
 * The answer to a status read for a DlgStatusWifi: the dialog then shows the device's status;
 * when the device did not answer, an alert says so.
 */
class WifiStatusDlgCallback implements JcmdCB {
	final DlgStatusWifi dlg;
	private final Device device;

	WifiStatusDlgCallback(DlgStatusWifi dlg, Device device) {
		this.dlg = dlg;
		this.device = device;
	}

	public void cb(int state) {
		Waiting.hideView();
		if (state == 0) {
			dlg.device = device;
			dlg.viewUpdate();
		} else {
			new DlgAlert(dlg.getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null).setVisible(true);
		}
	}
}

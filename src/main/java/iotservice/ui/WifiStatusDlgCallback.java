/*
 * Fills a DlgStatusWifi through its viewUpdate, with nothing added.
 */
package iotservice.ui;

import iotservice.device.Device;

/**
 * StatusDlgCallback for a DlgStatusWifi.
 */
class WifiStatusDlgCallback extends StatusDlgCallback {
	WifiStatusDlgCallback(DlgStatusWifi dlg, Device device) {
		super(dlg, device);
	}
}

/*
 * Fills a DlgStatusGprs through its viewUpdate. It adds nothing to StatusDlgCallback.
 */
package iotservice.ui;

import iotservice.device.Device;

/**
 * StatusDlgCallback for a DlgStatusGprs.
 */
public class GprsStatusDlgCallback extends StatusDlgCallback {
	public GprsStatusDlgCallback(DlgStatusGprs dlg, Device dev) {
		super(dlg, dev);
	}
}

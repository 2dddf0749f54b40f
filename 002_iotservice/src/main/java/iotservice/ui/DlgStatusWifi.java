package iotservice.ui;

import iotservice.device.Device;

import java.awt.Rectangle;

import javax.swing.JDialog;

/**
 * The status of a WiFi device (skeleton).
 */
public class DlgStatusWifi extends JDialog {
	private static final long serialVersionUID = 1L;
	private static DlgStatusWifi instance = null;
	Device device;

	public static DlgStatusWifi sharedInstance() {
		return instance;
	}

	public DlgStatusWifi(Rectangle bounds, String productId, Device dev) {
		instance = this;
		device = dev;
	}

	public void viewUpdate() {
	}
}

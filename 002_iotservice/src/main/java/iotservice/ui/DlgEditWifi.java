package iotservice.ui;

import iotservice.device.Device;

import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

/**
 * A modal dialog that edits a WiFi device's settings (skeleton).
 */
public class DlgEditWifi extends JDialog {
	private static final long serialVersionUID = 1L;
	static DlgEditWifi instance = null;
	Device device;
	public boolean reseted = false;
	JCheckBox chckInternetAccess = new JCheckBox();
	JButton btnOutRuleSetup = new JButton();

	public static DlgEditWifi sharedInstance() {
		return instance;
	}

	public DlgEditWifi(Rectangle bounds, Device dev) {
		instance = this;
		device = dev;
		setModal(true);
	}

	public void viewUpdate() {
	}

	void combEthWanChanged() {
	}

	void combVPNChanged() {
	}
}

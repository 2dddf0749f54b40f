package iotservice.ui;

import iotservice.device.Device;

import java.awt.Rectangle;

import util.Lang;

/**
 * The status of a G-port device: DlgStatus's panels with its sleep mode, and those of its mobile
 * network and, where the product has one (DevType), its GPS.
 */
public class DlgStatusGprs extends DlgStatus {
	private static final long serialVersionUID = 1L;
	private static DlgStatusGprs instance = null;

	public static DlgStatusGprs sharedInstance() {
		return instance;
	}

	public DlgStatusGprs(Rectangle bounds, String productId, Device dev) {
		super(dev);
		form.show(Lang.SLEEPEN, d -> d.status.sleepEn ? "Enable" : "Disable");
		mobilePanels(productId);
		if (instance != null)
			instance.dispose();
		instance = this;
		open(bounds, new GprsStatusDlgCallback(this, dev));
	}
}

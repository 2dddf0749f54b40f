package iotservice.ui;

import iotservice.device.Device;

import java.awt.Rectangle;

import util.Lang;

/**
 * The status of a WiFi device: DlgStatus's panels, its WiFi link and, where the product has them
 * (DevType), its mobile network and GPS.
 */
public class DlgStatusWifi extends DlgStatus {
	private static final long serialVersionUID = 1L;
	private static DlgStatusWifi instance = null;

	public static DlgStatusWifi sharedInstance() {
		return instance;
	}

	public DlgStatusWifi(Rectangle bounds, String productId, Device dev) {
		super(dev);
		form.panel(contentPanel, Lang.WIFI, 345, form.bottom(), 330);
		form.show(Lang.WIFISTATUS, d -> d.status.wifiStatus);
		form.show(Lang.RSSI, d -> d.status.wifiRssi);
		mobilePanels(productId);
		if (instance != null)
			instance.dispose();
		instance = this;
		open(bounds, new WifiStatusDlgCallback(this, dev));
	}
}

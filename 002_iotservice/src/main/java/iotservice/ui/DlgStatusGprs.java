package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;

import java.awt.Rectangle;

import util.Lang;

/**
 * The status of a G-port device: DlgStatus's panels, and those of its mobile network and, where
 * the product has one (DevType), its GPS.
 */
public class DlgStatusGprs extends DlgStatus {
	private static final long serialVersionUID = 1L;
	private static DlgStatusGprs instance = null;

	public static DlgStatusGprs sharedInstance() {
		return instance;
	}

	public DlgStatusGprs(Rectangle bounds, String productId, Device dev) {
		super(dev);
		form.panel(contentPanel, Lang.MOBILENET, 345, form.bottom(), 330);
		form.show(Lang.STATE, d -> d.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
		form.show(Lang.RSSI, d -> d.status.gslq);
		form.show(Lang.SLEEPEN, d -> d.status.sleepEn ? "Enable" : "Disable");
		form.show(Lang.MODULESN, d -> d.status.moduleSN);
		form.show(Lang.IMEI, d -> d.status.imei);
		form.show(Lang.ICCID, d -> d.status.iccid);
		form.show(Lang.IMSI, d -> d.status.imsi);
		if (DevType.gpsSupport(productId)) {
			form.panel(contentPanel, Lang.GPS, 345, form.bottom(), 330);
			form.show(Lang.LONGITUDE, d -> d.status.longitude);
			form.show(Lang.LATITUDE, d -> d.status.latitude);
		}
		if (instance != null)
			instance.dispose();
		instance = this;
		open(bounds, new GprsStatusDlgCallback(this, dev));
	}
}

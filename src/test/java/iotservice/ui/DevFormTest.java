/*
 * Builds a DevForm with one numeric row (AP channel, 1 to 13) and one string row (AP SSID, length
 * 1 to 32), each bound to device fields through a getter and setter lambda. fault() returns a
 * message naming the offending row. JUnit creates a new instance for each test, so the constructor
 * builds a fresh form every time.
 */
package iotservice.ui;

import static org.junit.Assert.*;

import iotservice.device.Device;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import util.Lang;

public class DevFormTest {

	private final DevForm form = new DevForm();
	private JTextField txtCh;
	private JTextField txtSsid;

	public DevFormTest() {
		form.panel(new JPanel(), Lang.WIFI, 0, 0, 330);
		txtCh = form.num(Lang.APCHANNEL, 1, 13, d -> d.sysSetup.wifiAPCh, (d, v) -> d.sysSetup.wifiAPCh = v);
		txtSsid = form.str(Lang.APSSID, 1, 32, d -> d.sysSetup.wifiAPSSID, (d, v) -> d.sysSetup.wifiAPSSID = v);
	}

	@Test
	public void outOfRangeOrEmptyEnabledRowsAreRefusedByName() {
		Device dev = new Device();
		dev.sysSetup.wifiAPSSID = "Lab";
		form.load(dev);
		assertNull(form.fault());
		// 14 is one past the upper limit of 13, so the message names the row and gives both
		// bounds.
		txtCh.setText("14");
		assertEquals("AP Channel shall:>=1 <=13", form.fault());
		txtCh.setText("");
		assertNotNull(form.fault());
		// Once the channel row is disabled, its empty text no longer counts, and fault() falls
		// through to the SSID row.
		DevForm.enable(false, txtCh);
		assertNull("a disabled row is not checked", form.fault());
		txtSsid.setText("");
		assertEquals("Length of AP SSID shall:>=1 <=32", form.fault());
	}
}

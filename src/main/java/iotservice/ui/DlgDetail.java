/*
 * Builds the dialog from one DevForm whose rows bind labelled fields to sysSetup through getter
 * and setter lambdas. The system panel fills the left column, and the supported optional panels
 * stack in the right column. The dialog is sized from whichever column is taller, then load fills
 * every row from dev. Confirm runs check, asks, then save writes the rows into a clone. The caller
 * reads the public flags after the modal dialog closes.
 */
package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import util.EUtil;
import util.Lang;

/**
 * The detail settings of a WiFi device (account, web, telnet, NTP and, where the product has them,
 * MQTT, mobile network APN and GPS), opened from DlgEditWifi. Confirm checks the fields and asks;
 * then confirmed is set and newDev holds the edited clone, which the caller sends. Restore
 * Factory Settings resets the device after asking, and sets reseted.
 */
public class DlgDetail extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * These three fields are read by the caller once the modal setVisible(true) returns. newDev
	 * stays null unless the edit was confirmed.
	 */
	public boolean reseted = false;
	public boolean confirmed = false;
	public Device newDev = null;
	/**
	 * A single form holds the rows of every panel, so one check, one save and one load cover all
	 * of them.
	 */
	private final DevForm form = new DevForm();

	public DlgDetail(Rectangle bounds, final Device dev) {
		// The product ID decides which of the MQTT, mobile network and GPS panels are added.
		String pid = dev.status.productID;
		setTitle(Lang.DETAIL[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		JPanel contentPanel = new JPanel(null);
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		form.panel(contentPanel, Lang.SYSTEM, 10, 10, 330);
		form.str(Lang.USER, 1, 32, d -> d.sysSetup.user, (d, v) -> d.sysSetup.user = v);
		form.str(Lang.PASSWORD, 1, 32, d -> d.sysSetup.password, (d, v) -> d.sysSetup.password = v);
		form.num(Lang.WEBPORT, 0, 65535, d -> d.sysSetup.webPort, (d, v) -> d.sysSetup.webPort = v);
		form.choice(Lang.WEBLANG, new String[] {"CN", "EN"}, d -> d.sysSetup.webLang, (d, v) -> d.sysSetup.webLang = v);
		form.onOff(Lang.TELNET, d -> d.sysSetup.telnetEn, (d, v) -> d.sysSetup.telnetEn = v);
		form.num(Lang.TELNETPORT, 0, 65535, d -> d.sysSetup.telnetPort, (d, v) -> d.sysSetup.telnetPort = v);
		form.onOff(Lang.TELNETECHO, d -> d.sysSetup.telnetEcho, (d, v) -> d.sysSetup.telnetEcho = v);
		form.onOff(Lang.NTP, d -> d.sysSetup.ntpEn, (d, v) -> d.sysSetup.ntpEn = v);
		form.str(Lang.NTPSERVER, 0, 64, d -> d.sysSetup.ntpServer, (d, v) -> d.sysSetup.ntpServer = v);
		form.num(Lang.NTPPORT, 0, 65535, d -> d.sysSetup.ntpPort, (d, v) -> d.sysSetup.ntpPort = v);
		// Offset in hours, limited to the range -12 to 12.
		form.num(Lang.NTPGMT, -12, 12, d -> d.sysSetup.ntpGmt, (d, v) -> d.sysSetup.ntpGmt = v);
		// This is the bottom of the left column, taken before any right-column panel is added.
		int bottom = form.bottom();
		// Tracks the bottom of the right column, which begins at 10. It moves only when a
		// supported panel is added there, so it stays 10 when no optional panel applies.
		int y = 10;
		if (DevType.isSupportMqtt(pid)) {
			form.panel(contentPanel, Lang.MQTT, 345, y, 330);
			form.onOff(Lang.MQTT, d -> d.sysSetup.mqttEn, (d, v) -> d.sysSetup.mqttEn = v);
			form.str(Lang.MQTTSERVER, 0, 64, d -> d.sysSetup.mqttServer, (d, v) -> d.sysSetup.mqttServer = v);
			form.num(Lang.MQTTPORT, 0, 65535, d -> d.sysSetup.mqttServerPort, (d, v) -> d.sysSetup.mqttServerPort = v);
			form.str(Lang.MQTTUSER, 0, 32, d -> d.sysSetup.mqttUserName, (d, v) -> d.sysSetup.mqttUserName = v);
			form.str(Lang.MQTTPWD, 0, 32, d -> d.sysSetup.mqttPassword, (d, v) -> d.sysSetup.mqttPassword = v);
			form.str(Lang.MQTTGWID, 0, 32, d -> d.sysSetup.mqttGateWayId, (d, v) -> d.sysSetup.mqttGateWayId = v);
			y = form.bottom();
		}
		if (DevType.isSupportMobileNet(pid)) {
			form.panel(contentPanel, Lang.MOBILENET, 345, y, 330);
			form.str(Lang.APN, 0, 32, d -> d.sysSetup.apn, (d, v) -> d.sysSetup.apn = v);
			form.str(Lang.APNUSER, 0, 32, d -> d.sysSetup.apnUser, (d, v) -> d.sysSetup.apnUser = v);
			form.str(Lang.APNPWD, 0, 32, d -> d.sysSetup.apnPasswrod, (d, v) -> d.sysSetup.apnPasswrod = v);
			y = form.bottom();
		}
		if (DevType.gpsSupport(pid)) {
			form.panel(contentPanel, Lang.GPS, 345, y, 330);
			form.num(Lang.GPSINTERVAL, 1, 3600, d -> d.sysSetup.gpsInterval, (d, v) -> d.sysSetup.gpsInterval = v);
			form.str(Lang.GPSHEAD, 0, 32, d -> d.sysSetup.gpsHead, (d, v) -> d.sysSetup.gpsHead = v);
			y = form.bottom();
		}
		// The dialog height follows the taller of the two columns.
		bottom = Math.max(bottom, y);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnReload = new JButton(Lang.RELOAD[Lang.lang]);
		// On a protected configuration, Reload and Confirm are disabled and only Cancel works.
		btnReload.setEnabled(!dev.status.cfgProtected);
		btnReload.addActionListener(e -> reload(dev));
		buttonPane.add(btnReload);
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.setEnabled(!dev.status.cfgProtected);
		btnConfirm.addActionListener(e -> {
			if (!form.check(getBounds()))
				return;
			new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], state -> {
				if (state == 1) {
					// Edits go into a clone, so dev itself stays unchanged here; sending the clone
					// is left to the caller.
					newDev = Device.clone(dev);
					form.save(newDev);
					confirmed = true;
					setVisible(false);
				}
			}).setVisible(true);
		});
		buttonPane.add(btnConfirm);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(e -> setVisible(false));
		buttonPane.add(btnCancel);
		// Width is 695 when any right-column panel moved y off 10, otherwise 420 for the left
		// column alone. For example, a product without MQTT, mobile network or GPS keeps y at 10
		// and gets 420. The extra 80 leaves room for the button row.
		setBounds(100, 100, (y > 10) ? 695 : 420, bottom + 80);
		// Recentres the sized dialog over the centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		// Runs after every row exists, so each field shows dev's current value.
		form.load(dev);
	}

	/**
	 * Restores the factory settings after asking; the device restarts, so the dialog closes.
	 */
	private void reload(Device dev) {
		// Only state 1, a confirmed alert, goes on to the reset.
		new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.CHECKRELOAD[Lang.lang], state -> {
			if (state != 1)
				return;
			// The waiting view lasts 12000 ms, longer than the 10000 ms given to doReload.
			Waiting.showView(getBounds(), 12000, this, dev.status.mac);
			dev.doReload(10000, new JcmdCB() {
				public void cb(int state) {
					Waiting.hideView();
					// State 0 means the reset succeeded. Any other state shows a failure alert and
					// leaves the dialog open.
					if (state == 0) {
						reseted = true;
						setVisible(false);
					} else {
						new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null).setVisible(true);
					}
				}
			});
		}).setVisible(true);
	}
}

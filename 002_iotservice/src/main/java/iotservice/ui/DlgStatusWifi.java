package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * The status of a WiFi device: system, network, WiFi, UARTs, sockets and, where the product has
 * them, mobile network and GPS. It reads the status on opening (WifiStatusDlgCallback fills it)
 * and again on Refresh or after a save (DlgHelper). Not modal, so an edit dialog can be opened
 * beside it; a new one replaces the one shown.
 */
public class DlgStatusWifi extends JDialog {
	private static final long serialVersionUID = 1L;
	private static DlgStatusWifi instance = null;
	Device device;
	private final DevForm form = new DevForm();
	private final DefaultTableModel sockModel = new DefaultTableModel(new String[] {Lang.SOCKNAME[Lang.lang], Lang.PROTO[Lang.lang], Lang.STATE[Lang.lang]}, 0);

	public static DlgStatusWifi sharedInstance() {
		return instance;
	}

	public DlgStatusWifi(Rectangle bounds, String productId, Device dev) {
		if (instance != null)
			instance.dispose();
		instance = this;
		device = dev;
		setTitle(Lang.DEVSTATUS[Lang.lang] + " " + dev.status.mac);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		JPanel contentPanel = new JPanel(null);
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		form.panel(contentPanel, Lang.SYSTEM, 10, 10, 330);
		form.show(Lang.PRODUCT, d -> d.status.productID);
		form.show(Lang.SWVER, d -> d.status.swVer);
		form.show(Lang.UPTIME, d -> d.status.upTime);
		form.show(Lang.SYSTIME, d -> d.status.systemTime);
		form.show(Lang.FREEMEM, d -> d.status.freeMemory);
		form.show(Lang.HOSTNAME, d -> d.status.hostName);
		form.show(Lang.MAC, d -> d.status.mac);
		for (int i = 0; i < DevType.getUartNumber(productId); i++) {
			final int n = i;
			form.show(new String[] {Lang.UART[0] + " " + (n + 1), Lang.UART[1] + " " + (n + 1)},
					d -> n < d.status.uartStatus.length ? d.status.uartStatus[n].uartCfg : "");
		}
		int bottom = form.bottom();
		form.panel(contentPanel, Lang.WIFI, 345, 10, 330);
		form.show(Lang.WIFISTATUS, d -> d.status.wifiStatus);
		form.show(Lang.RSSI, d -> d.status.wifiRssi);
		form.show(Lang.DHCP, d -> d.status.dhcpEn ? "Enable" : "Disable");
		form.show(Lang.IPADDR, d -> d.status.ipAddress);
		form.show(Lang.MASK, d -> d.status.mask);
		form.show(Lang.GATEWAY, d -> d.status.gateWay);
		form.show(Lang.DNS, d -> d.status.dns);
		if (DevType.isSupportMobileNet(productId)) {
			form.panel(contentPanel, Lang.MOBILENET, 345, form.bottom(), 330);
			form.show(Lang.STATE, d -> d.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
			form.show(Lang.RSSI, d -> d.status.gslq);
			form.show(Lang.IMEI, d -> d.status.imei);
			form.show(Lang.ICCID, d -> d.status.iccid);
		}
		if (DevType.gpsSupport(productId)) {
			form.panel(contentPanel, Lang.GPS, 345, form.bottom(), 330);
			form.show(Lang.LONGITUDE, d -> d.status.longitude);
			form.show(Lang.LATITUDE, d -> d.status.latitude);
		}
		bottom = Math.max(bottom, form.bottom());
		JScrollPane scroll = new JScrollPane(new JTable(sockModel));
		scroll.setBounds(10, bottom + 4, 665, 110);
		contentPanel.add(scroll);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnRefresh = new JButton(Lang.REFRESH[Lang.lang]);
		btnRefresh.addActionListener(e -> refresh());
		buttonPane.add(btnRefresh);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(e -> setVisible(false));
		buttonPane.add(btnClose);
		setBounds(100, 100, 695, bottom + 170);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				refresh();
			}
		}, 500);
	}

	private void refresh() {
		Waiting.showView(getBounds(), 10000, this, device.status.mac);
		device.doGetStatus(5000, new WifiStatusDlgCallback(this, device));
	}

	/**
	 * Shows the device's status as last read.
	 */
	public void viewUpdate() {
		form.load(device);
		sockModel.setRowCount(0);
		for (SockStatus s : device.status.sockStatusList)
			sockModel.addRow(new Object[] {s.name, s.protocol, s.status});
	}
}

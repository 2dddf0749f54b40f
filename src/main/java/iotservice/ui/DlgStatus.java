package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * The status of a device: system and network panels, the UARTs, and a table of its sockets. It
 * reads the status 500 ms after opening under Waiting, again on Refresh and after a save
 * (DlgHelper); the callback given to open fills it. Not modal, so an edit dialog can be opened
 * beside it; a new one replaces the one shown. DlgStatusGprs and DlgStatusWifi add their panels to
 * the right column between the protected constructor and open.
 */
public class DlgStatus extends JDialog {
	private static final long serialVersionUID = 1L;
	private static DlgStatus instance = null;
	protected Device device;
	protected final DevForm form = new DevForm();
	protected final JPanel contentPanel = new JPanel(null);
	/** The bottom of the left column (system panel). */
	private int leftBottom;
	private final DefaultTableModel sockModel = new DefaultTableModel(
			new String[] {Lang.SOCKNAME[Lang.lang], Lang.PROTO[Lang.lang], Lang.STATE[Lang.lang]}, 0);
	private JcmdCB callback;

	public static DlgStatus sharedInstance() {
		return instance;
	}

	/**
	 * productId is not read: the panels follow the device's own product.
	 */
	public DlgStatus(Rectangle bounds, String productId, Device dev) {
		this(dev);
		if (instance != null)
			instance.dispose();
		instance = this;
		open(bounds, new StatusDlgCallback(this, dev));
	}

	/**
	 * The system panel (left) and the network panel (right), where the next panel starts below
	 * (form.bottom()).
	 */
	protected DlgStatus(Device dev) {
		device = dev;
		setTitle(Lang.DEVSTATUS[Lang.lang] + " " + dev.status.mac);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		form.panel(contentPanel, Lang.SYSTEM, 10, 10, 330);
		form.show(Lang.PRODUCT, d -> d.status.productID);
		form.show(Lang.SWVER, d -> d.status.swVer);
		form.show(Lang.UPTIME, d -> d.status.upTime);
		form.show(Lang.SYSTIME, d -> d.status.systemTime);
		form.show(Lang.FREEMEM, d -> d.status.freeMemory);
		form.show(Lang.MAC, d -> d.status.mac);
		for (int i = 0; i < DevType.getUartNumber(dev.status.productID); i++) {
			final int n = i;
			form.show(new String[] {Lang.UART[0] + " " + (n + 1), Lang.UART[1] + " " + (n + 1)},
					d -> n < d.status.uartStatus.length ? d.status.uartStatus[n].uartCfg : "");
		}
		leftBottom = form.bottom();
		form.panel(contentPanel, Lang.NETWORK, 345, 10, 330);
		form.show(Lang.HOSTNAME, d -> d.status.hostName);
		form.show(Lang.DHCP, d -> d.status.dhcpEn ? "Enable" : "Disable");
		form.show(Lang.IPADDR, d -> d.status.ipAddress);
		form.show(Lang.MASK, d -> d.status.mask);
		form.show(Lang.GATEWAY, d -> d.status.gateWay);
		form.show(Lang.DNS, d -> d.status.dns);
	}

	/**
	 * The panels of a product with a mobile network (DevType): its state and SIM; and its GPS
	 * where it has one.
	 */
	protected void mobilePanels(String productId) {
		if (DevType.isSupportMobileNet(productId)) {
			form.panel(contentPanel, Lang.MOBILENET, 345, form.bottom(), 330);
			form.show(Lang.STATE, d -> d.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
			form.show(Lang.RSSI, d -> d.status.gslq);
			form.show(Lang.MODULESN, d -> d.status.moduleSN);
			form.show(Lang.IMEI, d -> d.status.imei);
			form.show(Lang.ICCID, d -> d.status.iccid);
			form.show(Lang.IMSI, d -> d.status.imsi);
		}
		if (DevType.gpsSupport(productId)) {
			form.panel(contentPanel, Lang.GPS, 345, form.bottom(), 330);
			form.show(Lang.LONGITUDE, d -> d.status.longitude);
			form.show(Lang.LATITUDE, d -> d.status.latitude);
		}
	}

	/**
	 * Puts the sockets table under both columns and the buttons at the bottom, then reads the
	 * status; cb fills the dialog with it, here and on each refresh.
	 */
	protected void open(Rectangle bounds, JcmdCB cb) {
		callback = cb;
		int bottom = Math.max(leftBottom, form.bottom());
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
		device.doGetStatus(5000, callback);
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

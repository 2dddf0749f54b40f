package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;

import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.Lang;

/**
 * A modal dialog that edits a WiFi device's system, WAN, WiFi, LAN, UART and socket settings: its
 * own panels on DlgEdit's UART and socket panels, buttons and flow. The configuration is read on
 * opening through VpnPasswordCallback, which also asks for the device password. Besides DlgEdit's
 * buttons: the detail settings (DlgDetail), the DiDo outputs and the WiFi scan. Rows of features
 * the product lacks (DevType) are left out.
 */
public class DlgEditWifi extends DlgEdit {
	private static final long serialVersionUID = 1L;
	/**
	 * The most recently built dialog; its listeners and callbacks (DetailActionListener,
	 * WifiScanActionListener, DetailActionCallback, InternetAccessActionCallback) reach it through this.
	 */
	static DlgEditWifi instance = null;
	/**
	 * Port forwarding on (SysSetup.portForwardEn); btnOutRuleSetup applies it at once.
	 */
	JCheckBox chckInternetAccess = new JCheckBox();
	JButton btnOutRuleSetup = new JButton(Lang.OUTRULE[Lang.lang]);
	/**
	 * DlgWifiScan puts the chosen network here.
	 */
	JTextField txtStaSsid = new JTextField();
	private final VpnItemListener vpnListener = new VpnItemListener(this);
	private JComboBox<String> combEthWan;
	private JComboBox<String> combVPN;
	private JComboBox<String> combDhcp;
	private JComboBox<String> combWifiMode;
	private JTextField[] txtWan;
	private JTextField[] txtVpn = {};

	public static DlgEditWifi sharedInstance() {
		return instance;
	}

	public DlgEditWifi(Rectangle bounds, Device dev) {
		super(dev);
		instance = this;
		final String pid = dev.status.productID;

		/* 系统及WAN参数 */
		form.panel(contentPanel, Lang.SYSTEM, 10, 10, 330);
		form.str(Lang.HOSTNAME, 1, 32, d -> d.sysSetup.hostName, (d, v) -> d.sysSetup.hostName = v);
		if (DevType.isSupportBridge(pid))
			form.choice(Lang.NETMODE, new String[] {"Router", "Bridge"}, d -> d.sysSetup.networkMode, (d, v) -> d.sysSetup.networkMode = v);
		if (DevType.isSupportETHWan(pid)) {
			combEthWan = form.index(Lang.ETHWAN, new String[] {"LAN", "WAN"}, d -> d.sysSetup.ethWan, (d, i) -> d.sysSetup.ethWan = i);
			combEthWan.addItemListener(new EthWanItemListener(this));
		}
		combDhcp = form.onOff(Lang.DHCP, d -> d.sysSetup.dhcpEn, (d, v) -> d.sysSetup.dhcpEn = v);
		combDhcp.addItemListener(e -> combEthWanChanged());
		txtWan = new JTextField[] {
				form.str(Lang.IPADDR, 7, 15, d -> d.sysSetup.ipAddress, (d, v) -> d.sysSetup.ipAddress = v),
				form.str(Lang.MASK, 7, 15, d -> d.sysSetup.mask, (d, v) -> d.sysSetup.mask = v),
				form.str(Lang.GATEWAY, 0, 15, d -> d.sysSetup.gateWay, (d, v) -> d.sysSetup.gateWay = v),
				form.str(Lang.DNS, 0, 15, d -> d.sysSetup.dns, (d, v) -> d.sysSetup.dns = v)};
		if (DevType.isSupportETHWan(pid)) {
			combVPN = form.onOff(Lang.VPN, d -> d.sysSetup.vpnEn, (d, v) -> d.sysSetup.vpnEn = v);
			combVPN.addItemListener(vpnListener);
			txtVpn = new JTextField[] {
					form.str(Lang.VPNSERVER, 1, 64, d -> d.sysSetup.pptpServer, (d, v) -> d.sysSetup.pptpServer = v),
					form.str(Lang.VPNUSER, 0, 32, d -> d.sysSetup.pptpUser, (d, v) -> d.sysSetup.pptpUser = v),
					form.str(Lang.VPNPWD, 0, 32, d -> d.sysSetup.pptpPassword, (d, v) -> d.sysSetup.pptpPassword = v)};
			JPanel pnlAccess = new JPanel(new GridLayout(1, 2));
			pnlAccess.add(chckInternetAccess);
			pnlAccess.add(btnOutRuleSetup);
			form.row(Lang.INTERNETACCESS, pnlAccess);
			final InternetAccessActionListener accessListener = new InternetAccessActionListener(this);
			chckInternetAccess.addActionListener(accessListener);
			btnOutRuleSetup.addActionListener(e -> {
				Device newDev = Device.clone(device);
				newDev.sysSetup.portForwardEn = chckInternetAccess.isSelected();
				device.doSetConfig(5000, new InternetAccessActionCallback(accessListener, newDev), newDev);
			});
		}

		/* 串口参数 */
		int bottom = uartPanel(10, form.bottom());

		/* WiFi及LAN参数 */
		form.panel(contentPanel, Lang.WIFI, 345, 10, 330);
		String[] modes = !DevType.isSupportSTA(pid) ? new String[] {"AP"}
				: DevType.isSupportAPSTA(pid) ? new String[] {"AP", "STA", "APSTA"} : new String[] {"AP", "STA"};
		combWifiMode = form.choice(Lang.WIFIMODE, modes, d -> d.sysSetup.wifiMode, (d, v) -> d.sysSetup.wifiMode = v);
		combWifiMode.addItemListener(e -> combEthWanChanged());
		form.str(Lang.APSSID, 1, 32, d -> d.sysSetup.wifiAPSSID, (d, v) -> d.sysSetup.wifiAPSSID = v);
		form.str(Lang.APKEY, 0, 63, d -> d.sysSetup.wifiAPKey, (d, v) -> d.sysSetup.wifiAPKey = v);
		form.num(Lang.APCHANNEL, 1, 13, d -> d.sysSetup.wifiAPCh, (d, v) -> d.sysSetup.wifiAPCh = v);
		form.onOff(Lang.HIDESSID, d -> d.sysSetup.hideSsid, (d, v) -> d.sysSetup.hideSsid = v);
		if (DevType.isSupportSTA(pid)) {
			txtStaSsid = form.str(Lang.STASSID, 0, 32, d -> d.sysSetup.wifiStaSSID, (d, v) -> d.sysSetup.wifiStaSSID = v);
			form.str(Lang.STAKEY, 0, 63, d -> d.sysSetup.wifiStaKey, (d, v) -> d.sysSetup.wifiStaKey = v);
			form.row(Lang.SSID, new JButton(Lang.SCAN[Lang.lang])).addActionListener(new WifiScanActionListener(this));
		}
		if (DevType.isSupportRoaming(pid)) {
			form.onOff(Lang.ROAMING, d -> d.sysSetup.wifiRoadmingEn, (d, v) -> d.sysSetup.wifiRoadmingEn = v);
			form.num(Lang.SCANRSSI, 0, 100, d -> d.sysSetup.scanRssiThreshold, (d, v) -> d.sysSetup.scanRssiThreshold = v);
			form.num(Lang.CONNRSSI, 0, 100, d -> d.sysSetup.connectRssiThreshold, (d, v) -> d.sysSetup.connectRssiThreshold = v);
		}
		form.panel(contentPanel, Lang.LAN, 345, form.bottom(), 330);
		form.str(Lang.LANIP, 7, 15, d -> d.sysSetup.lanIpAddr, (d, v) -> d.sysSetup.lanIpAddr = v);
		form.str(Lang.LANMASK, 7, 15, d -> d.sysSetup.lanMarsk, (d, v) -> d.sysSetup.lanMarsk = v);
		form.onOff(Lang.LANDHCP, d -> d.sysSetup.lanDhcpEn, (d, v) -> d.sysSetup.lanDhcpEn = v);
		bottom = Math.max(bottom, form.bottom());

		/* 网络参数及按钮 */
		JButton btnDetail = button(Lang.DETAIL, new DetailActionListener(this));
		JButton[] more = DevType.isDevIO(pid, dev.status.custID)
				? new JButton[] {btnDetail, button(Lang.DIDO, new DiDoActionListener(this))} : new JButton[] {btnDetail};
		bottom = Math.max(bottom, sockPanel(680, more));
		// VpnPasswordCallback asks for the device password where it is not the default, then
		// fills the view, or closes it on failure; on the Swing thread, as it touches the view.
		open(bounds, 1030, bottom + 5, state -> SwingUtilities.invokeLater(() -> new VpnPasswordCallback(vpnListener).cb(state)));
	}

	/**
	 * 更新设备信息到UI界面显示
	 */
	public void viewUpdate() {
		loadView();
		chckInternetAccess.setSelected(device.sysSetup.portForwardEn);
		btnOutRuleSetup.setEnabled(device.sysSetup.portForwardEn);
		combEthWanChanged();
		combVPNChanged();
	}

	/**
	 * The WAN address rows apply while the Ethernet port or the WiFi station is the WAN; the static
	 * ones while DHCP is off.
	 */
	void combEthWanChanged() {
		boolean wan = (combEthWan != null && combEthWan.getSelectedIndex() == 1)
				|| ((String) combWifiMode.getSelectedItem()).contains("STA");
		combDhcp.setEnabled(wan);
		DevForm.enable(wan && combDhcp.getSelectedIndex() == 1, txtWan);
	}

	void combVPNChanged() {
		DevForm.enable(combVPN != null && combVPN.getSelectedIndex() == 0, txtVpn);
	}

	@Override
	protected void deviceUpdate(Device newDev) {
		super.deviceUpdate(newDev);
		newDev.sysSetup.portForwardEn = chckInternetAccess.isSelected();
	}
}

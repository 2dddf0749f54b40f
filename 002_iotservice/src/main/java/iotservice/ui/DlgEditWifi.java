package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import util.EUtil;
import util.Lang;

/**
 * A modal dialog that edits a WiFi device's system, WAN, WiFi, LAN, UART and socket settings in
 * the flow of DlgEditGprs: the configuration is read on opening (VpnPasswordCallback, which also
 * asks for the device password), Confirm checks the fields, asks, sends an edited clone and copies
 * it into the device on success. Also export and import of the configuration XML, the virtual path
 * list, the detail settings (DlgDetail), the DiDo outputs and the WiFi scan. Rows of features the
 * product lacks (DevType) are left out.
 */
public class DlgEditWifi extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String[] SOCK_PROTOCOLS = {"TCP-SERVER", "TCP-CLIENT", "UDP-SERVER", "UDP-CLIENT", "HTTP"};
	/**
	 * The most recently built dialog; the listeners of the 001 part reach it through this.
	 */
	static DlgEditWifi instance = null;
	Device device;
	/**
	 * The device was reset to its factory settings from DlgDetail.
	 */
	public boolean reseted = false;
	/**
	 * Port forwarding on (SysSetup.portForwardEn); btnOutRuleSetup applies it at once.
	 */
	JCheckBox chckInternetAccess = new JCheckBox();
	JButton btnOutRuleSetup = new JButton(Lang.OUTRULE[Lang.lang]);
	/**
	 * DlgWifiScan puts the chosen network here.
	 */
	JTextField txtStaSsid = new JTextField();
	private final DevForm form = new DevForm();
	private final DevForm uartForm = new DevForm();
	private final DevForm sockForm = new DevForm();
	private final VpnItemListener vpnListener = new VpnItemListener(this);
	private JComboBox<String> combEthWan;
	private JComboBox<String> combVPN;
	private JComboBox<String> combDhcp;
	private JComboBox<String> combWifiMode;
	private JComboBox<String> combUartNo = new JComboBox<String>();
	private JComboBox<String> comboSockName = new JComboBox<String>();
	private JComboBox<String> combProtocol;
	private JTextField[] txtWan;
	private JTextField[] txtVpn = {};
	private JTextField txtServAddress;
	private JTextField txtMaxClient;

	public static DlgEditWifi sharedInstance() {
		return instance;
	}

	public DlgEditWifi(Rectangle bounds, Device dev) {
		instance = this;
		device = dev;
		final String pid = dev.status.productID;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		JPanel contentPanel = new JPanel(null);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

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
		uartForm.panel(contentPanel, Lang.UART, 10, form.bottom(), 330);
		uartForm.row(Lang.UARTNO, combUartNo).addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				uartForm.load(device);
		});
		uartForm.index(Lang.BAUDRATE, DevHelper.getStrBaudrate(pid), d -> DevHelper.cnvFromBaudrate(uart(d).baudrate, pid), (d, i) -> uart(d).baudrate = DevHelper.cnvToBaudrate(i, pid));
		uartForm.index(Lang.DATABITS, DevHelper.getStrDatabits(pid), d -> DevHelper.cnvFromDatabits(uart(d).databits, pid), (d, i) -> uart(d).databits = DevHelper.cnvToDatabits(i, pid));
		uartForm.index(Lang.STOPBITS, DevHelper.getStrStopbits(), d -> DevHelper.cnvFromStopbits(uart(d).stopbits), (d, i) -> uart(d).stopbits = DevHelper.cnvToStopbits(i));
		uartForm.index(Lang.PARITY, DevHelper.getStrParity(), d -> DevHelper.cnvFromParity(uart(d).parity), (d, i) -> uart(d).parity = DevHelper.cnvToParity(i));
		uartForm.index(Lang.FLOWCTRL, new String[] {"Disable", "FlowCtrl", "Half-Duplex"}, d -> DevHelper.cnvFromFlowCtrl(uart(d).flowCtrl), (d, i) -> uart(d).flowCtrl = DevHelper.cnvToFlowCtrl(i));
		if (DevType.isSupportModbus(pid))
			uartForm.choice(Lang.UARTPROTO, new String[] {"NONE", "Modbus"}, d -> uart(d).proto, (d, v) -> uart(d).proto = v);
		int bottom = uartForm.bottom();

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

		/* 网络参数 */
		sockForm.panel(contentPanel, Lang.SOCK, 680, 10, 330);
		sockForm.row(Lang.SOCKNAME, comboSockName).addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				comboSockNameChanged();
		});
		combProtocol = sockForm.choice(Lang.PROTO, SOCK_PROTOCOLS, d -> sock(d).protocol, (d, v) -> sock(d).protocol = v);
		combProtocol.addItemListener(e -> combProtocolChanged());
		txtServAddress = sockForm.str(Lang.SERVADDR, 1, 99, d -> sock(d).servAddress, (d, v) -> sock(d).servAddress = v);
		sockForm.num(Lang.SERVPORT, 0, 65535, d -> sock(d).servPort, (d, v) -> sock(d).servPort = v);
		sockForm.num(Lang.LOCALPORT, 0, 65535, d -> sock(d).localPort, (d, v) -> sock(d).localPort = v);
		sockForm.choice(Lang.ROUT, DevHelper.getStrRout(dev, null), d -> sock(d).rout, (d, v) -> sock(d).rout = v);
		txtMaxClient = sockForm.num(Lang.MAXCLIENT, 1, DevType.maxSockClientNum(pid), d -> sock(d).maxClientNum, (d, v) -> sock(d).maxClientNum = v);
		sockForm.num(Lang.BUFSIZE, 1, DevType.getBufferSize(pid), d -> sock(d).bufSize, (d, v) -> sock(d).bufSize = v);
		sockForm.num(Lang.KEEPALIVE, 0, 65535, d -> sock(d).keepAlive, (d, v) -> sock(d).keepAlive = v);
		sockForm.num(Lang.TIMEOUT, 0, 600, d -> sock(d).timeOut, (d, v) -> sock(d).timeOut = v);
		if (DevType.gpioSupport(pid))
			sockForm.onOff(Lang.GPIO, d -> sock(d).gpioEn, (d, v) -> sock(d).gpioEn = v);

		/* 按钮 */
		JPanel panelButtons = new JPanel(new GridLayout(0, 2, 10, 6));
		panelButtons.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		JButton btnConfirm = button(panelButtons, Lang.CONFIRM);
		btnConfirm.addActionListener(e -> confirm());
		button(panelButtons, Lang.CANCEL).addActionListener(e -> setVisible(false));
		JButton btnImport = button(panelButtons, Lang.IMPORT);
		btnImport.addActionListener(e -> CfgXml.doImport(this, device, () -> {
			DlgStatusWifi status = DlgStatusWifi.sharedInstance();
			if (status != null && status.isVisible())
				status.setVisible(false);
		}));
		button(panelButtons, Lang.EXPORT).addActionListener(e -> CfgXml.doExport(this, device));
		JButton btnVcom = button(panelButtons, Lang.VPATH);
		btnVcom.addActionListener(e -> new DlgVPathList(getBounds(), device.status.mac).setVisible(true));
		button(panelButtons, Lang.DETAIL).addActionListener(new DetailActionListener(this));
		if (DevType.isDevIO(pid, dev.status.custID))
			button(panelButtons, Lang.DIDO).addActionListener(new DiDoActionListener(this));
		// A protected configuration disables confirm, import and virtual path; export stays.
		btnConfirm.setEnabled(!dev.status.cfgProtected);
		btnImport.setEnabled(!dev.status.cfgProtected);
		btnVcom.setEnabled(!dev.status.cfgProtected);
		int rows = (panelButtons.getComponentCount() + 1) / 2;
		panelButtons.setBounds(680, sockForm.bottom() + 6, 330, rows * 33 + 6);
		contentPanel.add(panelButtons);
		bottom = Math.max(bottom, panelButtons.getY() + panelButtons.getHeight());

		setBounds(100, 100, 1030, bottom + 50);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		_init();
	}

	private static JButton button(JPanel p, String[] text) {
		JButton btn = new JButton(text[Lang.lang]);
		p.add(btn);
		return btn;
	}

	private UartSetup uart(Device d) {
		return d.uartSetup[combUartNo.getSelectedIndex()];
	}

	private SockSetup sock(Device d) {
		return d.findSockSetup((String) comboSockName.getSelectedItem());
	}

	/**
	 * Reads the configuration 500 ms later, under Waiting; VpnPasswordCallback asks for the device
	 * password where it is not the default, then fills the view, or closes it on failure.
	 */
	private void _init() {
		Waiting.showView(getBounds(), 40000, this, device.status.mac);
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				device.doGetConfig(10000, new VpnPasswordCallback(vpnListener));
			}
		}, 500);
	}

	/**
	 * 更新设备信息到UI界面显示
	 */
	public void viewUpdate() {
		form.load(device);
		chckInternetAccess.setSelected(device.sysSetup.portForwardEn);
		btnOutRuleSetup.setEnabled(device.sysSetup.portForwardEn);
		if (combUartNo.getItemCount() != device.uartSetup.length) {
			String[] list = new String[device.uartSetup.length];
			for (int i = 0; i < list.length; i++)
				list[i] = "UART " + (i + 1);
			combUartNo.setModel(new DefaultComboBoxModel<String>(list));
			combUartNo.setEnabled(list.length > 1);
		}
		if (combUartNo.getSelectedIndex() >= 0)
			uartForm.load(device);
		// The socket selected before is kept by name.
		Object name = comboSockName.getSelectedItem();
		comboSockName.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockName(device)));
		if (name != null)
			comboSockName.setSelectedItem(name);
		comboSockNameChanged();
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

	private void comboSockNameChanged() {
		if (sock(device) != null) {
			sockForm.load(device);
			combProtocolChanged();
		}
	}

	/**
	 * Servers have no server address; only a TCP server has a client limit.
	 */
	private void combProtocolChanged() {
		String proto = (String) combProtocol.getSelectedItem();
		DevForm.enable(!proto.endsWith("SERVER"), txtServAddress);
		DevForm.enable(proto.equals("TCP-SERVER"), txtMaxClient);
	}

	private void deviceUpdate(Device newDev) {
		form.save(newDev);
		newDev.sysSetup.portForwardEn = chckInternetAccess.isSelected();
		if (combUartNo.getSelectedIndex() >= 0)
			uartForm.save(newDev);
		if (sock(newDev) != null)
			sockForm.save(newDev);
	}

	/**
	 * Checks the fields, asks, then sends the edited clone; on success the device takes it over,
	 * the dialog closes and the status views refresh.
	 */
	private void confirm() {
		Rectangle b = getBounds();
		if (!form.check(b) || !uartForm.check(b) || !sockForm.check(b))
			return;
		new DlgAlert(b, 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], new DlgAlertCB() {
			public void cb(int state) {
				if (state != 1)
					return;
				final Device newDev = Device.clone(device);
				deviceUpdate(newDev);
				device.doSetConfig(10000, new JcmdCB() {
					public void cb(int state) {
						if (state == 0) {
							device.copy(newDev);
							setVisible(false);
							DlgHelper.udpateDlgStatus(device);
						} else if (state != 8) {
							setVisible(false);
							new DlgAlert(b, 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null).setVisible(true);
						}
					}
				}, newDev);
			}
		}).setVisible(true);
	}
}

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
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

import util.EUtil;
import util.Lang;

/**
 * A modal dialog that edits a plain (Ethernet) device's system, UART and socket settings in the
 * flow of DlgEditGprs: the configuration is read 500 ms after opening under Waiting; Confirm checks
 * the fields, asks, sends an edited clone and copies it into the device on success. Also export
 * and import of the configuration XML, the virtual path list and the HTTP head of an HTTP socket.
 * Rows of features the product lacks (DevType: Modbus, MQTT, GPIO) are left out. DlgEditWifi
 * builds on the protected parts: its own system panels, then uartPanel, sockPanel and open.
 */
public class DlgEdit extends JDialog {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DlgEdit.class);
	private static final String[] SOCK_PROTOCOLS = {"TCP-SERVER", "TCP-CLIENT", "UDP-SERVER", "UDP-CLIENT", "HTTP"};
	private static DlgEdit instance = null;
	Device device;
	/**
	 * Set when the device's configuration was replaced (an import; DlgEditWifi: a factory reset):
	 * DlgHelper then hides the status dialog, whose values are stale.
	 */
	public boolean reseted = false;
	protected final DevForm form = new DevForm();
	protected final DevForm uartForm = new DevForm();
	protected final DevForm sockForm = new DevForm();
	protected final JPanel contentPanel = new JPanel(null);
	private JComboBox<String> combUartNo = new JComboBox<String>();
	private JComboBox<String> comboSockName = new JComboBox<String>();
	private JComboBox<String> combProtocol;
	private JTextField txtServAddress;
	private JTextField txtMaxClient;
	private JButton btnHttp = new JButton(new ImageIcon(Resource.resFold + "pen_small.png"));
	/**
	 * The HTTP head as DlgHttpHead left it; null while its button was not used.
	 */
	private SockSetup sockHttpNew;
	private JComboBox<String> combDhcp;
	private JTextField[] txtIp;

	public static DlgEdit sharedInstance() {
		return instance;
	}

	public DlgEdit(Rectangle bounds, Device dev) {
		this(dev);
		instance = this;
		String pid = dev.status.productID;
		/* 系统参数 */
		form.panel(contentPanel, Lang.SYSTEM, 10, 10, 330);
		form.str(Lang.HOSTNAME, 1, 32, d -> d.sysSetup.hostName, (d, v) -> d.sysSetup.hostName = v);
		form.str(Lang.USER, 1, 32, d -> d.sysSetup.user, (d, v) -> d.sysSetup.user = v);
		form.str(Lang.PASSWORD, 1, 32, d -> d.sysSetup.password, (d, v) -> d.sysSetup.password = v);
		combDhcp = form.onOff(Lang.DHCP, d -> d.sysSetup.dhcpEn, (d, v) -> d.sysSetup.dhcpEn = v);
		combDhcp.addItemListener(e -> DevForm.enable(combDhcp.getSelectedIndex() == 1, txtIp));
		txtIp = new JTextField[] {
				form.str(Lang.IPADDR, 7, 15, d -> d.sysSetup.ipAddress, (d, v) -> d.sysSetup.ipAddress = v),
				form.str(Lang.MASK, 7, 15, d -> d.sysSetup.mask, (d, v) -> d.sysSetup.mask = v),
				form.str(Lang.GATEWAY, 0, 15, d -> d.sysSetup.gateWay, (d, v) -> d.sysSetup.gateWay = v),
				form.str(Lang.DNS, 0, 15, d -> d.sysSetup.dns, (d, v) -> d.sysSetup.dns = v)};
		int bottom = uartPanel(10, form.bottom());
		if (DevType.isSupportMqtt(pid)) {
			form.panel(contentPanel, Lang.MQTT, 10, bottom, 330);
			form.onOff(Lang.MQTT, d -> d.sysSetup.mqttEn, (d, v) -> d.sysSetup.mqttEn = v);
			form.str(Lang.MQTTSERVER, 0, 99, d -> d.sysSetup.mqttServer, (d, v) -> d.sysSetup.mqttServer = v);
			form.num(Lang.MQTTPORT, 1, 65535, d -> d.sysSetup.mqttServerPort, (d, v) -> d.sysSetup.mqttServerPort = v);
			form.str(Lang.MQTTUSER, 0, 32, d -> d.sysSetup.mqttUserName, (d, v) -> d.sysSetup.mqttUserName = v);
			form.str(Lang.MQTTPWD, 0, 32, d -> d.sysSetup.mqttPassword, (d, v) -> d.sysSetup.mqttPassword = v);
			bottom = form.bottom();
		}
		bottom = Math.max(bottom, sockPanel(345));
		open(bounds, 695, bottom, new StatusDlgCallback(this, this::viewUpdate, dev));
	}

	/**
	 * The frame, without panels.
	 */
	protected DlgEdit(Device dev) {
		device = dev;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * The UART panel at x, y (the UART chosen is loaded from the device); returns its bottom.
	 */
	protected int uartPanel(int x, int y) {
		final String pid = device.status.productID;
		uartForm.panel(contentPanel, Lang.UART, x, y, 330);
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
		return uartForm.bottom();
	}

	/**
	 * The socket panel at x (the socket chosen is loaded from the device) and under it the buttons:
	 * Confirm, Cancel, Import, Export, Virtual Path and those given. Returns their bottom.
	 */
	protected int sockPanel(int x, JButton... more) {
		final String pid = device.status.productID;
		sockForm.panel(contentPanel, Lang.SOCK, x, 10, 330);
		sockForm.row(Lang.SOCKNAME, comboSockName).addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				comboSockNameChanged();
		});
		combProtocol = sockForm.choice(Lang.PROTO, SOCK_PROTOCOLS, d -> sock(d).protocol, (d, v) -> sock(d).protocol = v);
		combProtocol.addItemListener(e -> combProtocolChanged());
		btnHttp.setBounds(combProtocol.getX() - 30, combProtocol.getY(), 25, 21);
		btnHttp.addActionListener(e -> {
			// DlgHttpHead edits a clone, taken over on confirm.
			sockHttpNew = SockSetup.clone(sock(device), pid);
			new DlgHttpHead(getBounds(), sockHttpNew).setVisible(true);
		});
		combProtocol.getParent().add(btnHttp);
		txtServAddress = sockForm.str(Lang.SERVADDR, 1, 99, d -> sock(d).servAddress, (d, v) -> sock(d).servAddress = v);
		sockForm.num(Lang.SERVPORT, 0, 65535, d -> sock(d).servPort, (d, v) -> sock(d).servPort = v);
		sockForm.num(Lang.LOCALPORT, 0, 65535, d -> sock(d).localPort, (d, v) -> sock(d).localPort = v);
		sockForm.choice(Lang.ROUT, DevHelper.getStrRout(device, null), d -> sock(d).rout, (d, v) -> sock(d).rout = v);
		txtMaxClient = sockForm.num(Lang.MAXCLIENT, 1, DevType.maxSockClientNum(pid), d -> sock(d).maxClientNum, (d, v) -> sock(d).maxClientNum = v);
		sockForm.num(Lang.BUFSIZE, 1, DevType.getBufferSize(pid), d -> sock(d).bufSize, (d, v) -> sock(d).bufSize = v);
		sockForm.num(Lang.KEEPALIVE, 0, 65535, d -> sock(d).keepAlive, (d, v) -> sock(d).keepAlive = v);
		sockForm.num(Lang.TIMEOUT, 0, 600, d -> sock(d).timeOut, (d, v) -> sock(d).timeOut = v);
		if (DevType.gpioSupport(pid))
			sockForm.onOff(Lang.GPIO, d -> sock(d).gpioEn, (d, v) -> sock(d).gpioEn = v);

		/* 按钮 */
		JPanel panelButtons = new JPanel(new GridLayout(0, 2, 10, 6));
		panelButtons.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		JButton btnConfirm = button(Lang.CONFIRM, e -> confirm());
		JButton btnImport = button(Lang.IMPORT, e -> CfgXml.doImport(this, device, () -> reseted = true));
		JButton btnVcom = button(Lang.VPATH, e -> new DlgVPathList(getBounds(), device.status.mac).setVisible(true));
		// A protected configuration disables confirm, import and virtual path; export stays.
		for (JButton btn : new JButton[] {btnConfirm, btnImport, btnVcom})
			btn.setEnabled(!device.status.cfgProtected);
		panelButtons.add(btnConfirm);
		panelButtons.add(button(Lang.CANCEL, e -> setVisible(false)));
		panelButtons.add(btnImport);
		panelButtons.add(button(Lang.EXPORT, e -> CfgXml.doExport(this, device)));
		panelButtons.add(btnVcom);
		for (JButton btn : more)
			panelButtons.add(btn);
		int rows = (panelButtons.getComponentCount() + 1) / 2;
		panelButtons.setBounds(x, sockForm.bottom() + 6, 330, rows * 33 + 6);
		contentPanel.add(panelButtons);
		return panelButtons.getY() + panelButtons.getHeight();
	}

	protected static JButton button(String[] text, ActionListener l) {
		JButton btn = new JButton(text[Lang.lang]);
		btn.addActionListener(l);
		return btn;
	}

	private UartSetup uart(Device d) {
		return d.uartSetup[combUartNo.getSelectedIndex()];
	}

	private SockSetup sock(Device d) {
		return d.findSockSetup((String) comboSockName.getSelectedItem());
	}

	/**
	 * Sizes the dialog around the centre of bounds, then reads the configuration 500 ms later
	 * under Waiting; cb takes the answer (it fills the view, or closes it when the device does not
	 * answer).
	 */
	protected void open(Rectangle bounds, int width, int bottom, final JcmdCB cb) {
		setBounds(100, 100, width, bottom + 45);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		Waiting.showView(getBounds(), 40000, this, device.status.mac);
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				device.doGetConfig(10000, cb);
			}
		}, 500);
	}

	/**
	 * 更新设备信息到UI界面显示
	 */
	public void viewUpdate() {
		loadView();
		DevForm.enable(combDhcp.getSelectedIndex() == 1, txtIp);
	}

	/**
	 * The rows, the UART list and the socket list from the device as last read; the socket chosen
	 * before is kept by name.
	 */
	protected void loadView() {
		form.load(device);
		if (combUartNo.getItemCount() != device.uartSetup.length) {
			String[] list = new String[device.uartSetup.length];
			for (int i = 0; i < list.length; i++)
				list[i] = "UART " + (i + 1);
			combUartNo.setModel(new DefaultComboBoxModel<String>(list));
			combUartNo.setEnabled(list.length > 1);
		}
		if (combUartNo.getSelectedIndex() >= 0)
			uartForm.load(device);
		Object name = comboSockName.getSelectedItem();
		comboSockName.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockName(device)));
		if (name != null)
			comboSockName.setSelectedItem(name);
		comboSockNameChanged();
	}

	private void comboSockNameChanged() {
		if (sock(device) != null) {
			sockForm.load(device);
			combProtocolChanged();
		}
	}

	/**
	 * Servers have no server address; only a TCP server has a client limit; the HTTP head is
	 * edited for HTTP only.
	 */
	private void combProtocolChanged() {
		String proto = (String) combProtocol.getSelectedItem();
		DevForm.enable(!proto.endsWith("SERVER"), txtServAddress);
		DevForm.enable(proto.equals("TCP-SERVER"), txtMaxClient);
		btnHttp.setVisible(proto.equals("HTTP"));
	}

	/**
	 * The rows into the clone that is sent; the HTTP head goes first, so that the rows of its
	 * socket win over what the clone of it holds.
	 */
	protected void deviceUpdate(Device newDev) {
		SockSetup http = (sockHttpNew == null) ? null : newDev.findSockSetup(sockHttpNew.name);
		if (http != null)
			http.copy(sockHttpNew);
		form.save(newDev);
		if (combUartNo.getSelectedIndex() >= 0)
			uartForm.save(newDev);
		if (sock(newDev) != null)
			sockForm.save(newDev);
	}

	/**
	 * Checks the fields, asks, then sends the edited clone; on success the device takes it over,
	 * the dialog closes and the status views refresh; on failure an alert says so.
	 */
	private void confirm() {
		final Rectangle b = getBounds();
		if (!form.check(b) || !uartForm.check(b) || !sockForm.check(b))
			return;
		new DlgAlert(b, 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], state -> {
			if (state != 1)
				return;
			final Device newDev = Device.clone(device);
			deviceUpdate(newDev);
			device.doSetConfig(10000, rc -> {
				if (rc == 0) {
					device.copy(newDev);
					setVisible(false);
					DlgHelper.updateDlgStatus(device);
				} else {
					logger.warn("Setting " + device.status.mac + " failed: " + rc);
					SwingUtilities.invokeLater(() -> new DlgAlert(b, 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null).setVisible(true));
				}
			}, newDev);
		}).setVisible(true);
	}
}

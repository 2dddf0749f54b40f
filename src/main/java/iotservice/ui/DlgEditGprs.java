/*
 * Modal Swing dialog that edits one device's configuration: system settings, the settings of one
 * UART chosen by index and of one socket chosen by name. The constructor lays out every widget at
 * fixed coordinates and then calls _init, which fills the UART list and, 500 ms later on a timer
 * thread, asks the device for its current configuration. On success, viewUpdate copies the device
 * values into the widgets, and the selection listeners refill or enable fields as the UART,
 * socket, protocol or modes change. Confirm runs updateCheck, asks for confirmation, writes the
 * widgets into a clone through deviceUpdate and sends it with doSetConfig. Export and import move
 * the configuration to and from an XML file, and the inited flag keeps the listeners idle until
 * _init has run.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;
import iotservice.ui.serial.DlgRegistMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.EUtil;
import util.Lang;

public class DlgEditGprs  extends JDialog {
	/**
	 * Points at the most recently initialised dialog; _init sets it, and the button handlers below
	 * hide or size through it rather than through this.
	 */
	private static DlgEditGprs	instance = null;				//单一实例对象
	
	/**
	 * Stays false while the constructor builds widgets, so the listeners that check it ignore the
	 * selection events fired while models are being set; _init turns it on before loading any
	 * values.
	 */
	private boolean 			inited = false; 				//界面未初始化完成标志
	
	private static final long 	serialVersionUID = 1L;			//窗口序列号
	private final JPanel 		contentPanel = new JPanel();	//UI界面
	private JTextField 			txtWelcome;						//欢迎语文本框
	private JTextField 			txtSleepTime;					//睡眠时间编辑框
	private JComboBox<String>	combSleepEn;					//睡眠使能单选框
	private JComboBox<String>	combBaudrate;					//波特率单选框
	private JComboBox<String> 	combDatabits;					//数据位单选框
	private JComboBox<String> 	combStopbits;					//停止位单选框
	private JComboBox<String> 	combParity;						//校验位单选框
	private JComboBox<String>	combFlowCtrl;					//流控制单选框
	private JComboBox<String>	combUartNo;						//串口编号单选框
	private JTextField txtServAddress;							//服务器地址编辑框
	private JTextField txtServerPort;							//服务器端口编辑框
	private JTextField txtSockBurstTimeout;						//Burst超时编辑框
	private JComboBox<String> comboSockName;					//Socket名字单选框
	private JComboBox<String> combProtocol;						//协议单选框
	private JComboBox<String> combRout;							//网络路由单选框
	private JButton btnHttp;									//设置Http报头按钮
	private Device 				device;							//当前设备
	/**
	 * Entries of the route combo for the selected socket, refilled by comboSockNameChanged; a
	 * combo index is converted to a route name by indexing this array.
	 */
	private String[]			strRout;						//单选框选项存储
	/**
	 * Socket names backing comboSockName, refreshed from DevHelper.getStrSockName; deviceUpdate
	 * indexes it with the combo's selected index to find the socket to edit.
	 */
	private String[]			strSockName;					//单选框选项存储
	/**
	 * Receives the absolute path picked for import; the import command itself is given the local
	 * copy of that path.
	 */
	protected String			fileName;						//需要导入的配置文件名
	
	private JTextField txtUartHeartBeatTime;					//心跳间隔时间
	private JTextField txtUartHeartBeatCode;					//心跳包编辑框
	private JTextField txtSockHeartBeatTime;					//心跳间隔时间
	private JTextField txtSockHeartBeatCode;					//心跳包编辑框
	private JTextField txtRegistCode;							//注册包编辑框
	private JTextField txtDataTagCode;							//数据标签包编辑框
	private JComboBox<String> 	combUartProto;					//串口协议单选框
	private JComboBox<String>  	combRegistMode;					//注册包模式单选框
	private JComboBox<String> 	combSockConnMode;				//网络连接模式单选框
	private JComboBox<String>	combDataTagEn;					//数据标签单选框
	private JTextField txtIOTTimeStartHour;
	private JTextField txtIOTTimeStartMin;
	private JTextField txtIOTTimeEndHour;
	private JTextField txtIOTTimeEndMin;
	private JButton btnRegistCode;
	private JTextField txtLongitude;
	private JTextField txtLatitude;
	/**
	 * Null until the HTTP button is used; each use replaces it with a fresh clone of the selected
	 * socket, so only the latest header edit is applied on confirm.
	 */
	private SockSetup sockHttpNew;								//设置窗口中HTTP选项先不添加到结构中，此为准备新建结构，在确认更新时再写入设备结构
	/**
	 * Set when an import has replaced the device's configuration (the device restarts with it), so
	 * the status shown for it is stale: DlgHelper then hides the status dialog.
	 */
	public boolean reseted = false;
	/**
	 * @return		返回单一实例对象
	 */
	public static DlgEditGprs sharedInstance() {
		// Returns null until the first dialog has run _init.
		return instance;
	}

	/**
	 * 构造函数，创建窗口和UI界面
	 */
	public DlgEditGprs(Rectangle bounds, Device dev)  {
		// Assigned first because the UART widgets below read device.status.productID to build
		// their option lists.
		device = dev;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 688, 553);
		// The 688x553 size is set first so that EUtil.uiBoundFit can place the dialog around the
		// centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		/* 设置窗口布局 */
		getContentPane().setLayout(new BorderLayout());
		
		/* 设置界面 */
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every component is placed only by its setBounds rectangle, so moving
		// a field means editing its coordinates.
		contentPanel.setLayout(null);
		
		/* 系统参数 */
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(10, 10, 317, 188);
		contentPanel.add(panel);
		
		/* Welcome */
		JLabel lblWelcome = new JLabel(Lang.WELCOME[Lang.lang]+":");
		lblWelcome.setBounds(14, 22, 76, 15);
		panel.add(lblWelcome);
		txtWelcome = new JTextField();
		txtWelcome.setHorizontalAlignment(SwingConstants.RIGHT);
		txtWelcome.setColumns(10);
		txtWelcome.setBounds(107, 19, 196, 21);
		panel.add(txtWelcome);

		/* Sleep Enable */
		JLabel lblSleepen = new JLabel(Lang.SLEEPEN[Lang.lang]+":");
		lblSleepen.setBounds(14, 51, 76, 15);
		panel.add(lblSleepen);
		combSleepEn = new JComboBox<String>();
		// The listener is attached before the model; combSleepEnChanged returns early until inited
		// is set.
		combSleepEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					combSleepEnChanged();
				}
			}
		});
		// Index 0 of this list means sleep enabled: viewUpdate selects 0 for sleepEn true and
		// deviceUpdate reads index 0 back as true.
		combSleepEn.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combSleepEn.setBounds(172, 48, 131, 21);
		panel.add(combSleepEn);

		/* Sleep Time */
		JLabel lblSleepTime = new JLabel(Lang.SLEEPTIME[Lang.lang]+":");
		lblSleepTime.setBounds(14, 79, 88, 15);
		panel.add(lblSleepTime);
		txtSleepTime = new JTextField();
		txtSleepTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSleepTime.setColumns(10);
		txtSleepTime.setBounds(107, 76, 196, 21);
		panel.add(txtSleepTime);
		
		/* IOT Start Time */
		JLabel lblIOTTime = new JLabel(Lang.IOTTIME[Lang.lang]+":");
		lblIOTTime.setBounds(12, 161, 76, 15);
		panel.add(lblIOTTime);
		txtIOTTimeStartHour = new JTextField();
		txtIOTTimeStartHour.setText("0");
		txtIOTTimeStartHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeStartHour.setColumns(10);
		txtIOTTimeStartHour.setBounds(139, 158, 25, 21);
		panel.add(txtIOTTimeStartHour);
		txtIOTTimeStartMin = new JTextField();
		txtIOTTimeStartMin.setText("0");
		txtIOTTimeStartMin.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeStartMin.setColumns(10);
		txtIOTTimeStartMin.setBounds(178, 158, 25, 21);
		panel.add(txtIOTTimeStartMin);
		JLabel lblIOTTimeTilde = new JLabel("~");
		lblIOTTimeTilde.setHorizontalAlignment(SwingConstants.CENTER);
		lblIOTTimeTilde.setBounds(209, 159, 25, 18);
		panel.add(lblIOTTimeTilde);
		txtIOTTimeEndHour = new JTextField();
		txtIOTTimeEndHour.setText("0");
		txtIOTTimeEndHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeEndHour.setColumns(10);
		txtIOTTimeEndHour.setBounds(239, 158, 25, 21);
		panel.add(txtIOTTimeEndHour);
		JLabel lblIOTTimeColonEnd = new JLabel(":");
		lblIOTTimeColonEnd.setBounds(266, 159, 8, 18);
		panel.add(lblIOTTimeColonEnd);
		txtIOTTimeEndMin = new JTextField();
		txtIOTTimeEndMin.setText("0");
		txtIOTTimeEndMin.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeEndMin.setColumns(10);
		txtIOTTimeEndMin.setBounds(278, 158, 25, 21);
		panel.add(txtIOTTimeEndMin);
		JLabel lblIOTTimeColonStart = new JLabel(":");
		lblIOTTimeColonStart.setBounds(167, 159, 8, 18);
		panel.add(lblIOTTimeColonStart);
		
		/* Longitude */
		JLabel lblLongitude = new JLabel(Lang.LONGITUDE[Lang.lang]+":");
		lblLongitude.setBounds(14, 106, 88, 15);
		panel.add(lblLongitude);
		txtLongitude = new JTextField();
		txtLongitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLongitude.setColumns(10);
		txtLongitude.setBounds(107, 103, 196, 21);
		panel.add(txtLongitude);
		
		/* Latitude */
		JLabel lblLatitude = new JLabel(Lang.LATITUDE[Lang.lang]+":");
		lblLatitude.setBounds(14, 133, 88, 15);
		panel.add(lblLatitude);
		txtLatitude = new JTextField();
		txtLatitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLatitude.setColumns(10);
		txtLatitude.setBounds(107, 130, 196, 21);
		panel.add(txtLatitude);

		/* 串口参数 */
		JPanel panelUart = new JPanel();
		panelUart.setLayout(null);
		panelUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelUart.setBounds(10, 199, 317, 314);
		contentPanel.add(panelUart);

		/* Baudrate */
		JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		lblBaudrate.setBounds(14, 52, 76, 15);
		panelUart.add(lblBaudrate);
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(dev.status.productID)));
		// Preselects the sixth baud rate until viewUpdate replaces it with the value read from the
		// device.
		combBaudrate.setSelectedIndex(5);
		combBaudrate.setBounds(166, 49, 137, 21);
		panelUart.add(combBaudrate);

		/* Databits */
		JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang]+":");
		lblDatabits.setBounds(14, 85, 76, 15);
		panelUart.add(lblDatabits);
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.status.productID)));
		combDatabits.setBounds(166, 82, 137, 21);
		panelUart.add(combDatabits);

		/* Stopbits */
		JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		lblStopbits.setBounds(14, 118, 76, 15);
		panelUart.add(lblStopbits);
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrStopbits()));
		combStopbits.setBounds(166, 115, 137, 21);
		panelUart.add(combStopbits);

		/* Parity */
		JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang]+":");
		lblParity.setBounds(14, 151, 76, 15);
		panelUart.add(lblParity);
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrParity()));
		combParity.setBounds(166, 148, 137, 21);
		panelUart.add(combParity);
		
		/* Flow Control */
		JLabel lblFlowCtrl = new JLabel(Lang.FLOWCTRL[Lang.lang]+":");
		lblFlowCtrl.setBounds(14, 184, 94, 15);
		panelUart.add(lblFlowCtrl);
		combFlowCtrl = new JComboBox<String>();
		// The selected index, not the text, is passed to DevHelper.cnvToFlowCtrl when saving.
		combFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "FlowCtrl", "Half-Duplex"}));
		combFlowCtrl.setSelectedIndex(1);
		combFlowCtrl.setBounds(166, 181, 137, 21);
		panelUart.add(combFlowCtrl);

		/* Uart No */
		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang]+":");
		lblUartNo.setBounds(14, 21, 76, 15);
		panelUart.add(lblUartNo);
		// Left without a model here; _init fills it with "UART 1" to "UART n", one entry per
		// element of uartSetup.
		combUartNo = new JComboBox<String>();
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					/* 当UartNo改变之后，改变对应的参数 */
					combUartNoChanged();
				}
			}
		});
		combUartNo.setBounds(166, 18, 137, 21);
		panelUart.add(combUartNo);
		
		/* UART Proto */
		JLabel lblUartProto = new JLabel(Lang.UARTPROTO[Lang.lang]+":");
		lblUartProto.setBounds(14, 218, 94, 15);
		panelUart.add(lblUartProto);
		combUartProto = new JComboBox<String>();
		// Index 0 stands for the protocol string "NONE" and any other index for "Modbus", both
		// when loading and when saving.
		combUartProto.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "Modbus"}));
		combUartProto.setSelectedIndex(0);
		combUartProto.setBounds(166, 215, 137, 21);
		panelUart.add(combUartProto);
		
		/* Hearbeat Time */
		JLabel lblHearbeatTime = new JLabel(Lang.HEARTBEATTIME[Lang.lang]+":");
		lblHearbeatTime.setBounds(14, 251, 104, 15);
		panelUart.add(lblHearbeatTime);
		txtUartHeartBeatTime = new JTextField();
		txtUartHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatTime.setColumns(10);
		txtUartHeartBeatTime.setBounds(120, 248, 183, 21);
		panelUart.add(txtUartHeartBeatTime);
		
		/* Hearbeat Serial */
		JLabel lblHearbeatCode = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang]+":");
		lblHearbeatCode.setBounds(14, 283, 104, 15);
		panelUart.add(lblHearbeatCode);
		txtUartHeartBeatCode = new JTextField();
		txtUartHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatCode.setColumns(10);
		txtUartHeartBeatCode.setBounds(149, 280, 154, 21);
		panelUart.add(txtUartHeartBeatCode);
		/* 心跳包设置按键 */
		JButton btnUartHBCode = new JButton("...");
		btnUartHBCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* 调用数据包编辑界面 */
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtUartHeartBeatCode.getText(), device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					/* 将编辑的结果拷贝到编辑框中 */
					txtUartHeartBeatCode.setText(dlg.registCode);
				}
			}
		});
		btnUartHBCode.setBounds(120, 277, 25, 27);
		panelUart.add(btnUartHBCode);
		
		/* 网络参数 */
		JPanel panelSock = new JPanel();
		panelSock.setLayout(null);
		panelSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelSock.setBounds(341, 10, 327, 387);
		contentPanel.add(panelSock);

		/* Sock Name */
		JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang]+":");
		lblSockName.setBounds(10, 30, 117, 15);
		panelSock.add(lblSockName);
		comboSockName = new JComboBox<String>();
		comboSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					comboSockNameChanged();
				}
			}
		});
		comboSockName.setBounds(168, 27, 145, 21);
		panelSock.add(comboSockName);

		/* Protocol */
		JLabel lblProto = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblProto.setBounds(10, 57, 76, 15);
		panelSock.add(lblProto);
		combProtocol = new JComboBox<String>();
		combProtocol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					combProtocolChanged();
				}
			}
		});
		// The entry order fixes the indices combProtocolChanged tests (0 TCP-CLIENT, 1 UDP-CLIENT,
		// 2 HTTP, 3 OFF), and the selected text is what deviceUpdate stores as the socket
		// protocol.
		combProtocol.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP-CLIENT", "UDP-CLIENT", "HTTP", "OFF"}));
		combProtocol.setSelectedIndex(0);
		combProtocol.setBounds(134, 54, 179, 21);
		panelSock.add(combProtocol);

		/* Server Address */
		JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblServAddress.setBounds(10, 84, 95, 15);
		panelSock.add(lblServAddress);
		txtServAddress = new JTextField();
		txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServAddress.setColumns(10);
		txtServAddress.setBounds(116, 81, 197, 21);
		panelSock.add(txtServAddress);

		/* Server Port */
		JLabel lblServerPort = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		lblServerPort.setBounds(10, 111, 95, 15);
		panelSock.add(lblServerPort);
		txtServerPort = new JTextField();
		txtServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServerPort.setColumns(10);
		txtServerPort.setBounds(116, 108, 197, 21);
		panelSock.add(txtServerPort);

		/* Burst Timeout */
		JLabel lblBurstTimeout = new JLabel(Lang.BURSTTIME[Lang.lang]+":");
		lblBurstTimeout.setBounds(10, 165, 104, 15);
		panelSock.add(lblBurstTimeout);
		txtSockBurstTimeout = new JTextField();
		// Starts disabled; combSockConnModeChanged and combProtocolChanged enable it only for a
		// TCP client in Burst mode.
		txtSockBurstTimeout.setEnabled(false);
		txtSockBurstTimeout.setEditable(false);
		txtSockBurstTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockBurstTimeout.setColumns(10);
		txtSockBurstTimeout.setBounds(116, 162, 197, 21);
		panelSock.add(txtSockBurstTimeout);

		/* Rout */
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblRout.setBounds(10, 192, 95, 15);
		panelSock.add(lblRout);
		combRout = new JComboBox<String>();
		combRout.setBounds(134, 189, 179, 21);
		panelSock.add(combRout);
		
		/* Http Setting */
		btnHttp = new JButton("");
		btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* 调用HTTP协议设置界面 */
				String sockName = (String) comboSockName.getSelectedItem();
				// The HTTP header dialog edits a clone kept in sockHttpNew, never the device's own
				// socket, so cancelling the main dialog leaves the device untouched.
				SockSetup sock = device.findSockSetup(sockName);
				if(sock != null) {
					sockHttpNew = SockSetup.clone(sock, device.status.productID);
					DlgHttpHead http = new DlgHttpHead(getBounds(), sockHttpNew);
					http.setVisible(true);
				}
			}
		});
		btnHttp.setIcon(new ImageIcon(Resource.resFold+"pen_small.png"));
		btnHttp.setBounds(102, 52, 25, 25);
		panelSock.add(btnHttp);
		
		/* Connect Mode */
		JLabel lblConnectMode = new JLabel(Lang.CONNECTMODE[Lang.lang]+":");
		lblConnectMode.setBounds(10, 138, 104, 15);
		panelSock.add(lblConnectMode);
		combSockConnMode = new JComboBox<String>();
		combSockConnMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					combSockConnModeChanged();
				}
			}
		});
		// The text "Burst" is compared in deviceUpdate to decide whether the burst timeout is
		// saved again.
		combSockConnMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Always", "Burst"}));
		combSockConnMode.setSelectedIndex(0);
		combSockConnMode.setBounds(134, 135, 179, 21);
		panelSock.add(combSockConnMode);
		
		/* Hearbeat Time */
		JLabel lblSockHeartBeatTime = new JLabel(Lang.HEARTBEATTIME[Lang.lang]+":");
		lblSockHeartBeatTime.setBounds(10, 219, 104, 15);
		panelSock.add(lblSockHeartBeatTime);
		txtSockHeartBeatTime = new JTextField();
		txtSockHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatTime.setColumns(10);
		txtSockHeartBeatTime.setBounds(116, 216, 197, 21);
		panelSock.add(txtSockHeartBeatTime);
		
		/* Hearbeat Serial */
		JLabel lblSockHeartBeatCode = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang]+":");
		lblSockHeartBeatCode.setBounds(10, 246, 104, 15);
		panelSock.add(lblSockHeartBeatCode);
		txtSockHeartBeatCode = new JTextField();
		txtSockHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatCode.setColumns(10);
		txtSockHeartBeatCode.setBounds(144, 243, 169, 21);
		panelSock.add(txtSockHeartBeatCode);
		
		/* Registe Mode */
		JLabel lblRegistMode = new JLabel(Lang.REGISTMODE[Lang.lang]+":");
		lblRegistMode.setBounds(10, 273, 95, 15);
		panelSock.add(lblRegistMode);
		combRegistMode = new JComboBox<String>();
		combRegistMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					combRegistModeChanged();
				}
			}
		});
		// The selected index is stored directly as the socket's registMode, and index 0 disables
		// the register code field and its button.
		combRegistMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Link", "Data", "Both"}));
		combRegistMode.setBounds(134, 270, 179, 21);
		panelSock.add(combRegistMode);
		
		/* Regist Code */
		JLabel lblRegistCode = new JLabel(Lang.REGISTCODE[Lang.lang]+":");
		lblRegistCode.setBounds(10, 300, 104, 15);
		panelSock.add(lblRegistCode);
		txtRegistCode = new JTextField();
		txtRegistCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtRegistCode.setColumns(10);
		txtRegistCode.setBounds(144, 297, 169, 21);
		panelSock.add(txtRegistCode);
		
		/* DataTag Enable */
		JLabel lblDatatag = new JLabel(Lang.DATATAGEN[Lang.lang]+":");
		lblDatatag.setBounds(10, 327, 95, 15);
		panelSock.add(lblDatatag);
		combDataTagEn = new JComboBox<String>();
		combDataTagEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					combDataTagEnChanged();
				}
			}
		});
		// Index 0 ("Enable") maps to dataTagEn true in both directions.
		combDataTagEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combDataTagEn.setBounds(134, 324, 179, 21);
		panelSock.add(combDataTagEn);
		
		/* Data Tag Code */
		txtDataTagCode = new JTextField();
		txtDataTagCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDataTagCode.setColumns(10);
		txtDataTagCode.setBounds(116, 351, 197, 21);
		panelSock.add(txtDataTagCode);
		JLabel lblDataTagCode = new JLabel(Lang.DATATAG[Lang.lang]+":");
		lblDataTagCode.setBounds(10, 354, 104, 15);
		panelSock.add(lblDataTagCode);
		
		/* 注册包设置按键 */
		btnRegistCode = new JButton("...");
		btnRegistCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* 调用数据包编辑界面 */
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtRegistCode.getText(), device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					/* 将编辑的结果拷贝到编辑框中 */
					txtRegistCode.setText(dlg.registCode);
				}
			}
		});
		btnRegistCode.setBounds(115, 294, 25, 27);
		panelSock.add(btnRegistCode);
		
		/* 心跳包设置按键 */
		JButton btnHBCode = new JButton("...");
		btnHBCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* 调用数据包编辑界面 */
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtSockHeartBeatCode.getText(), device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					/* 将编辑的结果拷贝到编辑框中 */
					txtSockHeartBeatCode.setText(dlg.registCode);
				}
			}
		});
		btnHBCode.setBounds(116, 240, 25, 27);
		panelSock.add(btnHBCode);
		
		/* Http设置按键默认隐藏，协议为HTTP时再显示 */
		btnHttp.setVisible(false);	
		
		/* 按钮 */
		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(null);
		panelButtons.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelButtons.setBounds(341, 401, 327, 104);
		contentPanel.add(panelButtons);

		/* 确认更新 */
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		// When the device's configuration is protected, Confirm, Import and the virtual path
		// button are all disabled; Export stays usable.
		if(device.status.cfgProtected) {
			btnConfirm.setEnabled(false);
		}
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* 更新前检查数据有效性 */
				boolean check = updateCheck();
				// A failed check has already shown its own alert, so nothing else happens.
				if(!check) return;
				/* 提示用户确认操作 */
				DlgAlert alert = new DlgAlert(instance.getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], new DlgAlertCB(){
					public void cb(int state) {
						if(state == 1) {
							System.out.println("Alert Confirmed");
							// Edits go into a clone so the live device object changes only after
							// the device has accepted the new configuration.
							Device newDev = Device.clone(device);
							/* 如果Http头参数有变动，则更新到Socket结构中 */
							if(sockHttpNew != null) {
								SockSetup sock = newDev.findSockSetup(sockHttpNew.name);
								// This runs before deviceUpdate, so it tests the protocol already
								// stored for that socket, not the one now selected in the combo;
								// header fields are copied only when that stored protocol is HTTP.
								if(sock!=null && sock.protocol.equalsIgnoreCase("HTTP")) {
									sock.httpType = sockHttpNew.httpType;
									sock.httpPath = sockHttpNew.httpPath;
									sock.httpVersion = sockHttpNew.httpVersion;
									sock.httpOther = sockHttpNew.httpOther;
								}
							}
							/* 在返回的结构中填入要编辑的设备信息 */
							deviceUpdate(newDev);
							/* 调用指令，将修改的设备结构发送到设备端 */
							device.doSetConfig(10000, new JcmdCB(){
								@Override
								public void cb(int state) {
									// State 0 copies the clone into the device, hides the dialog
									// and refreshes the status dialog; state 8 leaves the dialog
									// open with nothing copied; any other state hides it without
									// copying.
									if(state == 0){
										device.copy(newDev);
										instance.setVisible(false);
										/* 同时更新设备结构经过改变之后的状态 */
										DlgHelper.updateDlgStatus(device);
									}else if(state != 8) {
										System.out.println("Update Do nothing!");
										instance.setVisible(false);
									}
								}
							}, newDev);
						}else {
							System.out.println("Alert Canceled");
						}
					}
				});
				alert.setVisible(true);
				
			}
		});
		btnConfirm.setBounds(35, 10, 117, 56);
		panelButtons.add(btnConfirm);
		
		/* 导出配置文件 */
		JButton btnExport = new JButton(Lang.EXPORT[Lang.lang]);
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				// Export and import open the chooser in the work home's data folder and filter it
				// to .xml files.
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);  
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome+"/data/");
				jfc.setCurrentDirectory(dir);
				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");    
				jfc.setFileFilter(filter);
				jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				
				File file = jfc.getSelectedFile();
				if(file != null){ 
					String name = file.getAbsolutePath();
					int len = name.length();
					// Adds the extension when missing, e.g. a chosen path ending in "cfg" becomes
					// "cfg.xml", while "cfg.xml" is kept as is.
					if(!name.substring(len-4).equals(".xml")) {
						name += ".xml";
					}
					// The waiting view may stay up to 40000 ms, while the export command itself is
					// given 10000 ms; the callback hides it in every case.
					Waiting.showView(getBounds(), 40000, instance, device.status.mac);
					device.doGetConfigXml(10000, new JcmdCB(){
						@Override
						public void cb(int state) {
							Waiting.hideView();	
							DlgAlert alert;
							if(state == 0) {
								alert = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTOK[Lang.lang], null);
							}else {
								alert = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTFAIL[Lang.lang], null);
							}
							alert.setVisible(true);
						}
					}, name);
				}
			}
		});
		btnExport.setBounds(185, 73, 117, 23);
		panelButtons.add(btnExport);
		
		/* 导入配置文件 */
		JButton btnImport = new JButton(Lang.IMPORT[Lang.lang]);
		if(dev.status.cfgProtected) {
			btnImport.setEnabled(false);
		}
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);  
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome+"/data/");
				jfc.setCurrentDirectory(dir);
				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");    
				jfc.setFileFilter(filter);
				jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				
				File file = jfc.getSelectedFile();
				if(file != null){
					String name = file.getAbsolutePath(); 
					// Like Export, the result of showDialog is ignored and only a non-null
					// selected file continues.
					fileName = name;
					/* 提示用户确认操作 */
					String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], file.getName());
					DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB(){
						public void cb(int state) {
							if(state == 1) {
								// Import gets a 60000 ms timeout; only state 0 is handled, so a
								// failure closes nothing and shows no message.
								device.doSetConfigXml(60000, new JcmdCB(){
									@Override
									public void cb(int state) {
										if(state == 0){
											// Marks the configuration as replaced before both
											// dialogs are hidden.
											reseted = true;
											DlgAlert alertImportOk = new DlgAlert(getBounds(), 2, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTIMPORTFINISHED[Lang.lang], null);
											alertImportOk.setVisible(true);
											instance.setVisible(false);
											/* 关闭DlgStatus显示 */
											DlgStatus status = DlgStatus.sharedInstance();
											if(status != null && status.isVisible() == true) {
												status.setVisible(false);
											}
										}
									}
								}, name);
							}
						}
					});
					alert.setVisible(true);
				}				
			}
		});
		btnImport.setBounds(35, 73, 117, 23);
		panelButtons.add(btnImport);
		
		/* 取消更新操作 */
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog; since edits live in widgets and clones until
				// Confirm succeeds, the device keeps its values.
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(185, 10, 117, 23);
		panelButtons.add(btnCancel);
		
		/* 设置虚拟端口 */
		JButton btnVcom = new JButton(Lang.VPATH[Lang.lang]);
		if(dev.status.cfgProtected) {
			btnVcom.setEnabled(false);
		}
		btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList vpathList = new DlgVPathList(getBounds(), device.status.mac);
				vpathList.setVisible(true);
			}
		});
		btnVcom.setBounds(185, 43, 117, 23);
		panelButtons.add(btnVcom);
		// Called last because _init fills and reads widgets that must already exist.
		_init(dev);
	}
	
	/**
	 * 界面初始化
	 * @param dev			编辑前的设备结构
	 */
	private void _init(Device dev) {
		// Published before any model change so listeners and later callbacks can reach this dialog
		// through instance.
		instance = this;
		inited = true;
		device = dev;
		// Filled before the device is read; viewUpdate refreshes it once the fresh configuration
		// arrives.
		strSockName = DevHelper.getStrSockName(device);
		/* 更新Uart单选框中选项 */
		String[] list = new String[dev.uartSetup.length];
		for(int i=0; i<dev.uartSetup.length; i++) {
			list[i] = "UART " + (i+1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART the selector is disabled so the only entry cannot be changed.
		if(list.length == 1) {
			combUartNo.setEnabled(false);				/* 如果只有一路串口，则屏蔽此项，不可再选择 */
		}else {
			combUartNo.setEnabled(true);
		}
		/* 同步参数变化，更新UI选项 */
		combProtocolChanged();
		// The waiting view is shown first and the read is delayed 500 ms on a timer thread,
		// leaving the constructor free to return and the dialog to be shown.
		Waiting.showView(getBounds(), 40000, this, device.status.mac);
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				/* 发送从设备端读取最新配置信息的命令 */
				device.doGetConfig(10000, new JcmdCB(){
					@Override
					public void cb(int state) {
						// On success the widgets are filled from the updated device; on failure an
						// alert is shown and the dialog is hidden.
						if(state == 0) {
							viewUpdate();
							Waiting.hideView();
						}else {
							DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
							Waiting.hideView();
							alert.setVisible(true);
							setVisible(false);
						}
					}
				});
				// the read is this timer's only task, so its thread ends here
				timer.cancel();
			}
		}, 500);
	}
	
	/**
	 * 更新设备信息到UI界面显示
	 */
	public void viewUpdate() {
		txtWelcome.setText(device.sysSetup.welCome);
		// Enabled maps to index 0 and disabled to index 1.
		combSleepEn.setSelectedIndex(device.sysSetup.sleepEn?0:1);
		txtSleepTime.setText(device.sysSetup.sleepTime+"");
		// Only the UART selected in combUartNo is shown; other UARTs are loaded by
		// combUartNoChanged when the user switches.
		int uartNo = combUartNo.getSelectedIndex();
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		combUartProto.setSelectedIndex(device.uartSetup[uartNo].proto.equals("NONE")?0:1);
		txtUartHeartBeatTime.setText(device.uartSetup[uartNo].heartBeatTime+"");
		txtUartHeartBeatCode.setText(device.uartSetup[uartNo].heartBeatCode);
		// Remembers the current socket name before the model is replaced so the same socket stays
		// selected after a refresh; null means no list yet, and then the first socket is taken.
		String name = cnvToSockName(comboSockName.getSelectedIndex());
		strSockName = DevHelper.getStrSockName(device);
		// When the device reports no sockets, the socket combo and socket fields keep whatever
		// they held.
		if(strSockName.length > 0) {
			comboSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			if(name == null) {
				comboSockName.setSelectedIndex(0);
			}else {
				comboSockName.setSelectedIndex(cnvFromSockName(name));
			}
			// Called explicitly because setting the same selection may not fire the item listener,
			// and the socket fields must be filled either way.
			comboSockNameChanged();
		}
		combSleepEnChanged();
		txtLongitude.setText(device.sysSetup.longitude+"");
		txtLatitude.setText(device.sysSetup.latitude+"");
		// Only a value that splits into exactly two parts is shown, e.g. "8:30" gives hour "8" and
		// minute "30"; "8" alone leaves the fields at their previous text, "0" by default.
		if(!EUtil.isBlank(device.sysSetup.iotStart)) {
			String[] splits = device.sysSetup.iotStart.split(":");
			if(splits.length == 2) {
				txtIOTTimeStartHour.setText(splits[0]);
				txtIOTTimeStartMin.setText(splits[1]);
			}
		}
		if(!EUtil.isBlank(device.sysSetup.iotEnd)) {
			String[] splits = device.sysSetup.iotEnd.split(":");
			if(splits.length == 2) {
				txtIOTTimeEndHour.setText(splits[0]);
				txtIOTTimeEndMin.setText(splits[1]);
			}
		}
	}
	
	/**
	 * 当Uart单选框内容发送变化之后，重新更新对应的选项内容
	 */
	private void combUartNoChanged() {
		// Ignores selections fired while widgets are being built, before a device is loaded.
		if(inited == false) return;
		int uartNo = combUartNo.getSelectedIndex();
		// Loads every field of the UART at the new index from the device's current uartSetup,
		// replacing anything typed for the previous UART.
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		combUartProto.setSelectedIndex(device.uartSetup[uartNo].proto.equals("NONE")?0:1);
		txtUartHeartBeatTime.setText(device.uartSetup[uartNo].heartBeatTime+"");
		txtUartHeartBeatCode.setText(device.uartSetup[uartNo].heartBeatCode);
	}
	
	/**
	 * 当网络连接模式单选框内容发送变化之后，重新更新对应的选项内容
	 */
	private void combSockConnModeChanged() {
		// Index 0 is "Always", which needs no burst timeout; "Burst" enables the field.
		if(combSockConnMode.getSelectedIndex() == 0) {
			EUtil.textDisable(txtSockBurstTimeout);
		}else {
			EUtil.textEnable(txtSockBurstTimeout);
		}
	}
	
	//注册包模式改变函数
	private void combRegistModeChanged() {
		// Mode 0 ("Disable") greys out both the register code field and its edit button.
		if(combRegistMode.getSelectedIndex() == 0) {
			EUtil.textDisable(txtRegistCode);
			btnRegistCode.setEnabled(false);
		}else {
			EUtil.textEnable(txtRegistCode);
			btnRegistCode.setEnabled(true);
		}
	}
	
	//数据标签使能改变函数
	private void combDataTagEnChanged() {
		// Index 0 is "Enable", so the tag field is editable only then.
		if(combDataTagEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtDataTagCode);
		}else {
			EUtil.textDisable(txtDataTagCode);
		}
	}
	
	//睡眠使能改变函数
	private void combSleepEnChanged() {
		if(inited == false) return;

		// Index 0 means enabled, so the sleep time can be typed only while sleep is on.
		if (combSleepEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtSleepTime);
		} else {
			EUtil.textDisable(txtSleepTime);
		}
	}
	
	/**
	 * 当网络名字单选框内容发送变化之后，重新更新对应的选项内容
	 */
	private void comboSockNameChanged() {
		// Hidden before the inited check so the HTTP button starts hidden even for events during
		// construction.
		btnHttp.setVisible(false);
		if(inited == false) return;
		String name = (String) comboSockName.getSelectedItem();
		//查找当前选项对应的网络结构
		SockSetup sock = device.findSockSetup(name);
		// Fills the socket fields from the device's stored socket with the selected name.
		txtServAddress.setText(sock.servAddress);
		txtServerPort.setText(sock.servPort+"");
		txtSockBurstTimeout.setText(sock.timeOut+"");
		// Setting the protocol fires combProtocolChanged only when the selection actually changes,
		// so it is called explicitly on the next line to apply the enable rules either way.
		combProtocol.setSelectedItem(sock.protocol);
		combProtocolChanged();
		/* 同步路由选项 */
		strRout = DevHelper.getStrRout(device, sock);		//获取对应的路由选项
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		// A socket with no stored route shows the first route option; an unknown route also falls
		// back to index 0 through cnvFromRout.
		if(sock.rout == null) {
			combRout.setSelectedIndex(0);
		}else {
			combRout.setSelectedIndex(cnvFromRout(sock.rout));
		}
		//如果当前网络协议为Http，则需要显示更多的选项
		if(sock.protocol.equals("HTTP")) {
			btnHttp.setVisible(true);
		}else {
			btnHttp.setVisible(false);
		}
		
		// As with the protocol, the explicit call below applies the burst timeout rule even when
		// the mode did not change.
		combSockConnMode.setSelectedItem(sock.connectMode);
		combSockConnModeChanged();
		txtSockBurstTimeout.setText(sock.timeOut+"");
		/* 更新心跳包参数 */
		txtSockHeartBeatTime.setText(sock.heartBeatTime+"");
		// The heartbeat code is loaded only when the interval is positive; with 0 the field keeps
		// the previous socket's text.
		if(sock.heartBeatTime > 0) {
			txtSockHeartBeatCode.setText(sock.heartBeatSerial);
		}
		/* 更新注册包参数 */
		combRegistMode.setSelectedIndex(sock.registMode);
		combRegistModeChanged();
		txtRegistCode.setText(sock.registCode);
		/* 更新数据标签参数 */
		combDataTagEn.setSelectedIndex(sock.dataTagEn?0:1);
		combDataTagEnChanged();
		txtDataTagCode.setText(sock.dataTag);
	}
	
	/**
	 * 由于路由选择项是根据网络名字单选框改变的，所以需要建立路由选择项索引和选项字符串之间的相互映射
	 */
	public int cnvFromRout(String r) {
		// Linear search over the current route list; returns index 0 when the name is not found.
		int num = strRout.length;
		for(int i=0; i<num; i++) {
			if(r.equals(strRout[i])) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Maps a route index back to its name, falling back to the first entry when the index is out
	 * of range.
	 */
	public String cnvToRout(int idx) {
		int num = strRout.length;
		if(idx>=0 && idx<num) {
			return strRout[idx];
		}else {
			return strRout[0];
		}
	}
	
	/**
	 * 网络名字选择项和网络名字字符串之间的相互映射
	 */
	public int cnvFromSockName(String r) {
		// Linear search over the socket names; an unknown name yields 0, so the first socket is
		// selected.
		int num = strSockName.length;
		for(int i=0; i<num; i++) {
			if(r.equals(strSockName[i])) {
				return i;
			}
		}
		return 0;
	}
	
	public String cnvToSockName(int idx) {
		int num = strSockName.length;
		// Returns null with an empty list, which viewUpdate reads as nothing selected yet; an
		// out-of-range index gives the first name.
		if(num == 0) return null;
		if(idx>=0 && idx<num) {
			return strSockName[idx];
		}else {
			return strSockName[0];
		}
	}
	
	/**
	 * 网络协议单选框改变函数
	 */
	private void combProtocolChanged() {
		if(inited == false) return;
		// The index follows the order of the protocol list: 3 is OFF, 2 is HTTP, 1 is UDP-CLIENT
		// and 0 is TCP-CLIENT.
		int index = combProtocol.getSelectedIndex();
		// OFF disables every socket field and hides the HTTP button.
		if(index == 3) {
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			combSockConnMode.setEnabled(false);
			EUtil.textDisable(txtSockBurstTimeout);
			combRout.setEnabled(false);
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			combRegistMode.setEnabled(false);
			EUtil.textDisable(txtRegistCode);
			combDataTagEn.setEnabled(false);
			EUtil.textDisable(txtDataTagCode);
			btnHttp.setVisible(false);
		}else if(index == 2) {
			// HTTP keeps the address, port and route but disables the connect mode, heartbeat,
			// register and data tag fields, and shows the header button.
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			combSockConnMode.setEnabled(false);			/* Http协议不可选择连接模式 */
			EUtil.textDisable(txtSockBurstTimeout);
			combRout.setEnabled(true);
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			combRegistMode.setEnabled(false);
			EUtil.textDisable(txtRegistCode);
			combDataTagEn.setEnabled(false);
			EUtil.textDisable(txtDataTagCode);
			btnHttp.setVisible(true);
		}else {
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			// Only a TCP client may change connect mode and burst timeout; UDP keeps both
			// disabled.
			if(index==0) {
				/* Tcp连接可选择连接模式和Burst超时 */
				combSockConnMode.setEnabled(true);
				EUtil.textEnable(txtSockBurstTimeout);
			}else {
				/* UDP连接不可选择连接模式 */
				combSockConnMode.setEnabled(false);
			    EUtil.textDisable(txtSockBurstTimeout);
			}
			combRout.setEnabled(true);
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			combRegistMode.setEnabled(true);
			EUtil.textEnable(txtRegistCode);
			combDataTagEn.setEnabled(true);
			EUtil.textEnable(txtDataTagCode);
			btnHttp.setVisible(false);
		}
	}

	/**
	 * 当用户确认更新按钮之后，依次更新设备结构中的参数
	 * @param newDev		待更新的新设备结构
	 */
	private void deviceUpdate(Device newDev) {
		/* 更新系统设置参数 */
		newDev.sysSetup.welCome = txtWelcome.getText();
		// Index 0 is enabled, matching viewUpdate.
		boolean sleepEn = (combSleepEn.getSelectedIndex() == 0);
		newDev.sysSetup.sleepEn = sleepEn;
		// With sleep disabled the clone keeps its previous sleep time instead of the field's text.
		if(sleepEn) {
			newDev.sysSetup.sleepTime = EUtil.strToi(txtSleepTime.getText());
		}
		/* 更新当前串口参数 */
		int baud = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
		int databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
		int stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex());
		String parity = DevHelper.cnvToParity(combParity.getSelectedIndex());
		/* 判断是否有变化 */
		int uartNo = combUartNo.getSelectedIndex();
		// Writes the four line settings and rebuilds the status string only when at least one
		// differs, e.g. baud 9600 and 8 data bits, 1 stop bit with the parity text joined as
		// "9600,8,1,<parity>".
		if(baud != newDev.uartSetup[uartNo].baudrate || databits != newDev.uartSetup[uartNo].databits ||
				stopbits != newDev.uartSetup[uartNo].stopbits || !parity.equals(newDev.uartSetup[uartNo].parity)) {
			newDev.uartSetup[uartNo].baudrate = baud;
			newDev.uartSetup[uartNo].databits = databits;
			newDev.uartSetup[uartNo].stopbits = stopbits;
			newDev.uartSetup[uartNo].parity = parity;
			newDev.status.uartStatus[uartNo].uartCfg = baud + "," + databits + "," + stopbits + "," + parity;
		}
		// Protocol, heartbeat and flow control are written on every confirm, whether or not they
		// changed.
		newDev.uartSetup[uartNo].proto = combUartProto.getSelectedIndex()==0?"NONE":"Modbus";
		newDev.uartSetup[uartNo].heartBeatTime = EUtil.strToi(txtUartHeartBeatTime.getText());
		// Type 2 is stored when the heartbeat text passes DlgAlert.textIsHexString, otherwise type
		// 1.
		newDev.uartSetup[uartNo].heartBeatType = DlgAlert.textIsHexString(txtUartHeartBeatCode)?2:1;
		newDev.uartSetup[uartNo].heartBeatCode = txtUartHeartBeatCode.getText();
		newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex());
		
		newDev.sysSetup.longitude = EUtil.strTof(txtLongitude.getText());
		newDev.sysSetup.latitude = EUtil.strTof(txtLatitude.getText());
		// Joined without padding, e.g. hour "8" and minute "5" become "8:5".
		newDev.sysSetup.iotStart = txtIOTTimeStartHour.getText()+":"+txtIOTTimeStartMin.getText();
		newDev.sysSetup.iotEnd = txtIOTTimeEndHour.getText()+":"+txtIOTTimeEndMin.getText();
		/* 当网络名字单选框有内容时，根据选项内容找到对应的Sock结构 */
		int idx = comboSockName.getSelectedIndex();
		boolean sockProtoUpdate = false;
		// An empty socket combo gives -1, and then no socket is written.
		if(idx >= 0) {
			/* 获取当前选择的网络名字字符串 */
			String name = strSockName[comboSockName.getSelectedIndex()];
			//从sock组中循环找到对应的结构
			SockSetup sock = newDev.findSockSetup(name);
			if(sock != null) {
				String protoUpdate = (String) combProtocol.getSelectedItem();
				// A changed protocol is mirrored into the socket's status entry and marks the
				// socket for a local port reset.
				if(sock.protocol.equals(protoUpdate) == false) {
					sockProtoUpdate = true;
					sock.protocol = protoUpdate;
				}
				SockStatus sockStatus = newDev.findSockStatus(name);
				if(sockStatus != null) {
					sockStatus.protocol = sock.protocol;
				}
				/* 修改结构中的变量值 */
				sock.servAddress = txtServAddress.getText();
				sock.servPort = EUtil.strToInt(txtServerPort.getText());
				// The local port goes back to 0 only when the protocol changed.
				if(sockProtoUpdate) {
					sock.localPort = 0;
				}
				// The burst timeout is parsed with EUtil.strToInt for every mode and parsed again
				// with EUtil.strToi when the mode is "Burst".
				sock.timeOut = EUtil.strToInt(txtSockBurstTimeout.getText());
				// The route name is taken by indexing strRout with the route combo's selection.
				sock.rout = strRout[combRout.getSelectedIndex()];
				sock.connectMode = (String) combSockConnMode.getSelectedItem();
				if(sock.connectMode.equals("Burst")) {
					sock.timeOut = EUtil.strToi(txtSockBurstTimeout.getText());
				}
				sock.heartBeatTime = EUtil.strToi(txtSockHeartBeatTime.getText());
				// The heartbeat code, register code and data tag are each stored only when their
				// feature is on; otherwise the clone keeps its earlier text.
				if(sock.heartBeatTime > 0) {
					sock.heartBeatSerial = txtSockHeartBeatCode.getText();
				}
				sock.registMode = combRegistMode.getSelectedIndex();
				if(sock.registMode != 0) {
					sock.registCode = txtRegistCode.getText();
				}
				sock.dataTagEn = combDataTagEn.getSelectedIndex()==0;
				if(sock.dataTagEn) {
					sock.dataTag = txtDataTagCode.getText();
				}
			}
		}
	}
	
	//参数更新前的检查函数
	private boolean updateCheck() {
		// Runs the checks in a fixed order and stops at the first failure, showing its message;
		// the checks run whether or not a field is currently enabled.
		boolean check = DlgAlert.textCheckString(txtWelcome, 0, 29);
		if(check == false) {
			String word = String.format("Length of Welcome shall:>=0 <=%d", 29);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtSleepTime, 0, 65535);
		if(check == false) {
			String word = String.format("Sleep Time shall:>=0 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// The server address must hold at least one character even when the protocol is OFF and
		// the field is disabled.
		check = DlgAlert.textCheckString(txtServAddress, 1, 99);
		if(check == false) {
			String word = String.format("Length of Server Address shall:>0 <=%d", 99);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtServerPort, 0, 65535);
		if(check == false) {
			String word = String.format("Server Port shall:>=0 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// The burst timeout is checked even in Always mode, when the field cannot be edited.
		check = DlgAlert.textCheckNumber(txtSockBurstTimeout, 0, 100);
		if(check == false) {
			String word = String.format("Timeout shall:>0 <%d", 100);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		/* 心跳包检查 */
		check = DlgAlert.textCheckNumber(txtSockHeartBeatTime, 0, 65535);
		if(check == false) {
			String word = String.format("HeartBeat Time shall:>0 <%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// The UART and socket heartbeat codes, the register code and the data tag are all checked
		// with DlgAlert.textCheckHexString, with limits of 40, 40, 128 and 40.
		check = DlgAlert.textCheckHexString(txtUartHeartBeatCode, 0, 40);
		if(check == false) {
			String word = String.format("HeartBeat Code shall:>0 <%d", 40);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckHexString(txtSockHeartBeatCode, 0, 40);
		if(check == false) {
			String word = String.format("HeartBeat Code shall:>0 <%d", 40);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		/* 注册包检查 */
		check = DlgAlert.textCheckHexString(txtRegistCode, 0, 128);
		if(check == false) {
			String word = String.format("Regist Code shall:>0 <%d", 128);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		/* Data Tag Check */
		check = DlgAlert.textCheckHexString(txtDataTagCode, 0, 40);
		if(check == false) {
			String word = String.format("DataTag Code shall:>0 <%d", 40);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		/* Welcome检查 */
		check = DlgAlert.textCheckHexString(txtWelcome, 0, 10);
		if(check == false) {
			String word = String.format("Welcom shall:>0 <%d", 10);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		/* IOT 时间检测 */
		check = DlgAlert.textCheckNumber(txtIOTTimeStartHour, 0, 24);
		if(check == false) {
			String word = String.format("Wrong IOT Time!!");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeEndHour, 0, 24);
		if(check == false) {
			String word = String.format("Wrong IOT Time!!");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeStartMin, 0, 60);
		if(check == false) {
			String word = String.format("Wrong IOT Time!!");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeEndMin, 0, 60);
		if(check == false) {
			String word = String.format("Wrong IOT Time!!");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		
		// Reached only when every field passed, which lets the confirm handler go on to the
		// confirmation alert.
		return true;
	}
}

/*
 * Swing window that configures a GPRS module attached to a PC serial port, through one
 * DeviceSerial whose device.device model holds the module's status, UART, socket and system
 * settings. The PC panel opens the shared SerialItf port and updateButtons turns the device
 * buttons on or off. Read enters command mode with cmdGetinCmd, then calls sycCmdReadAll and
 * updateDevice, which copies the model into the widgets. Edits stay in the widgets until Confirm;
 * doConfirm compares each widget with the model, writes back what differs and sends one setting
 * command per changed group. The combo handlers named ...Changed enable or disable the dependent
 * fields, and an AT helper dialog follows the frame when it is stuck to it.
 */
package iotservice.ui.serial;

import common.Callback;

import gnu.io.CommPortIdentifier;

import iotservice.IOTService;
import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.serial.DeviceSerial;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.itf.serial.SerialItf;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;
import iotservice.ui.DlgHttpHead;
import iotservice.ui.FrameMain;
import iotservice.ui.Waiting;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import util.EUtil;
import util.Lang;

/**
 * Closing does not dispose the frame: windowClosing drops an open port, hides this frame and the
 * AT helper, and shows FrameMain again.
 */
public class FrameSerialGprs extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One DeviceSerial per frame, also handed to the AT helper and the Upgrade dialog.
	 * updateDevice reads its device.device model, and doConfirm writes that model and sends
	 * commands through it.
	 */
	private DeviceSerial device = new DeviceSerial();
	private JPanel contentPane;
	private JTextField txtIMEI;
	private JTextField txtICCID;
	private JTextField txtGSMLink;
	private JTextField txtGSLQ;
	private JTextField txtWelcome;
	private JTextField txtSleepTime;
	private JTextField txtUartHeartBeatTime;
	private JTextField txtUartHeartBeatCode;
	private JTextField txtSockServAddr;
	private JTextField txtSockServPort;
	private JTextField txtSockBurstTime;
	private JTextField txtSockHeartBeatTime;
	private JTextField txtSockHeartBeatCode;
	private JTextField txtSockRegistCode;
	private JTextField txtSockDataTagCode;
	private JTextField txtModuleSN;
	private JTextField txtIOTStartHour;
	private JTextField txtIOTStartMinu;
	private JTextField txtIOTEndHour;
	private JTextField txtIOTEndMinu;
	private JButton btnPCComOpen;
	private JButton btnRead;
	private JButton btnClear;
	private JButton btnATHelper;
	private JButton btnRestart;
	private JButton btnUpgrade;
	private JButton btnReload;
	private JButton btnSetConfig;
	private JButton btnSaveFsetting;
	private JButton btnClearFsetting;
	private JButton btnRefreshCom;
	private JButton btnHttp;
	private JButton btnGsmRefresh;
	private JComboBox<String> combDevUartNo;
	private JComboBox<String> combDevBaudrate;
	private JComboBox<String> combDevDataBits;
	private JComboBox<String> combDevStopbits;
	private JComboBox<String> combDevParity;
	private JComboBox<String> combDevFlowCtrl;
	private JComboBox<String> combDevUartProto;
	private JComboBox<String> combSockName;
	private JComboBox<String> combSockProto;
	private JComboBox<String> combSockConnectMode;
	private JComboBox<String> combSockRout;
	private JComboBox<String> combSockRegistMode;
	private JComboBox<String> combSockDataTagEn;
	private JComboBox<String> combSleepEn;
	private JComboBox<String> combIotEn;
	private JButton btnRegistCode;
	private JLabel lblVersion;
	/**
	 * Public field that the close handler and the helper button act on. The constructor also
	 * stores the same dialog in ELog.atHelper.
	 */
	public DlgATHelper atHelper;
	/**
	 * Frame bounds from before the latest move. componentMoved uses it to ask whether the helper
	 * was stuck to the frame at its previous position.
	 */
	private Rectangle oldBounds;
	/**
	 * Stays null until the HTTP "..." button runs with socket A present. After that it holds the
	 * copy edited in DlgHttpHead, which doConfirm compares against socket A.
	 */
	private SockSetup sockHttpNew;

	/**
	 * Create the frame.
	 */
	public FrameSerialGprs(Rectangle bounds) {
		// bounds is the caller's window rectangle. The fixed-size frame is later centred on that
		// rectangle's centre.
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setTitle(Lang.SERAILGPRSTOOL[Lang.lang]);
		// The window close is handled entirely in windowClosing below. That handler disconnects
		// the port, hides this frame and shows FrameMain.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The fixed size is set first so that getBounds below returns the 964x671 rectangle that
		// uiBoundFit repositions around the caller's centre point.
		setBounds(100, 100, 964, 671);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		// Recorded before any listener exists, so the first componentMoved compares against the
		// starting position.
		this.oldBounds = getBounds();
		// The helper is built with the same bounds and the same device object, so its commands go
		// through the connection this frame opens.
		this.atHelper = new DlgATHelper(getBounds(), device);
		// A static field of ELog, so a frame constructed later replaces this helper there.
		ELog.atHelper = this.atHelper;
		this.addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				if (atHelper != null) {
					if ( atHelper.isStick(oldBounds)) {
						atHelper.doMove(getBounds());
					}
				}
				oldBounds = getBounds();
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		this.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
				
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
				
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
				
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
				
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// The open button's label is the only connection flag. CLOSECOM means the port is
				// currently open.
				if (btnPCComOpen.getText().equals(Lang.CLOSECOM[Lang.lang])) {
					SerialItf serialItf = SerialItf.sharedInstance();
					serialItf.disconnect();
					// Resets the button label and the disabled states, so the frame shows
					// disconnected the next time it is made visible.
					updateButtons(false);
				}
				setVisible(false);
				FrameMain fm = FrameMain.sharedInstance();
				fm.setVisible(true);
				if (atHelper.isVisible()) {
					atHelper.setVisible(false);
				}
				// Tells IOTService that no tool window is showing any more.
				IOTService.toolShowing = false;
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
				
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
				
			}
		});
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Null layout: every component below is placed by setBounds with fixed pixel coordinates
		// in its panel.
		contentPane.setLayout(null);
		
		//=======================================PC==========================================
		JPanel pnlPC = new JPanel();
		pnlPC.setLayout(null);
		pnlPC.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.PCPARA[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlPC.setBounds(14, 13, 255, 371);
		contentPane.add(pnlPC);
		
		//COM No.
		JLabel lblPCCom = new JLabel(Lang.COM[Lang.lang]+":");
		lblPCCom.setBounds(14, 40, 72, 18);
		pnlPC.add(lblPCCom);
		// A local variable read by the open and refresh listeners below. It is filled from
		// getPcUartList once the buttons exist.
		JComboBox<String> combPCCom = new JComboBox<String>();
		combPCCom.setBounds(93, 37, 72, 24);
		pnlPC.add(combPCCom);
		
		//Baudrate
		JLabel lblPCBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		lblPCBaudrate.setBounds(14, 82, 72, 18);
		pnlPC.add(lblPCBaudrate);
		JComboBox<String> combPCBaudrate = new JComboBox<String>();
		combPCBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {
				"1200",
				"2400",
				"4800",
				"9600",
				"19200",
				"38400",
				"57600",
				"115200",
				"230400",
				"460800"
		}));
		// Index 7 is "115200". The device-side baud combo starts on the same entry.
		combPCBaudrate.setSelectedIndex(7);
		combPCBaudrate.setBounds(93, 79, 148, 24);
		pnlPC.add(combPCBaudrate);
		
		//Databits
		JLabel lblPCDatabits = new JLabel(Lang.DATABITS[Lang.lang]+":");
		lblPCDatabits.setBounds(14, 116, 72, 18);
		pnlPC.add(lblPCDatabits);
		JComboBox<String> combPCDatabits = new JComboBox<String>();
		combPCDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {
				"6",
				"7",
				"8"
		}));
		// Index 2 selects "8" data bits. Parity starts on NONE and stop bits on "1".
		combPCDatabits.setSelectedIndex(2);
		combPCDatabits.setBounds(93, 113, 148, 24);
		pnlPC.add(combPCDatabits);
		
		//Parity
		JLabel lblPCParity = new JLabel(Lang.PARITY[Lang.lang]+":");
		lblPCParity.setBounds(14, 152, 72, 18);
		pnlPC.add(lblPCParity);
		JComboBox<String> combPCParity = new JComboBox<String>();
		combPCParity.setModel(new DefaultComboBoxModel<String>(new String[] {
				"NONE",
				"EVEN",
				"ODD"
		}));
		combPCParity.setSelectedIndex(0);
		combPCParity.setBounds(93, 149, 148, 24);
		pnlPC.add(combPCParity);
		
		//Stopbits
		JLabel lblPCStopbits = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		lblPCStopbits.setBounds(14, 186, 72, 18);
		pnlPC.add(lblPCStopbits);
		JComboBox<String> combPCStopbits = new JComboBox<String>();
		combPCStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {
				"1",
				"2"
		}));
		combPCStopbits.setSelectedIndex(0);
		combPCStopbits.setBounds(93, 183, 148, 24);
		pnlPC.add(combPCStopbits);
		
		btnPCComOpen = new JButton(Lang.OPENCOM[Lang.lang]);
		btnPCComOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selected port settings are passed to the shared SerialItf before the label
				// is checked, so they are pushed on both the open and the close path.
				SerialItf serialItf = SerialItf.sharedInstance();
				String  pcCom = (String)combPCCom.getSelectedItem();
				int pcBaudrate = EUtil.strToi((String)combPCBaudrate.getSelectedItem());
				int pcDatabits = EUtil.strToi((String)combPCDatabits.getSelectedItem());
				int pcStopbits = EUtil.strToi((String)combPCStopbits.getSelectedItem());
				String pcParity = (String)combPCParity.getSelectedItem();
				serialItf.set(pcCom, pcBaudrate, pcDatabits, pcStopbits, pcParity);
				// The button toggles. OPENCOM as its label means connect, any other label means
				// disconnect.
				if (btnPCComOpen.getText().equals(Lang.OPENCOM[Lang.lang])) {
					if (serialItf.connect()) {
						// The PC-side settings are copied into the device only after connect
						// succeeds. A failed open leaves its previous values untouched.
						device.pcBaudrate = pcBaudrate;
						device.pcDatabits = pcDatabits;
						device.pcStopbits = pcStopbits;
						device.pcParity = pcParity;
						device.pcCOM = pcCom;
						ELog.Log(ELog.SCREENLOG, "UART Connected!");
						updateButtons(true);
					}
					else {
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.OPENCOMFAILED[Lang.lang], null);
						dlg.setVisible(true);
						ELog.Log(ELog.SCREENLOG, "UART Connect Failed!");
					}
				}
				else {
					serialItf.disconnect();
					ELog.Log(ELog.SCREENLOG, "UART disConnected!");
					updateButtons(false);
				}
			}
		});
		btnPCComOpen.setBounds(30, 220, 195, 27);
		pnlPC.add(btnPCComOpen);
		
		btnRead = new JButton(Lang.READDEVPARA[Lang.lang]);
		btnRead.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The waiting view is shown before the asynchronous command-mode entry. Each
				// branch of the callback hides it again before going on.
				Waiting.showView(FrameSerialGprs.this.getBounds(), 30000, null, null);
				device.cmdGetinCmd(new Callback() {
					@Override
					public void cb(boolean state) {
						if (state) {
							System.out.println("GetinCmd OK!");
							// The full read runs inside the callback, after command mode is
							// confirmed. If it fails the widgets keep whatever they showed before.
							boolean sta = device.sycCmdReadAll();
							Waiting.hideView();
							if (sta) {
								System.out.println("ReadUart End!");
								updateDevice();
							}
							else {
								System.out.println("ReadUart Failed!");
							}
						}
						else {
							ELog.Log(ELog.SCREENLOG, "GetinCmd Failed!");
							Waiting.hideView();
							// A port that does not answer the command-mode entry is refused here.
							DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTCONNFAILED[Lang.lang], null);
							dlg.setVisible(true);
						}
					}
				});
			}
		});
		// Every device action button starts disabled. updateButtons(true) turns them on after a
		// successful open.
		btnRead.setEnabled(false);
		btnRead.setBounds(30, 260, 98, 27);
		pnlPC.add(btnRead);
		
		//init pc com list
		String[] comList = getPcUartList();
		// With no serial ports the combo keeps its empty model and the open button has no port
		// name to pass.
		if (comList.length > 0) {
			combPCCom.setModel(new DefaultComboBoxModel<String>(comList));
			combPCCom.setSelectedIndex(0);
		}
		
		btnRefreshCom = new JButton(Lang.FRESH[Lang.lang]);
		btnRefreshCom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String[] comList = getPcUartList();
				// The model is replaced even when the new list is empty, so ports that have gone
				// away disappear from the combo.
				combPCCom.setModel(new DefaultComboBoxModel<String>(comList));
				if (comList.length > 0)
					combPCCom.setSelectedIndex(0);
			}
		});
		btnRefreshCom.setBounds(169, 36, 72, 27);
		pnlPC.add(btnRefreshCom);
		
		btnClear = new JButton(Lang.CLEARDATA[Lang.lang]);
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears only the widgets. The device model and the device itself are left
				// unchanged.
				doClearView();
			}
		});
		btnClear.setEnabled(false);
		btnClear.setBounds(132, 260, 93, 27);
		pnlPC.add(btnClear);
		
		btnATHelper = new JButton(Lang.SHOWATHELPER[Lang.lang]);
		btnATHelper.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button label tracks the helper's visibility. Before it is shown, doMove
				// places the helper against the frame's current bounds.
				if (atHelper.isVisible()) {
					atHelper.setVisible(false);
					btnATHelper.setText(Lang.SHOWATHELPER[Lang.lang]);
				}
				else {
					atHelper.doMove(getBounds());
					atHelper.setVisible(true);
					btnATHelper.setText(Lang.HIDEATHELPER[Lang.lang]);
				}
			}
		});
		btnATHelper.setEnabled(false);
		btnATHelper.setBounds(30, 300, 195, 27);
		pnlPC.add(btnATHelper);
		
		// Empty until updateDevice writes the product ID and software version after a successful
		// read.
		lblVersion = new JLabel("");
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVersion.setBounds(14, 340, 227, 18);
		pnlPC.add(lblVersion);
		
		//=====================================Restart=======================================
		JPanel pnlRestart = new JPanel();
		pnlRestart.setLayout(null);
		pnlRestart.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		pnlRestart.setBounds(14, 396, 255, 126);
		contentPane.add(pnlRestart);

		btnRestart = new JButton(Lang.RESTART[Lang.lang]);
		btnRestart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKRESTART[Lang.lang], null);
				dlg.setVisible(true);
				// isCanceled is read as soon as setVisible returns, so the restart is sent only
				// after the user confirms. The same pattern is used by the other confirm dialogs
				// below.
				if (!dlg.isCanceled) {
					// A null callback means the outcome of the restart command is not reported
					// back to this frame.
					device.cmd_Z(null);
				}
			}
		});
		btnRestart.setEnabled(false);
		btnRestart.setBounds(34, 13, 98, 27);
		pnlRestart.add(btnRestart);
		
		btnReload = new JButton(Lang.RELOAD[Lang.lang]);
		btnReload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKRELOAD[Lang.lang], null);
				dlg.setVisible(true);
				if (!dlg.isCanceled) {
					// The reload command is also sent with no callback, after the same confirm
					// dialog.
					device.cmd_RELD(null);
				}
			}
		});
		btnReload.setEnabled(false);
		btnReload.setBounds(34, 49, 195, 27);
		pnlRestart.add(btnReload);
		
		btnSetConfig = new JButton(Lang.CONFIRMSET[Lang.lang]);
		btnSetConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKCONFIRM[Lang.lang], null);
				dlg.setVisible(true);
				if (!dlg.isCanceled) {
					// Sends only the settings whose widget values differ from the last values read
					// into the model.
					doConfirm();
				}
			}
		});
		btnSetConfig.setEnabled(false);
		btnSetConfig.setBounds(34, 85, 195, 27);
		pnlRestart.add(btnSetConfig);
		
		btnUpgrade = new JButton(Lang.UPGRADE[Lang.lang]);
		btnUpgrade.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The upgrade dialog gets this frame's device, so it works over the same open
				// port.
				Upgrade dlg = new Upgrade(FrameSerialGprs.this.getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnUpgrade.setEnabled(false);
		btnUpgrade.setBounds(136, 13, 93, 27);
		pnlRestart.add(btnUpgrade);
		
		//===================================SIM------===================================
		JPanel pnlSim = new JPanel();
		pnlSim.setLayout(null);
		pnlSim.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SIMPARA[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlSim.setBounds(276, 13, 334, 259);
		contentPane.add(pnlSim);
		
		JLabel lblImei = new JLabel("IMEI:");
		lblImei.setBounds(14, 37, 72, 18);
		pnlSim.add(lblImei);
		
		JLabel lblIccid = new JLabel("ICCID:");
		lblIccid.setBounds(14, 71, 72, 18);
		pnlSim.add(lblIccid);
		
		JLabel lblState = new JLabel(Lang.STATE[Lang.lang]+":");
		lblState.setBounds(14, 105, 72, 18);
		pnlSim.add(lblState);
		
		JLabel lblRssi = new JLabel(Lang.RSSI[Lang.lang]+":");
		lblRssi.setBounds(14, 139, 72, 18);
		pnlSim.add(lblRssi);
		
		txtIMEI = new JTextField();
		txtIMEI.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIMEI.setEditable(false);
		txtIMEI.setColumns(10);
		txtIMEI.setBounds(99, 34, 221, 24);
		pnlSim.add(txtIMEI);
		
		txtICCID = new JTextField();
		txtICCID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtICCID.setEditable(false);
		txtICCID.setColumns(10);
		txtICCID.setBounds(99, 68, 221, 24);
		pnlSim.add(txtICCID);
		
		txtGSMLink = new JTextField();
		txtGSMLink.setHorizontalAlignment(SwingConstants.RIGHT);
		txtGSMLink.setEditable(false);
		txtGSMLink.setColumns(10);
		txtGSMLink.setBounds(99, 102, 221, 24);
		pnlSim.add(txtGSMLink);
		
		txtGSLQ = new JTextField();
		txtGSLQ.setHorizontalAlignment(SwingConstants.RIGHT);
		txtGSLQ.setEditable(false);
		txtGSLQ.setColumns(10);
		txtGSLQ.setBounds(99, 136, 221, 24);
		pnlSim.add(txtGSLQ);
		
		btnGsmRefresh = new JButton(Lang.REFRESH[Lang.lang]);
		btnGsmRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The GSM status is read first, and the four fields below are then filled from
				// device.device.status.
				device.sysCmdReadGsm();
				txtIMEI.setText(device.device.status.imei);
				txtICCID.setText(device.device.status.iccid);
				txtGSMLink.setText(device.device.status.gsmConnect? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
				// gslq is turned into text with StringBuilder, which also works when the field is
				// a number.
				txtGSLQ.setText(new StringBuilder().append(device.device.status.gslq).toString());
			}
		});
		btnGsmRefresh.setEnabled(false);
		btnGsmRefresh.setBounds(34, 207, 270, 27);
		pnlSim.add(btnGsmRefresh);
		
		//===================================System====================================
		JPanel pnlSystem = new JPanel();
		pnlSystem.setLayout(null);
		pnlSystem.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlSystem.setBounds(624, 427, 320, 197);
		contentPane.add(pnlSystem);
		
		JLabel lblWelcome = new JLabel(Lang.WELCOME[Lang.lang]+":");
		lblWelcome.setBounds(14, 55, 76, 15);
		pnlSystem.add(lblWelcome);
		
		txtWelcome = new JTextField();
		txtWelcome.setHorizontalAlignment(SwingConstants.RIGHT);
		txtWelcome.setColumns(10);
		txtWelcome.setBounds(109, 52, 197, 21);
		pnlSystem.add(txtWelcome);
		
		JLabel lblSleepEn = new JLabel(Lang.SLEEPEN[Lang.lang]+":");
		lblSleepEn.setBounds(14, 84, 76, 15);
		pnlSystem.add(lblSleepEn);
		
		combSleepEn = new JComboBox<String>();
		// Starts disabled. updateDevice still sets its index from the model, and
		// combSleepEnChanged follows that index.
		combSleepEn.setEnabled(false);
		combSleepEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combSleepEn.setSelectedIndex(0);
		combSleepEn.setBounds(174, 81, 132, 21);
		pnlSystem.add(combSleepEn);
		combSleepEn.addItemListener(new ItemListener() {	
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Changing a combo's selection fires DESELECTED for the old item and SELECTED for
				// the new one. Filtering on SELECTED runs the handler once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSleepEnChanged();
 				}
			}
		});
		
		JLabel lblSleepTime = new JLabel(Lang.SLEEPTIME[Lang.lang]+":");
		lblSleepTime.setBounds(14, 112, 88, 15);
		pnlSystem.add(lblSleepTime);
		
		txtSleepTime = new JTextField();
		// Starts disabled. combSleepEnChanged enables it when index 0 ("Enable") is selected.
		txtSleepTime.setEnabled(false);
		txtSleepTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSleepTime.setColumns(10);
		txtSleepTime.setBounds(109, 109, 197, 21);
		pnlSystem.add(txtSleepTime);
		
		JLabel lblModulesn = new JLabel(Lang.MODULESN[Lang.lang]+":");
		lblModulesn.setBounds(14, 26, 76, 15);
		pnlSystem.add(lblModulesn);
		
		txtModuleSN = new JTextField();
		// Read-only. updateDevice fills it from status.mac.
		txtModuleSN.setEditable(false);
		txtModuleSN.setHorizontalAlignment(SwingConstants.RIGHT);
		txtModuleSN.setColumns(10);
		txtModuleSN.setBounds(109, 23, 197, 21);
		pnlSystem.add(txtModuleSN);
		
		JLabel lblIoten = new JLabel(Lang.IOTEN[Lang.lang]+":");
		lblIoten.setBounds(14, 140, 76, 15);
		pnlSystem.add(lblIoten);
		
		combIotEn = new JComboBox<String>();
		combIotEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combIotEn.setSelectedIndex(0);
		combIotEn.setBounds(174, 137, 132, 21);
		pnlSystem.add(combIotEn);
		combIotEn.addItemListener(new ItemListener() {	
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combIotEnChanged();
 				}
			}
		});
		
		JLabel lblIotTime = new JLabel(Lang.IOTTIME[Lang.lang]+":");
		lblIotTime.setBounds(14, 168, 76, 15);
		pnlSystem.add(lblIotTime);
		
		txtIOTStartHour = new JTextField();
		// The IoT time window is edited as four separate fields that all start at "0". doConfirm
		// joins them as hour ":" minute, so "8" and "30" become "8:30".
		txtIOTStartHour.setText("0");
		txtIOTStartHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTStartHour.setColumns(10);
		txtIOTStartHour.setBounds(142, 165, 25, 21);
		pnlSystem.add(txtIOTStartHour);
		
		txtIOTStartMinu = new JTextField();
		txtIOTStartMinu.setText("0");
		txtIOTStartMinu.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTStartMinu.setColumns(10);
		txtIOTStartMinu.setBounds(181, 165, 25, 21);
		pnlSystem.add(txtIOTStartMinu);
		
		txtIOTEndHour = new JTextField();
		txtIOTEndHour.setText("0");
		txtIOTEndHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTEndHour.setColumns(10);
		txtIOTEndHour.setBounds(242, 165, 25, 21);
		pnlSystem.add(txtIOTEndHour);
		
		txtIOTEndMinu = new JTextField();
		txtIOTEndMinu.setText("0");
		txtIOTEndMinu.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTEndMinu.setColumns(10);
		txtIOTEndMinu.setBounds(281, 165, 25, 21);
		pnlSystem.add(txtIOTEndMinu);
		
		JLabel lblColon1 = new JLabel(":");
		lblColon1.setBounds(170, 166, 8, 18);
		pnlSystem.add(lblColon1);
		
		JLabel lblColon2 = new JLabel(":");
		lblColon2.setBounds(269, 166, 8, 18);
		pnlSystem.add(lblColon2);
		
		JLabel lblTilde = new JLabel("~");
		lblTilde.setHorizontalAlignment(SwingConstants.CENTER);
		lblTilde.setBounds(212, 166, 25, 18);
		pnlSystem.add(lblTilde);
		
		//=============================UARTS-=================================================
		JPanel pnlUart = new JPanel();
		pnlUart.setLayout(null);
		pnlUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlUart.setBounds(283, 292, 327, 332);
		contentPane.add(pnlUart);
		
		JLabel lblDevBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		lblDevBaudrate.setBounds(14, 67, 76, 15);
		pnlUart.add(lblDevBaudrate);
		
		combDevBaudrate = new JComboBox<String>();
		combDevBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800"}));
		combDevBaudrate.setSelectedIndex(7);
		combDevBaudrate.setBounds(166, 64, 147, 21);
		pnlUart.add(combDevBaudrate);
		
		JLabel lblDevDatabits = new JLabel(Lang.DATABITS[Lang.lang]+":");
		lblDevDatabits.setBounds(14, 100, 76, 15);
		pnlUart.add(lblDevDatabits);
		
		combDevDataBits = new JComboBox<String>();
		combDevDataBits.setModel(new DefaultComboBoxModel<String>(new String[] {"6", "7", "8"}));
		combDevDataBits.setSelectedIndex(2);
		combDevDataBits.setBounds(166, 97, 147, 21);
		pnlUart.add(combDevDataBits);
		
		JLabel lblDevStopbits = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		lblDevStopbits.setBounds(14, 133, 76, 15);
		pnlUart.add(lblDevStopbits);
		
		combDevStopbits = new JComboBox<String>();
		combDevStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combDevStopbits.setSelectedIndex(0);
		combDevStopbits.setBounds(166, 130, 147, 21);
		pnlUart.add(combDevStopbits);
		
		JLabel lblDevParity = new JLabel(Lang.PARITY[Lang.lang]+":");
		lblDevParity.setBounds(14, 166, 76, 15);
		pnlUart.add(lblDevParity);
		
		combDevParity = new JComboBox<String>();
		combDevParity.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "EVEN", "ODD"}));
		combDevParity.setSelectedIndex(0);
		combDevParity.setBounds(166, 163, 147, 21);
		pnlUart.add(combDevParity);
		
		JLabel lblDevFlowCtrl = new JLabel(Lang.FLOWCTRL[Lang.lang]+":");
		lblDevFlowCtrl.setBounds(14, 199, 94, 15);
		pnlUart.add(lblDevFlowCtrl);
		
		combDevFlowCtrl = new JComboBox<String>();
		combDevFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "FlowCtrl", "Half-Duplex"}));
		// Index 1 selects "FlowCtrl" at start, while doClearView later resets this combo to index
		// 0 ("Disable").
		combDevFlowCtrl.setSelectedIndex(1);
		combDevFlowCtrl.setBounds(166, 196, 147, 21);
		pnlUart.add(combDevFlowCtrl);
		
		JLabel lblDevUartNo = new JLabel(Lang.UARTNO[Lang.lang]+":");
		lblDevUartNo.setBounds(14, 34, 76, 15);
		pnlUart.add(lblDevUartNo);
		
		combDevUartNo = new JComboBox<String>();
		// Left without a model here. setCombUart fills it with "uart1".."uartN" at the end of
		// construction and again after each read.
		combDevUartNo.setBounds(166, 31, 147, 21);
		pnlUart.add(combDevUartNo);
		combDevUartNo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Loads the selected UART's settings from the model into the fields below,
					// discarding unsaved edits for the previously shown UART.
					combDevUartNoChanged();
				}
			}
		});
		
		JLabel lblDevUartProto = new JLabel(Lang.UARTPROTO[Lang.lang]+":");
		lblDevUartProto.setBounds(14, 233, 94, 15);
		pnlUart.add(lblDevUartProto);
		
		combDevUartProto = new JComboBox<String>();
		combDevUartProto.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "Modbus"}));
		combDevUartProto.setSelectedIndex(0);
		combDevUartProto.setBounds(166, 230, 147, 21);
		pnlUart.add(combDevUartProto);
		
		JLabel lblUartHeartBeatTime = new JLabel(Lang.HEARTBEATTIME[Lang.lang]+":");
		lblUartHeartBeatTime.setBounds(14, 266, 104, 15);
		pnlUart.add(lblUartHeartBeatTime);
		
		txtUartHeartBeatTime = new JTextField();
		txtUartHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatTime.setColumns(10);
		txtUartHeartBeatTime.setBounds(120, 263, 193, 21);
		pnlUart.add(txtUartHeartBeatTime);
		
		JLabel lblUartHeartBeatCode = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang]+":");
		lblUartHeartBeatCode.setBounds(14, 298, 104, 15);
		pnlUart.add(lblUartHeartBeatCode);
		
		txtUartHeartBeatCode = new JTextField();
		txtUartHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatCode.setColumns(10);
		txtUartHeartBeatCode.setBounds(147, 295, 166, 21);
		pnlUart.add(txtUartHeartBeatCode);
		
		JButton btnUartHBCode = new JButton("...");
		btnUartHBCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog gets the current text and the product ID. The field changes only when
				// the dialog reports isConfirm, and then takes registCode as the new heartbeat
				// code.
				DlgRegistMode dlg = new DlgRegistMode(FrameSerialGprs.this.getBounds(), txtUartHeartBeatCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if (dlg.isConfirm) {
					txtUartHeartBeatCode.setText(dlg.registCode);
				}
			}
		});
		btnUartHBCode.setBounds(120, 292, 25, 27);
		pnlUart.add(btnUartHBCode);
		
		//====================================Sock-============================================
		JPanel pnlSock = new JPanel();
		pnlSock.setLayout(null);
		pnlSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlSock.setBounds(624, 13, 320, 413);
		contentPane.add(pnlSock);
		
		JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang]+":");
		lblSockName.setBounds(14, 31, 117, 15);
		pnlSock.add(lblSockName);
		
		combSockName = new JComboBox<String>();
		// The socket names A, B and C sit at indices 0..2. getSelectSockSetup and
		// combSockNameChanged map those indices back to the same letters.
		combSockName.setModel(new DefaultComboBoxModel<String>(new String[] {"A", "B", "C"}));
		combSockName.setSelectedIndex(0);
		combSockName.setBounds(172, 28, 134, 21);
		pnlSock.add(combSockName);
		combSockName.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockNameChanged();
				}
			}
		});
		
		JLabel lblSockServAddr = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblSockServAddr.setBounds(14, 91, 95, 15);
		pnlSock.add(lblSockServAddr);
		
		txtSockServAddr = new JTextField();
		txtSockServAddr.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockServAddr.setColumns(10);
		txtSockServAddr.setBounds(120, 88, 186, 21);
		pnlSock.add(txtSockServAddr);
		
		JLabel lblSockProto = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblSockProto.setBounds(14, 62, 76, 15);
		pnlSock.add(lblSockProto);
		
		combSockProto = new JComboBox<String>();
		combSockProto.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP-CLIENT", "UDP-CLIENT", "HTTP", "OFF"}));
		// Index 3 is "OFF". combSockProtoChanged reads this combo by index: 1 is UDP-CLIENT, 2 is
		// HTTP, 3 is OFF.
		combSockProto.setSelectedIndex(3);
		combSockProto.setBounds(138, 59, 168, 21);
		pnlSock.add(combSockProto);
		combSockProto.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Passes the SockSetup of the selected socket name, which can be null, so that
					// the route list is rebuilt for that socket.
					combSockProtoChanged(getSelectSockSetup());
				}
			}
		});
		
		JLabel lblSockServPort = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		lblSockServPort.setBounds(14, 122, 95, 15);
		pnlSock.add(lblSockServPort);
		
		txtSockServPort = new JTextField();
		txtSockServPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockServPort.setColumns(10);
		txtSockServPort.setBounds(120, 119, 186, 21);
		pnlSock.add(txtSockServPort);
		
		combSockConnectMode = new JComboBox<String>();
		combSockConnectMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Always", "Burst"}));
		combSockConnectMode.setSelectedIndex(0);
		combSockConnectMode.setBounds(138, 146, 168, 21);
		pnlSock.add(combSockConnectMode);
		combSockConnectMode.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockConnectModeChanged();
				}
			}
		});
		
		JLabel lblSockConnectMode = new JLabel(Lang.CONNECTMODE[Lang.lang]+":");
		lblSockConnectMode.setBounds(14, 149, 104, 15);
		pnlSock.add(lblSockConnectMode);
		
		JLabel lblSockBurstTime = new JLabel(Lang.BURSTTIME[Lang.lang]+":");
		lblSockBurstTime.setBounds(14, 176, 104, 15);
		pnlSock.add(lblSockBurstTime);
		
		txtSockBurstTime = new JTextField();
		txtSockBurstTime.setHorizontalAlignment(SwingConstants.RIGHT);
		// Burst time starts disabled. combSockConnectModeChanged enables it only for the "Burst"
		// connect mode.
		txtSockBurstTime.setEnabled(false);
		txtSockBurstTime.setEditable(false);
		txtSockBurstTime.setColumns(10);
		txtSockBurstTime.setBounds(120, 173, 186, 21);
		pnlSock.add(txtSockBurstTime);
		
		combSockRout = new JComboBox<String>();
		// Has no items until combSockProtoChanged installs the list from DevHelper.getStrRout for
		// a protocol other than OFF.
		combSockRout.setBounds(138, 200, 168, 21);
		pnlSock.add(combSockRout);
		
		JLabel lblSockRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblSockRout.setBounds(14, 203, 95, 15);
		pnlSock.add(lblSockRout);
		
		JLabel lblSockHeartBeatTime = new JLabel(Lang.HEARTBEATTIME[Lang.lang]+":");
		lblSockHeartBeatTime.setBounds(14, 230, 104, 15);
		pnlSock.add(lblSockHeartBeatTime);
		
		txtSockHeartBeatTime = new JTextField();
		txtSockHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatTime.setColumns(10);
		txtSockHeartBeatTime.setBounds(120, 227, 186, 21);
		pnlSock.add(txtSockHeartBeatTime);
		
		JLabel lblSockHeartBeatCode = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang]+":");
		lblSockHeartBeatCode.setBounds(14, 261, 104, 15);
		pnlSock.add(lblSockHeartBeatCode);
		
		txtSockHeartBeatCode = new JTextField();
		txtSockHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatCode.setColumns(10);
		txtSockHeartBeatCode.setBounds(148, 258, 158, 21);
		pnlSock.add(txtSockHeartBeatCode);
		
		combSockRegistMode = new JComboBox<String>();
		combSockRegistMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Link", "Data", "Both"}));
		combSockRegistMode.setSelectedIndex(0);
		combSockRegistMode.setBounds(138, 285, 168, 21);
		pnlSock.add(combSockRegistMode);
		combSockRegistMode.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockRegistModeChanged();
				}
			}
		});
		
		JLabel lblSockRegistMode = new JLabel(Lang.REGISTMODE[Lang.lang]+":");
		lblSockRegistMode.setBounds(14, 288, 95, 15);
		pnlSock.add(lblSockRegistMode);
		
		JLabel lblSockRegistCode = new JLabel(Lang.REGISTCODE[Lang.lang]+":");
		lblSockRegistCode.setBounds(14, 315, 104, 15);
		pnlSock.add(lblSockRegistCode);
		
		txtSockRegistCode = new JTextField();
		txtSockRegistCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockRegistCode.setColumns(10);
		txtSockRegistCode.setBounds(148, 312, 158, 21);
		pnlSock.add(txtSockRegistCode);
		
		combSockDataTagEn = new JComboBox<String>();
		combSockDataTagEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combSockDataTagEn.setSelectedIndex(0);
		combSockDataTagEn.setBounds(138, 339, 168, 21);
		pnlSock.add(combSockDataTagEn);
		combSockDataTagEn.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockDataTagEnChanged();
				}
			}
		});
		
		JLabel lblSockDataTagEn = new JLabel(Lang.DATATAGEN[Lang.lang]+":");
		lblSockDataTagEn.setBounds(14, 342, 95, 15);
		pnlSock.add(lblSockDataTagEn);
		
		JLabel lblSockDataTag = new JLabel(Lang.DATATAG[Lang.lang]+":");
		lblSockDataTag.setBounds(14, 369, 104, 15);
		pnlSock.add(lblSockDataTag);
		
		txtSockDataTagCode = new JTextField();
		txtSockDataTagCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockDataTagCode.setColumns(10);
		txtSockDataTagCode.setBounds(120, 366, 186, 21);
		pnlSock.add(txtSockDataTagCode);
		
		btnHttp = new JButton("...");
		btnHttp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Always works on socket A. The button is made visible only while socket A is
				// selected with protocol HTTP.
				SockSetup sock = device.device.findSockSetup("A");
				if (sock != null) {
					// The dialog edits sockHttpNew, built by SockSetup.clone from socket A and the
					// product ID. doConfirm later compares its HTTP fields with socket A and sends
					// the groups that differ.
					sockHttpNew = SockSetup.clone(sock, device.device.status.productID);
				    DlgHttpHead http = new DlgHttpHead(getBounds(), sockHttpNew);
				    http.setVisible(true);
				}
			}
		});
		btnHttp.setBounds(104, 57, 25, 25);
		pnlSock.add(btnHttp);
		
		btnRegistCode = new JButton("...");
		btnRegistCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgRegistMode dlg = new DlgRegistMode(FrameSerialGprs.this.getBounds(), txtSockRegistCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if (dlg.isConfirm) {
					// Copied back only on isConfirm, so cancelling the dialog leaves the
					// registration code as it was.
					txtSockRegistCode.setText(dlg.registCode);
				}
			}
		});
		btnRegistCode.setBounds(120, 309, 25, 27);
		pnlSock.add(btnRegistCode);
		
		JButton btnSockHBCode = new JButton("...");
		btnSockHBCode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgRegistMode dlg = new DlgRegistMode(FrameSerialGprs.this.getBounds(), txtSockHeartBeatCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if (dlg.isConfirm) {
					// Same dialog as for the UART heartbeat code. Here its result is written into
					// the socket heartbeat field.
					txtSockHeartBeatCode.setText(dlg.registCode);
				}
			}
		});
		btnSockHBCode.setBounds(120, 255, 25, 27);
		pnlSock.add(btnSockHBCode);
		
		// Hidden at start. combSockNameChanged and combSockProtoChanged make it visible again for
		// HTTP on socket A.
		btnHttp.setVisible(false);
		
		//=====================================Fsetting==================================
		JPanel pnlFset = new JPanel();
		pnlFset.setLayout(null);
		pnlFset.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		pnlFset.setBounds(14, 527, 255, 97);
		contentPane.add(pnlFset);
		
		btnSaveFsetting = new JButton(Lang.SAVEASDEFAULT[Lang.lang]);
		btnSaveFsetting.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKSAVEASDEFAULT[Lang.lang], null);
				dlg.setVisible(true);
				if (!dlg.isCanceled) {
					// The callback shows a confirmation only when state is true. When the save
					// fails, nothing is shown.
					device.cmd_CFGTF(new Callback() {
						@Override
						public void cb(boolean state) {
							if (state) {
								DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.SAVEASDEFAULTOK[Lang.lang], null);
								dlg.setVisible(true);
							}
						}
					});
				}
			}
		});
		btnSaveFsetting.setEnabled(false);
		btnSaveFsetting.setBounds(34, 13, 186, 27);
		pnlFset.add(btnSaveFsetting);
		
		btnClearFsetting = new JButton(Lang.CLEARDEFAULT[Lang.lang]);
		btnClearFsetting.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKFSETCLEAR[Lang.lang], null);
				dlg.setVisible(true);
				if (!dlg.isCanceled) {
					// As with saving, only a successful clear is reported to the user.
					device.cmd_FCLR(new Callback() {
						@Override
						public void cb(boolean state) {
							if (state) {
								DlgAlert dlg = new DlgAlert(FrameSerialGprs.this.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.CLEARDEFAULTOK[Lang.lang], null);
								dlg.setVisible(true);
							}
						}
					});
				}
			}
		});
		btnClearFsetting.setEnabled(false);
		btnClearFsetting.setBounds(34, 49, 186, 27);
		pnlFset.add(btnClearFsetting);
		
		// Runs once at the end of construction so the socket fields start with an enabled state
		// that matches the protocol combo, and the UART selector holds the model's UARTs before
		// any read.
		setCombUart();
		combSockNameChanged();
	}
	
	/**
	 * Fills the UART selector with "uart1".."uartN", where N comes from the product. For example,
	 * N = 2 gives {"uart1", "uart2"}. With a single UART the selector is disabled, else enabled.
	 */
	private void setCombUart() {
		// The UART count depends on the model's product ID. Before any read, that is whatever the
		// fresh DeviceSerial starts with.
		int uartNum = DevType.getUartNumber(device.device.status.productID);
		String[] items = new String[uartNum];
		for (int i = 0; i < uartNum; i++) {
			items[i] = new StringBuilder("uart").append(i + 1).toString();
		}
		combDevUartNo.setModel(new DefaultComboBoxModel<String>(items));
		combDevUartNo.setSelectedIndex(0);
		combDevUartNo.setEnabled(uartNum != 1);
	}
	
	/**
	 * Called after a successful read. It copies the model into every widget: version and GSM
	 * status first, then UART 1, socket A and the system settings.
	 */
	private void updateDevice() {
		lblVersion.setText(new StringBuilder().append(device.device.status.productID).append("    ").append(device.device.status.swVer).toString());
		txtIMEI.setText(device.device.status.imei);
		txtICCID.setText(device.device.status.iccid);
		txtGSMLink.setText(device.device.status.gsmConnect? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
		txtGSLQ.setText(new StringBuilder().append(device.device.status.gslq).toString());
		// The UART list is rebuilt first because the product read from the device may have a
		// different number of UARTs than before.
		setCombUart();
		combDevUartNo.setSelectedIndex(0);
		// The handler is called explicitly. Selecting an index that is already selected fires no
		// SELECTED event, so without this call UART 1's fields would keep their old values.
		combDevUartNoChanged();
		combSockName.setSelectedIndex(0);
		// The same reason as above. Socket A is reloaded even when it was already the selected
		// name.
		combSockNameChanged();
		txtModuleSN.setText(device.device.status.mac);
		txtWelcome.setText(device.device.sysSetup.welCome);
		combSleepEn.setSelectedIndex(device.device.sysSetup.sleepEn?0:1);
		// Called directly because setSelectedIndex fires the listener only when the index actually
		// changes.
		combSleepEnChanged();
		txtSleepTime.setText(new StringBuilder().append(device.device.sysSetup.sleepTime).toString());
		combIotEn.setSelectedIndex(device.device.sysSetup.ioten?0:1);
		// Makes the four time fields' enabled state match the ioten flag just read, even when the
		// index did not change.
		combIotEnChanged();
		String time = device.device.sysSetup.iotStart;
		// The window is split on ":". "8:30" gives hour "8" and minute "30". Any value that does
		// not give exactly two parts, such as "830" or "8:30:00", falls back to 0:0.
		String[] splits = time.split(":");
		if (splits.length == 2) {
			txtIOTStartHour.setText(splits[0]);
			txtIOTStartMinu.setText(splits[1]);
		}
		else {
			txtIOTStartHour.setText("0");
			txtIOTStartMinu.setText("0");
		}
		time = device.device.sysSetup.iotEnd;
		splits = time.split(":");
		if (splits.length == 2) {
			txtIOTEndHour.setText(splits[0]);
			txtIOTEndMinu.setText(splits[1]);
		}
		else {
			txtIOTEndHour.setText("0");
			txtIOTEndMinu.setText("0");
		}
	}
	
	/**
	 * Resets the widgets to fixed defaults and leaves the device model as it was. A later Confirm
	 * would compare these defaults against that model.
	 */
	private void doClearView() {
		txtIMEI.setText("");
		txtICCID.setText("");
		txtGSMLink.setText("");
		txtGSLQ.setText("");
		combDevUartNo.setSelectedIndex(0);
		combDevBaudrate.setSelectedIndex(5);
		combDevDataBits.setSelectedIndex(2);
		combDevStopbits.setSelectedIndex(0);
		combDevParity.setSelectedIndex(0);
		combDevFlowCtrl.setSelectedIndex(0);
		combDevUartProto.setSelectedIndex(0);
		txtUartHeartBeatTime.setText("");
		txtUartHeartBeatCode.setText("");
		combSockName.setSelectedIndex(0);
		combSockProto.setSelectedIndex(3);
		// Called explicitly because setSelectedIndex(3) fires no event when OFF was already
		// selected. The OFF branch never reads its argument, so passing null is fine.
		combSockProtoChanged(null);
		txtSockServAddr.setText("");
		txtSockServPort.setText("");
		combSockConnectMode.setSelectedIndex(0);
		txtSockBurstTime.setText("");
		// the route list is filled by the first socket with a protocol
		if (combSockRout.getItemCount() > 0)
			combSockRout.setSelectedIndex(0);
		txtSockHeartBeatTime.setText("");
		txtSockHeartBeatCode.setText("");
		combSockRegistMode.setSelectedIndex(0);
		txtSockRegistCode.setText("");
		combSockDataTagEn.setSelectedIndex(0);
		txtSockDataTagCode.setText("");
		txtModuleSN.setText("");
		txtWelcome.setText("");
		combSleepEn.setSelectedIndex(0);
		txtSleepTime.setText("");
		combIotEn.setSelectedIndex(0);
		txtModuleSN.setText("");
		txtWelcome.setText("");
		combSleepEn.setSelectedIndex(0);
		txtSleepTime.setText("");
		combIotEn.setSelectedIndex(0);
	}
	
	/**
	 * Each group is compared widget against model. Only a group that differs is written into
	 * device.device and sent with its matching sycCmdSet_ call, so an unchanged form sends
	 * nothing. System settings go first, then the selected UART, then the selected socket.
	 */
	private void doConfirm() {
		String str;
		boolean en;
		int iTmp;
		int idx;
		str = txtWelcome.getText();
		if (!str.equals(device.device.sysSetup.welCome)) {
			device.device.sysSetup.welCome = str;
			device.sycCmdSet_WEL();
		}
		// Index 0 of the enable combos means "Enable". The same test is used for IoT and for the
		// socket data tag below.
		en = combSleepEn.getSelectedIndex() == 0;
		if (device.device.sysSetup.sleepEn != en) {
			device.device.sysSetup.sleepEn = en;
			device.sycCmdSet_SLEEP();
		}
		// Tested after the flag above was updated, so sleep time is compared and sent only while
		// sleep ends up enabled. Switching to Disable leaves the stored time alone.
		if (device.device.sysSetup.sleepEn) {
			iTmp = EUtil.strToi(txtSleepTime.getText());
			if (iTmp != device.device.sysSetup.sleepTime) {
				device.device.sysSetup.sleepTime = iTmp;
				device.sycCmdSet_SLEEPTM();
			}
		}
		// If the flag changed and is now on, the time window from the fields is stored and sent
		// with it. If it is now off, only the flag changes. If the flag is unchanged but on, the
		// joined strings are compared as text: a model value of "8:30" against fields "08" and
		// "30" gives "08:30", which differs and is sent.
		en = combIotEn.getSelectedIndex() == 0;
		if (device.device.sysSetup.ioten != en) {
			if (en) {
				device.device.sysSetup.ioten = true;
				device.device.sysSetup.iotStart = txtIOTStartHour.getText() + ":" + txtIOTStartMinu.getText();
				device.device.sysSetup.iotEnd = txtIOTEndHour.getText() + ":" + txtIOTEndMinu.getText();
				device.sycCmdSet_IOTEN();
			}
			else {
				device.device.sysSetup.ioten = false;
				device.sycCmdSet_IOTEN();
			}
		}
		else {
			String start, end;
			start = txtIOTStartHour.getText() + ":" + txtIOTStartMinu.getText();
			end = txtIOTEndHour.getText() + ":" + txtIOTEndMinu.getText();
			if (en
					&& (!device.device.sysSetup.iotStart.equals(start)
					|| !device.device.sysSetup.iotEnd.equals(end))) {
				device.device.sysSetup.ioten = true;
				device.device.sysSetup.iotStart = txtIOTStartHour.getText() + ":" + txtIOTStartMinu.getText();
				device.device.sysSetup.iotEnd = txtIOTEndHour.getText() + ":" + txtIOTEndMinu.getText();
				device.sycCmdSet_IOTEN();
			}
		}
		// The UART index in the combo is 0-based, while the commands below take idx+1. "uart1" is
		// index 0 and is sent as UART 1.
		idx = combDevUartNo.getSelectedIndex();
		UartSetup us = device.device.uartSetup[idx];
		int baud, databits, stopbits;
		String parity, fc;
		baud = EUtil.strToi((String) combDevBaudrate.getSelectedItem());
		databits = EUtil.strToi((String) combDevDataBits.getSelectedItem());
		stopbits = EUtil.strToi((String) combDevStopbits.getSelectedItem());
		parity = (String) combDevParity.getSelectedItem();
		fc = (String) combDevFlowCtrl.getSelectedItem();
		// If any one of the five line settings differs, all five are written and a single UART
		// command carries them.
		if (baud != us.baudrate
				|| databits != us.databits
				|| stopbits != us.stopbits
				|| !us.parity.equals(parity)
				|| !us.flowCtrl.equals(fc)) {
			device.device.uartSetup[idx].baudrate = baud;
			device.device.uartSetup[idx].databits = databits;
			device.device.uartSetup[idx].stopbits = stopbits;
			device.device.uartSetup[idx].parity = parity;
			device.device.uartSetup[idx].flowCtrl = fc;
			device.sycCmdSet_UART(idx+1);
		}
		str = (String) combDevUartProto.getSelectedItem();
		// us is the same object as uartSetup[idx], so setting us.proto also updates the model.
		if (!us.proto.equals(str)) {
			us.proto = str;
			device.sycCmdSet_MODBUS(idx+1);
		}
		// If the heartbeat time changed to a non-zero value, the time and code are stored and sent
		// together. A change to 0 stores only the time. If the time is unchanged and non-zero, a
		// new code alone triggers the send. Example: model 60 "AB" against fields 60 "AC" sends 60
		// "AC". With the time unchanged at 0, a code edit is ignored.
		iTmp = EUtil.strToi(txtUartHeartBeatTime.getText());
		if (iTmp != us.heartBeatTime) {
			if (iTmp != 0) {
				us.heartBeatTime = iTmp;
				us.heartBeatCode = txtUartHeartBeatCode.getText();
				device.sycCmdSet_HEART(idx+1);
			}
			else {
				us.heartBeatTime = iTmp;
				device.sycCmdSet_HEART(idx+1);
			}
		}
		else {
			if (iTmp != 0) {
				str = txtUartHeartBeatCode.getText();
				if (!us.heartBeatCode.equals(str)) {
					us.heartBeatTime = iTmp;
					us.heartBeatCode = txtUartHeartBeatCode.getText();
					device.sycCmdSet_HEART(idx+1);
				}
			}
		}
		str = (String) combSockName.getSelectedItem();
		// Looked up by the selected name, "A", "B" or "C". When no setup exists for it, every
		// socket setting below is skipped.
		SockSetup ss = device.device.findSockSetup(str);
		if (ss != null) {
			str = (String) combSockProto.getSelectedItem();
			String rout = (String) combSockRout.getSelectedItem();
			// The three checks are nested. A route change writes the route and protocol, plus the
			// server fields unless the protocol is OFF, in one NETP. The protocol is compared only
			// when the route is unchanged, and the server fields only when both are unchanged.
			if (!ss.rout.equals(rout)) {
				ss.rout = rout;
				ss.protocol = str;
				// The combo item is "OFF". The test ignores case, and an OFF socket keeps its
				// stored server address, port, mode and timeout.
				if (str.equalsIgnoreCase("off")) {
					device.sycCmdSet_NETP(ss.name);
				}
				else {
					ss.servAddress = txtSockServAddr.getText();
					ss.servPort = EUtil.strToi(txtSockServPort.getText());
					ss.connectMode = (String) combSockConnectMode.getSelectedItem();
					ss.timeOut = EUtil.strToi(txtSockBurstTime.getText());
					device.sycCmdSet_NETP(ss.name);
				}
			}
			else {
				if (!ss.protocol.equals(str)) {
					ss.protocol = str;
					if (str.equalsIgnoreCase("off")) {
						device.sycCmdSet_NETP(ss.name);
					}
					else {
						ss.servAddress = txtSockServAddr.getText();
						ss.servPort = EUtil.strToi(txtSockServPort.getText());
						ss.connectMode = (String) combSockConnectMode.getSelectedItem();
						ss.timeOut = EUtil.strToi(txtSockBurstTime.getText());
						device.sycCmdSet_NETP(ss.name);
					}
				}
				else {
					if (!str.equalsIgnoreCase("off")) {
						String addr = txtSockServAddr.getText();
						int port = EUtil.strToi(txtSockServPort.getText());
						String mode = (String) combSockConnectMode.getSelectedItem();
						int timeout = EUtil.strToi(txtSockBurstTime.getText());
						// Address, port, connect mode and burst timeout are compared as one group.
						// If any of them differs, all four are stored and a single NETP is sent.
						if (!addr.equals(ss.servAddress)
								|| port != ss.servPort
								|| !ss.connectMode.equals(mode)
								|| ss.timeOut != timeout) {
							ss.servAddress = addr;
							ss.servPort = port;
							ss.connectMode = mode;
							ss.timeOut = timeout;
							device.sycCmdSet_NETP(ss.name);
						}
					}
				}
			}
			// HTTP settings are only edited through the dialog, which fills sockHttpNew
			if (ss.protocol.equals("HTTP") && sockHttpNew != null) {
				if ((EUtil.isBlank(ss.httpType) && !EUtil.isBlank(sockHttpNew.httpType))
				|| !ss.httpType.equals(sockHttpNew.httpType)) {
					ss.httpType = sockHttpNew.httpType;
					device.sycCmdSet_HTPTP("A");
				}
				if ((EUtil.isBlank(ss.httpPath) && !EUtil.isBlank(sockHttpNew.httpPath))
				|| !ss.httpPath.equals(sockHttpNew.httpPath)
				|| (EUtil.isBlank(ss.httpVersion) && !EUtil.isBlank(sockHttpNew.httpVersion))
				|| !ss.httpVersion.equals(sockHttpNew.httpVersion)) {
					ss.httpPath = sockHttpNew.httpPath;
					ss.httpVersion = sockHttpNew.httpVersion;
					device.sycCmdSet_HTPURL("A");
				}
				if ((EUtil.isBlank(ss.httpOther) && !EUtil.isBlank(sockHttpNew.httpOther))
				|| !ss.httpOther.equals(sockHttpNew.httpOther)) {
					ss.httpOther = sockHttpNew.httpOther;
					device.sycCmdSet_HTPHEAD("A");
				}
			}
			// Follows the same rules as the UART heartbeat, and also keeps heartBeatEn in step: a
			// non-zero time sets it true, a time of 0 sets it false.
			iTmp = EUtil.strToi(txtSockHeartBeatTime.getText());
			if (iTmp != ss.heartBeatTime) {
				if (iTmp != 0) {
					ss.heartBeatEn = true;
					ss.heartBeatTime = iTmp;
					ss.heartBeatSerial = txtSockHeartBeatCode.getText();
					device.sycCmdSet_HEART(ss.name);
				}
				else {
					ss.heartBeatEn = false;
					ss.heartBeatTime = iTmp;
					device.sycCmdSet_HEART(ss.name);
				}
			}
			else {
				if (iTmp != 0) {
					str = txtSockHeartBeatCode.getText();
					if (!ss.heartBeatSerial.equals(str)) {
						ss.heartBeatEn = true;
						ss.heartBeatTime = iTmp;
						ss.heartBeatSerial = txtSockHeartBeatCode.getText();
						device.sycCmdSet_HEART(ss.name);
					}
				}
			}
			// The combo index is stored directly as registMode: 0 Disable, 1 Link, 2 Data, 3 Both.
			// Switching to Disable sends only NREGEN, and any other mode also sends NREGSND.
			idx = combSockRegistMode.getSelectedIndex();
			if (ss.registMode != idx) {
				ss.registMode = idx;
				if (idx == 0) {
					device.sycCmdSet_NREGEN(ss.name);
				}
				else {
					device.sycCmdSet_NREGEN(ss.name);
					device.sycCmdSet_NREGSND(ss.name);
				}
			}
			// The registration code is compared and sent whatever the mode, even while the mode is
			// Disable.
			str = txtSockRegistCode.getText();
			if (!ss.registCode.equals(str)) {
				ss.registCode = str;
				device.sycCmdSet_NREGDT(ss.name);
			}
			// Turning the data tag off sends only NETPIDEN. Turning it on sends NETPIDEN and then
			// NETPID if the tag text changed. While it stays on, only a tag change is sent, and
			// while it stays off the tag text is ignored.
			en = combSockDataTagEn.getSelectedIndex() == 0;
			if (ss.dataTagEn != en) {
				ss.dataTagEn = en;
				if (!ss.dataTagEn) {
					device.sycCmdSet_NETPIDEN(ss.name);
				}
				else {
					device.sycCmdSet_NETPIDEN(ss.name);
					str = txtSockDataTagCode.getText();
					if (!ss.dataTag.equals(str)) {
						ss.dataTag = txtSockDataTagCode.getText();
						device.sycCmdSet_NETPID(ss.name);
					}
				}
			}
			else {
				if (en) {
					str = txtSockDataTagCode.getText();
					if (!ss.dataTag.equals(str)) {
						ss.dataTag = txtSockDataTagCode.getText();
						device.sycCmdSet_NETPID(ss.name);
					}
				}
			}
		}
	}
	
	private void combDevUartNoChanged() {
		// Loads uartSetup[idx] into the fields. Numbers are turned into text to match the combo
		// strings, so 9600 selects "9600". A value not in a list, such as 300, leaves that combo's
		// selection unchanged, because a non-editable JComboBox ignores items it does not contain.
		int idx = combDevUartNo.getSelectedIndex();
		combDevBaudrate.setSelectedItem(new StringBuilder().append(device.device.uartSetup[idx].baudrate).toString());
		combDevDataBits.setSelectedItem(new StringBuilder().append(device.device.uartSetup[idx].databits).toString());
		combDevStopbits.setSelectedItem(new StringBuilder().append(device.device.uartSetup[idx].stopbits).toString());
		combDevParity.setSelectedItem(new StringBuilder().append(device.device.uartSetup[idx].parity).toString());
		combDevFlowCtrl.setSelectedItem(device.device.uartSetup[idx].flowCtrl);
		combDevUartProto.setSelectedItem(device.device.uartSetup[idx].proto);
		txtUartHeartBeatTime.setText( new StringBuilder().append(device.device.uartSetup[idx].heartBeatTime).toString());
		txtUartHeartBeatCode.setText(device.device.uartSetup[idx].heartBeatCode);
	}
	
	private SockSetup getSelectSockSetup() {
		// Indices 0, 1 and 2 map to "A", "B" and "C". Any other index, such as -1 with nothing
		// selected, returns null.
		SockSetup ss = null;
		int idx = combSockName.getSelectedIndex();
		if (idx == 0) ss = device.device.findSockSetup("A");
		else if (idx == 1) ss = device.device.findSockSetup("B");
		else if (idx == 2) ss = device.device.findSockSetup("C");
		return ss;
	}
	
	private void combSockNameChanged() {
		SockSetup ss = null;
		int idx = combSockName.getSelectedIndex();
		if (idx == 0) ss = device.device.findSockSetup("A");
		else if (idx == 1) ss = device.device.findSockSetup("B");
		else if (idx == 2) ss = device.device.findSockSetup("C");
		// With no setup for the name, the protocol is forced to OFF and the socket fields are
		// disabled. The fields keep whatever text they already held.
		if (ss == null) {
			combSockProto.setSelectedItem("OFF");
			combSockProtoChanged(ss);
			return;
		}
		else {
			// Selecting the stored protocol may already fire the protocol listener. The explicit
			// call below still runs when the protocol did not change and no event fired.
			combSockProto.setSelectedItem(ss.protocol);
			if (idx == 0 && combSockProto.getSelectedItem().equals("HTTP")) {
				btnHttp.setVisible(true);
			}
			else {
				btnHttp.setVisible(false);
			}
		}
		combSockProtoChanged(ss);
		txtSockServAddr.setText(ss.servAddress);
		txtSockServPort.setText(new StringBuilder().append(ss.servPort).toString());
		combSockConnectMode.setSelectedItem(ss.connectMode);
		combSockConnectModeChanged();
		txtSockBurstTime.setText(new StringBuilder().append(ss.timeOut).toString());
		// The route can only be selected after combSockProtoChanged has rebuilt the route list for
		// this socket. A value that is not in that list leaves the selection unchanged.
		combSockRout.setSelectedItem(ss.rout);
		txtSockHeartBeatTime.setText(new StringBuilder().append(ss.heartBeatTime).toString());
		txtSockHeartBeatCode.setText(ss.heartBeatSerial);
		// registMode is used as a combo index, so it must stay within 0..3 to match Disable, Link,
		// Data and Both.
		combSockRegistMode.setSelectedIndex(ss.registMode);
		combSockRegistModeChanged();
		txtSockRegistCode.setText(ss.registCode);
		combSockDataTagEn.setSelectedIndex(ss.dataTagEn?0:1);
		// Each dependent handler is rerun after its combo is set, so the related field's enabled
		// state follows the loaded value.
		combSockDataTagEnChanged();
		txtSockDataTagCode.setText(ss.dataTag);
	}
	
	private void combSockProtoChanged(SockSetup ss) {
		// The protocol is read by index: 3 is OFF, 1 is UDP-CLIENT and 2 is HTTP. Any other index,
		// such as TCP-CLIENT at 0, takes the general enabled path.
		int idx = combSockProto.getSelectedIndex();
		if (idx == 3/*off*/) {
			EUtil.textDisable(txtSockServAddr);
			EUtil.textDisable(txtSockServPort);
			combSockConnectMode.setEnabled(false);
			EUtil.textDisable(txtSockBurstTime);
			combSockRout.setEnabled(false);
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			combSockRegistMode.setEnabled(false);
			EUtil.textDisable(txtSockRegistCode);
			combSockDataTagEn.setEnabled(false);
			EUtil.textDisable(txtSockDataTagCode);
			btnHttp.setVisible(false);
		}
		else {
			EUtil.textEnable(txtSockServAddr);
			EUtil.textEnable(txtSockServPort);
			// For UDP-CLIENT the connect mode combo and the burst time field are turned off.
			// TCP-CLIENT and HTTP turn both of them on.
			if (idx == 1/*UDP*/) {
				combSockConnectMode.setEnabled(false);
				EUtil.textDisable(txtSockBurstTime);
			}
			else {
				combSockConnectMode.setEnabled(true);
				combSockConnectModeChanged();
				EUtil.textEnable(txtSockBurstTime);
			}
			combSockRout.setEnabled(true);
			// The route list is rebuilt on every protocol change that is not OFF, from the model
			// and the setup passed in, so any earlier route selection is replaced.
			combSockRout.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrRout(device.device, ss)));
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			combSockRegistMode.setEnabled(true);
			// After the group is enabled, each sub-combo's handler runs so that its own field
			// follows its current selection.
			combSockRegistModeChanged();
			combSockDataTagEn.setEnabled(true);
			combSockDataTagEnChanged();
			// Matches the HTTP button handler, which always edits socket A. The button shows only
			// for HTTP while socket A is selected.
			if (idx == 2 && combSockName.getSelectedIndex() == 0) {
				btnHttp.setVisible(true);
			}
			else {
				btnHttp.setVisible(false);
			}
		}
	}
	
	private void combSockConnectModeChanged() {
		// "Always" at index 0 has no burst timeout, so the field is disabled. "Burst" enables it.
		if (combSockConnectMode.getSelectedIndex() == 0/*always*/) {
			EUtil.textDisable(txtSockBurstTime);
		}
		else {
			EUtil.textEnable(txtSockBurstTime);
		}
	}
	
	private void combSockRegistModeChanged() {
		// With Disable, the code field is disabled and its "..." picker is hidden. Any other mode
		// enables the field and shows the picker.
		if (combSockRegistMode.getSelectedIndex() == 0/*disable*/) {
			EUtil.textDisable(txtSockRegistCode);
			btnRegistCode.setVisible(false);
		}
		else {
			EUtil.textEnable(txtSockRegistCode);
			btnRegistCode.setVisible(true);
		}
	}
	
	private void combSockDataTagEnChanged() {
		// Index 1 is "Disable". Index 0 enables the tag field.
		if (combSockDataTagEn.getSelectedIndex() == 1/*disable*/) {
			EUtil.textDisable(txtSockDataTagCode);
		}
		else {
			EUtil.textEnable(txtSockDataTagCode);
		}
	}
	
	private void combSleepEnChanged() {
		// The sleep time field is usable only while sleep is enabled.
		if (combSleepEn.getSelectedIndex() == 1/*disable*/) {
			EUtil.textDisable(txtSleepTime);
		}
		else {
			EUtil.textEnable(txtSleepTime);
		}
	}
	
	private void combIotEnChanged() {
		// All four IoT time fields follow the IoT enable combo together.
		if (combIotEn.getSelectedIndex() == 1/*disable*/) {
			EUtil.textDisable(txtIOTStartHour);
			EUtil.textDisable(txtIOTStartMinu);
			EUtil.textDisable(txtIOTEndHour);
			EUtil.textDisable(txtIOTEndMinu);
		}
		else {
			EUtil.textEnable(txtIOTStartHour);
			EUtil.textEnable(txtIOTStartMinu);
			EUtil.textEnable(txtIOTEndHour);
			EUtil.textEnable(txtIOTEndMinu);
		}
	}
	
	//==============================================================================================
	public void updateButtons(boolean connected) {
		// The label set here is the connection flag that both the open button and windowClosing
		// read. The port refresh button is enabled only while disconnected, and every device
		// action only while connected.
		if (connected) btnPCComOpen.setText(Lang.CLOSECOM[Lang.lang]);
		else btnPCComOpen.setText(Lang.OPENCOM[Lang.lang]);
		btnRefreshCom.setEnabled(!connected);
		btnRead.setEnabled(connected);
		btnClear.setEnabled(connected);
		btnATHelper.setEnabled(connected);
		btnRestart.setEnabled(connected);
		btnUpgrade.setEnabled(connected);
		btnReload.setEnabled(connected);
		btnSetConfig.setEnabled(connected);
		btnSaveFsetting.setEnabled(connected);
		btnClearFsetting.setEnabled(connected);
		btnGsmRefresh.setEnabled(connected);
	}
	
	private String[] getPcUartList() {
		// Keeps the enumeration order of getAvailableSerialPorts. Both branches return an array,
		// an empty one when no serial port is found, so callers can test length without a null
		// check.
		String[] uartList = null;
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if (len != 0) {
			uartList = new String[len];
			for (int i = 0; i < len; i++) {
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
		}
		else {
			uartList = new String[0];
			return uartList;
		}
		return uartList;
	}
	
	public ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
		ArrayList<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		// gnu.io CommPortIdentifier.getPortIdentifiers enumerates every port the library knows
		// about. The switch keeps only PORT_SERIAL entries and skips parallel and other port
		// types.
		Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier.getPortIdentifiers();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = thePorts.nextElement();
			switch (com.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL:
				try {
					ports.add(com);
				} catch (Exception e1) {
					System.out.println("Failed to open port "+ com.getName() + e1);
				}
			}
		}
		return ports;
	}
}

/*
 * A modal dialog that creates one virtual path for the device whose MAC it is given, using one of
 * three tabs: virtual serial port (VCom), socket pass-through (VThrough) or device-to-device
 * (VPathD2D). The constructor builds the tabs, then init fills the route and peer-device combos
 * and asks the VCOM driver service to enumerate ports, and vcomDriverCB relabels serial-port
 * entries from such a result. Each confirm button checks the tab's input, builds the path and
 * sends the add command to the device. The command's callback either keeps the path, sets newVPath
 * and hides the dialog, or discards it and shows an alert. Callers read newVPath once the modal
 * dialog returns.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VComDriverService;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;
import iotservice.device.vpath.VcomEnum;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgVPathEdit extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtVComName;
	private JComboBox<String> combVComSerialPort;
	private JComboBox<String> combVComRout;
	private JTextField txtVThName;
	private JComboBox<String> combVThProto;
	private JTextField txtVThServAddr;
	private JTextField txtVThServPort;
	private JComboBox<String> combVThRout;
	private JTextField txtD2DSockName;
	private JComboBox<String> combDevSelect;
	private JTextArea txtD2DMacList;
	private JComboBox<String> combD2DRout;
	/**
	 * MAC of the device being edited; every add method looks it up again in DevManager, so a
	 * device that has gone away makes confirm do nothing.
	 */
	private String devMac;
	/**
	 * Set by each constructor to the newest dialog; the success callbacks close the window through
	 * this reference rather than through the enclosing object.
	 */
	public static DlgVPathEdit instance = null;
	/**
	 * Result for the caller: the created path after a successful add, null after a failed add or
	 * after cancel on the VCom and VThrough tabs.
	 */
	public VPath newVPath = null;
	/**
	 * Editable only while the protocol combo shows UDP, index 2.
	 */
	private JTextField txtLocalPort;

	/**
	 * Create the dialog.
	 */
	public DlgVPathEdit(Rectangle bounds, String devMac) {
		instance = this;
		this.devMac = devMac;
		setTitle(Lang.VPATHEDIT[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// A default size is set first so that uiBoundFit can re-centre that rectangle on the
		// centre of the caller's bounds.
		setBounds(100, 100, 436, 311);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every component below is placed with absolute setBounds values.
		contentPanel.setLayout(null);
		{
			JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			tabbedPane.setBounds(0, 0, 418, 264);
			contentPanel.add(tabbedPane);
			{
				JPanel pnlVCom = new JPanel();
				tabbedPane.addTab(Lang.VCOM[Lang.lang], null, pnlVCom, null);
				pnlVCom.setLayout(null);
				{
					JLabel lblVcomName = new JLabel(Lang.VCOMNAME[Lang.lang] + ":");
					lblVcomName.setBounds(24, 15, 95, 18);
					pnlVCom.add(lblVcomName);
				}
				{
					txtVComName = new JTextField();
					txtVComName.setBounds(133, 12, 266, 24);
					pnlVCom.add(txtVComName);
					txtVComName.setColumns(10);
				}
				{
					JLabel lblSerailPort = new JLabel(Lang.SERIALPORT[Lang.lang] + ":");
					lblSerailPort.setBounds(24, 52, 105, 18);
					pnlVCom.add(lblSerailPort);
				}
				{
					// Entries start as plain "COM1" to "COM1000"; vcomDriverCB may later replace
					// some with labelled versions at the same index.
					String[] comList = comListGenerate();
					combVComSerialPort = new JComboBox<>();
					combVComSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
					combVComSerialPort.setBounds(247, 49, 152, 24);
					pnlVCom.add(combVComSerialPort);
				}
				{
					JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
					lblRout.setBounds(24, 92, 105, 18);
					pnlVCom.add(lblRout);
				}
				// The route models are filled in init, once the device is known.
				combVComRout = new JComboBox<String>();
				combVComRout.setBounds(247, 89, 152, 24);
				pnlVCom.add(combVComRout);
				{
					JButton btnVComCancel = new JButton(Lang.CANCEL[Lang.lang]);
					btnVComCancel.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Clearing the result tells the caller that nothing was created.
							newVPath = null;
							setVisible(false);
						}
					});
					btnVComCancel.setBounds(286, 192, 113, 27);
					pnlVCom.add(btnVComCancel);
				}
				{
					JButton btnVComConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
					btnVComConfirm.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// On a validation failure addVCom returns without closing, so the user
							// can correct the input.
							addVCom();
						}
					});
					btnVComConfirm.setBounds(159, 192, 113, 27);
					pnlVCom.add(btnVComConfirm);
				}
			}
			{
				JPanel pnlVThrough = new JPanel();
				tabbedPane.addTab(Lang.VTHROUGH[Lang.lang], null, pnlVThrough, null);
				pnlVThrough.setLayout(null);
				{
					JLabel lblVthoughName = new JLabel(Lang.VTHNAME[Lang.lang] + ":");
					lblVthoughName.setBounds(24, 16, 95, 18);
					pnlVThrough.add(lblVthoughName);
				}
				{
					txtVThName = new JTextField();
					txtVThName.setColumns(10);
					txtVThName.setBounds(148, 13, 251, 24);
					pnlVThrough.add(txtVThName);
				}
				{
					JButton btnVThConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
					btnVThConfirm.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							addVThrough();
						}
					});
					btnVThConfirm.setBounds(159, 192, 113, 27);
					pnlVThrough.add(btnVThConfirm);
				}
				{
					JButton btnVThCancel = new JButton(Lang.CANCEL[Lang.lang]);
					btnVThCancel.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							newVPath = null;
							setVisible(false);
						}
					});
					btnVThCancel.setBounds(286, 192, 113, 27);
					pnlVThrough.add(btnVThCancel);
				}
				{
					JLabel lblSockProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
					lblSockProtocol.setBounds(24, 50, 118, 18);
					pnlVThrough.add(lblSockProtocol);
				}
				{
					combVThProto = new JComboBox<String>();
					// The order of these entries matters: the listener below and addVThrough both
					// treat index 0 as TCP server, 1 as TCP client and 2 as UDP.
					combVThProto.setModel(new DefaultComboBoxModel<String>(new String[] { "TCP-SERVER", "TCP-CLIENT", "UDP" }));
					combVThProto.setBounds(247, 47, 152, 24);
					combVThProto.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							// For example TCP-CLIENT (1) enables the server address and disables
							// the local port, UDP (2) enables both, and TCP-SERVER (0) disables
							// both; the server port field stays editable in every case.
							int type = combVThProto.getSelectedIndex();
							if (type == 1 || type == 2) {
								EUtil.textEnable(txtVThServAddr);
							} else {
								EUtil.textDisable(txtVThServAddr);
							}
							if (type == 2) {
								EUtil.textEnable(txtLocalPort);
							} else {
								EUtil.textDisable(txtLocalPort);
							}
						}
					});
					pnlVThrough.add(combVThProto);
				}
				{
					JLabel lblServerAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
					lblServerAddress.setBounds(24, 84, 129, 18);
					pnlVThrough.add(lblServerAddress);
				}
				{
					txtVThServAddr = new JTextField();
					txtVThServAddr.setColumns(10);
					txtVThServAddr.setBounds(142, 81, 257, 24);
					// Starts disabled to match the first protocol entry, TCP-SERVER, because the
					// item listener only runs when the selection changes.
					EUtil.textDisable(txtVThServAddr);
					pnlVThrough.add(txtVThServAddr);
				}
				{
					JLabel lblServerPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
					lblServerPort.setBounds(24, 118, 113, 18);
					pnlVThrough.add(lblServerPort);
				}
				{
					txtVThServPort = new JTextField();
					txtVThServPort.setColumns(10);
					txtVThServPort.setBounds(142, 115, 69, 24);
					pnlVThrough.add(txtVThServPort);
				}
				{
					JLabel lblVThRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
					lblVThRout.setBounds(24, 152, 105, 18);
					pnlVThrough.add(lblVThRout);
				}
				combVThRout = new JComboBox<String>();
				combVThRout.setBounds(247, 149, 152, 24);
				pnlVThrough.add(combVThRout);

				JLabel lblLocalPort = new JLabel("Local Port:");
				lblLocalPort.setBounds(231, 118, 95, 18);
				pnlVThrough.add(lblLocalPort);
				{
					txtLocalPort = new JTextField();
					// Disabled at start for the same reason as the server address; the listener
					// re-enables it only for UDP.
					txtLocalPort.setEnabled(false);
					txtLocalPort.setEditable(false);
					txtLocalPort.setColumns(10);
					txtLocalPort.setBounds(330, 115, 69, 24);
					pnlVThrough.add(txtLocalPort);
				}
			}
			{
				JPanel pnlD2D = new JPanel();
				tabbedPane.addTab(Lang.VPD2D[Lang.lang], null, pnlD2D, null);
				pnlD2D.setLayout(null);
				
				JLabel lblD2DName = new JLabel(Lang.D2DNAME[Lang.lang] + ":");
				lblD2DName.setBounds(24, 16, 95, 18);
				pnlD2D.add(lblD2DName);
				
				txtD2DSockName = new JTextField();
				txtD2DSockName.setColumns(10);
				txtD2DSockName.setBounds(167, 13, 232, 24);
				pnlD2D.add(txtD2DSockName);
				
				JButton btnD2DConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
				btnD2DConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addVPathD2D();
					}
				});
				btnD2DConfirm.setBounds(159, 192, 113, 27);
				pnlD2D.add(btnD2DConfirm);
				
				JButton btnD2DCancel = new JButton(Lang.CANCEL[Lang.lang]);
				btnD2DCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				btnD2DCancel.setBounds(286, 192, 113, 27);
				pnlD2D.add(btnD2DCancel);
				
				JLabel lblD2DRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
				lblD2DRout.setBounds(24, 152, 105, 18);
				pnlD2D.add(lblD2DRout);
				
				combD2DRout = new JComboBox<String>();
				combD2DRout.setBounds(247, 149, 152, 24);
				pnlD2D.add(combD2DRout);
				
				JLabel lblSelectDev = new JLabel(Lang.SELECTDEV[Lang.lang] + ":");
				lblSelectDev.setBounds(24, 53, 95, 18);
				pnlD2D.add(lblSelectDev);
				
				combDevSelect = new JComboBox<String>();
				combDevSelect.setBounds(167, 50, 160, 24);
				pnlD2D.add(combDevSelect);
				
				JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
				btnAdd.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Adds the chosen peer's MAC to the list only after a fresh config read
						// shows that the peer still has a free socket.
						final DevManager devMan = DevManager.sharedInstance();
						final String devMac = (String) combDevSelect.getSelectedItem();
						// Index 0 of this combo is the blank entry added by init, so pressing Add
						// with nothing chosen does nothing.
						if (!EUtil.isBlank(devMac)) {
							final Device dev = devMan.findDeviceByMac(devMac);
							if (dev != null) {
								// The waiting view gets 7000 ms, more than the 5000 ms config
								// timeout, and the callback hides it whatever state comes back.
								Waiting.showView(getBounds(), 7000, null, "");
								dev.doGetConfig(5000, new JcmdCB() {
									@Override
									public void cb(int state) {
										Waiting.hideView();
										// State 0 means the config was read; any other state
										// leaves the MAC list unchanged without a message.
										if (state == 0) {
											if (!dev.isSocketFull()) {
												String str = txtD2DMacList.getText();
												if (!EUtil.isBlank(str)) {
													// The ';' separator must match the split in
													// addVPathD2D and isSocketNameLegal. For example, ""
													// plus A gives "A", then adding B gives "A;B".
													str += ";";
												}
												str += devMac;
												txtD2DMacList.setText(str);
											} else {
												System.out.println("Device Socket >=5");
											}
										}
									}
									
								});
							}
						}
					}
				});
				btnAdd.setBounds(335, 49, 64, 27);
				pnlD2D.add(btnAdd);
				
				txtD2DMacList = new JTextArea();
				txtD2DMacList.setLineWrap(true);
				txtD2DMacList.setBounds(24, 78, 375, 61);
				pnlD2D.add(txtD2DMacList);
				// The area stays user-editable, so its text is parsed again by split in
				// addVPathD2D rather than trusted as built here.
				txtD2DMacList.setText("");
				
			}
		}
		// Runs last because it fills combos that only exist once the blocks above have run.
		init(devMac);
	}

	/**
	 * Uses UART routes for the VCom tab and non-log routes for both VThrough and D2D; any route
	 * combo with a single option is disabled, since there is no choice to make. Then builds the
	 * peer list with a leading blank entry, e.g. online MACs [A, B] become ["", A, B], and starts
	 * a driver enumeration.
	 */
	private void init(String devMac) {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		String[] strRout = DevHelper.getStrRoutUart(dev);
		this.combVComRout.setModel(new DefaultComboBoxModel<String>(strRout));
		this.combVComRout.setSelectedIndex(0);
		if (strRout.length == 1) {
			this.combVComRout.setEnabled(false);
		}
		strRout = DevHelper.getStrRoutNoLog(dev);
		this.combVThRout.setModel(new DefaultComboBoxModel<String>(strRout));
		this.combVThRout.setSelectedIndex(0);
		if (strRout.length == 1) {
			this.combVThRout.setEnabled(false);
		}
		this.combD2DRout.setModel(new DefaultComboBoxModel<String>(strRout));
		this.combD2DRout.setSelectedIndex(0);
		if (strRout.length == 1) {
			this.combD2DRout.setEnabled(false);
		}
		
		
		ArrayList<String> macArray = devMan.getOnlineMacList(devMac);
		// One extra slot keeps index 0 free for the blank "no device" entry.
		String[] strMacList = new String[macArray.size()+1];
		strMacList[0] = "";
		for (int i = 0;i < macArray.size(); i++) {
			strMacList[i+1] = macArray.get(i);
		}
		this.combDevSelect.setModel(new DefaultComboBoxModel<String>(strMacList));
		this.combDevSelect.setSelectedIndex(0);
		
		VComDriverService vcomDriver = VComDriverService.sharedInstance();
		vcomDriver.driverEnumSend();
	}

	/**
	 * Each enumerated port is matched by exact text "COM" + comNo and replaced at the same index,
	 * so positions in the combo do not shift. For example comNo 3 with type 0 turns item 2 "COM3"
	 * into "COM3 Inavailable"; any other type gives "COM3 VCOM Used". An entry that was already
	 * relabelled no longer matches exactly, so a repeated enumeration leaves it as it is, and port
	 * numbers above 1000 are ignored.
	 */
	public void vcomDriverCB(ArrayList<VcomEnum> list) {
		System.out.println("***Recv VCOM Enum!!!");
		int num = list.size();
		for (int i = 0; i < num; i++) {
			VcomEnum vcomEnum = list.get(i);
			int idx = findCombSerialPort("COM" + vcomEnum.comNo);
			if (idx != -1) {
				combVComSerialPort.removeItemAt(idx);
				if (vcomEnum.type == 0) {
					combVComSerialPort.insertItemAt("COM" + vcomEnum.comNo + " Inavailable", idx);
				} else {
					combVComSerialPort.insertItemAt("COM" + vcomEnum.comNo + " VCOM Used", idx);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match on the whole item text; returns -1 when nothing matches.
	 */
	private int findCombSerialPort(String com) {
		int num = combVComSerialPort.getItemCount();
		for (int i = 0; i < num; i++) {
			String item = combVComSerialPort.getItemAt(i);
			if (item.equals(com)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Validates the name and the chosen port, picks a free device port, confirms any duplicate
	 * name, registers the VCom with VPathManager, sets up the local port, then asks the device to
	 * add the path. Every early return leaves the dialog open.
	 */
	private void addVCom() {
		final DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if (dev == null) {
			return;
		}
		String sockName = txtVComName.getText();
		if (EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		String com = (String) combVComSerialPort.getSelectedItem();
		int comNo = 0;
		// Labels are split on spaces: "COM7 Inavailable" is refused with an alert, while "COM5
		// VCOM Used" gives ["COM5", "VCOM", "Used"] and goes on with com "COM5".
		String[] splits = com.split(" ");
		if (splits.length > 1 && splits[1].equals("Inavailable")) {
			String word = String.format("%s is Inavailable", splits[0]);
			DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			alert.setVisible(true);
			return;
		}
		if (splits.length > 0) {
			com = splits[0];
		} else {
			instance.setVisible(false);
			return;
		}
		if (com.indexOf("COM") == 0) {
			// The digits after "COM" become the port number, e.g. "COM12" gives 12; a label
			// without the prefix leaves comNo at 0 and the method returns quietly.
			comNo = Integer.parseInt(com.substring(3));
		}
		if (comNo <= 0) {
			return;
		}
		// The first draw uses 2000 to 65500 and each redraw uses 20000 to 65500, repeating until
		// the device's isPortValid accepts the port.
		int devPort = EUtil.random(2000, 65500);
		while(!dev.isPortValid(devPort)) {
			devPort = EUtil.random(20000, 65500);
		}
		final VPathManager vpMan = VPathManager.sharedInstance();
		// A path with the same device and name gets a confirm dialog; going on creates the new
		// path without removing the existing one here.
		VPath vp = vpMan.find(devMac, sockName);
		if (vp != null) {
			String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			if (dlg.isCanceled) {
				return;
			}
		}
		String rout = (String) combVComRout.getSelectedItem();
		// Only slot indexes 1 to 6 are accepted; anything else returns without a message.
		final int vpIdx = dev.getVPathIndex();
		if (vpIdx < 1 || vpIdx > 6) {
			return;
		}
		// The address handed to the path is the device's LAN IP when isLocal is set and its WAN IP
		// otherwise.
		final VCom vcom = new VCom(comNo, devMac, sockName, (dev.isLocal ? dev.localIp : dev.wanIp), devPort, dev.isLocal, rout, vpIdx);
		// Registered before the device answers; the failure callback deletes it again, so the
		// manager keeps it only while the add is pending or after it succeeded.
		vpMan.add(vcom);
		// The local serial port is set up before the add command is sent to the device.
		vcom.doVcomSetup(comNo);
		vcom.doVPathAdd(dev, sockName, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					doVPathSetSuccess(dev, vcom);
					newVPath = vcom;
					instance.setVisible(false);
				} else {
					newVPath = null;
					vpMan.del(vcom);
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
					alert.setVisible(true);
				}
			}
		});
	}

	/**
	 * Follows the same sequence as addVCom, minus the serial port, reading the protocol, remote
	 * address and ports from the pass-through tab.
	 */
	private void addVThrough() {
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if (dev == null) {
			return;
		}
		String sockName = txtVThName.getText();
		if (EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		int devPort = EUtil.random(2000, 65500);
		while(!dev.isPortValid(devPort)) {
			devPort = EUtil.random(20000, 65500);
		}
		// 0: TCP server, 1: TCP client, 2: UDP (matches the protocol combo order)
		int connType = VThrough.CONNTYPE_UDP;
		if (combVThProto.getSelectedIndex() == 0) {
			connType = VThrough.CONNTYPE_TCP_SERVER;
		} else if (combVThProto.getSelectedIndex() == 1) {
			connType = VThrough.CONNTYPE_TCP_CLIENT;
		}
		final VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.find(devMac, sockName);
		if (vp != null) {
			String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			if (dlg.isCanceled) {
				return;
			}
		}
		// Only UDP and TCP client use the server address; a TCP server path is sent an empty
		// string.
		String destAddr = "";
		if ((connType == VThrough.CONNTYPE_UDP) || (connType == VThrough.CONNTYPE_TCP_CLIENT)) {
			destAddr = txtVThServAddr.getText();
		}
		// Empty or non-numeric port text becomes 0, e.g. "" gives destPort 0.
		Integer port = EUtil.strToInt(txtVThServPort.getText());
		int destPort = (port == null) ? 0 : port.intValue();

		// Read for every protocol, so a disabled field still contributes whatever text it holds,
		// or 0 if that text is not a number.
		port = EUtil.strToInt(txtLocalPort.getText());
		int localPort = (port == null) ? 0 : port.intValue();

		String rout = (String) combVThRout.getSelectedItem();
		final int vpIdx = dev.getVPathIndex();
		if (vpIdx < 1 || vpIdx > 6) {
			return;
		}
		final VThrough vth = new VThrough(devMac, sockName, connType, destAddr, destPort, localPort,
				(dev.isLocal ? dev.localIp : dev.wanIp), devPort, dev.isLocal, rout, vpIdx);
		vpMan.add(vth);
		vth.doVPathAdd(dev, sockName, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					doVPathSetSuccess(dev, vth);
					newVPath = vth;
					instance.setVisible(false);
				} else {
					newVPath = null;
					vpMan.del(vth);
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
					alert.setVisible(true);
				}
			}
		});
	}

	/**
	 * A device may have at most one D2D master socket, so an existing one is refused before
	 * anything else is checked. The path is not added to VPathManager, and doVPathSetSuccess does
	 * not save it. With an empty MAC list the method returns without any alert and the dialog
	 * stays open.
	 */
	private void addVPathD2D() {
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if (dev == null) {
			return;
		}
		
		SockSetup ss = dev.findSockVPMaster();
		if (ss != null) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYONED2D[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		String sockName = txtD2DSockName.getText();
		if (EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		String rout = (String) combD2DRout.getSelectedItem();
		String macList = txtD2DMacList.getText();
		
		if (!isSocketNameLegal(macList, sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAMEILEGEL[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		if (!EUtil.isBlank(macList)) {
			// "A;B" yields ["A", "B"]; the length check covers text such as ";" whose split
			// returns an empty array.
			String[] desMacList = macList.split(";");
			if (desMacList.length > 0) {
				final VPathD2D vdd = new VPathD2D(devMac, sockName, desMacList, rout);
				vdd.doVPathAdd(dev, sockName, new JcmdCB() {
					@Override
					public void cb(int state) {
						if (state == 0) {
							doVPathSetSuccess(dev, vdd);
							newVPath = vdd;
							instance.setVisible(false);
						} else {
							newVPath = null;
							DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
							alert.setVisible(true);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Asks every listed peer whether it accepts the socket name and fails on the first refusal.
	 * MACs that DevManager does not find are skipped, and an empty list splits to [""], which
	 * finds no device, so both cases count as legal.
	 */
	private boolean isSocketNameLegal(String macList, String sockName) {
		String[] desMacList = macList.split(";");
		if (desMacList.length > 0) {
			DevManager devMan = DevManager.sharedInstance();
			for (int i = 0;i < desMacList.length; i++) {
				Device dev = devMan.findDeviceByMac(desMacList[i]);
				if (dev != null) {
					if (!dev.isSockLegal(sockName)) {
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Persists the path list only for non-D2D paths, which are the only ones registered in
	 * VPathManager; every success then calls deleteSocket on the device and refreshes all dialogs
	 * for it.
	 */
	private void doVPathSetSuccess(Device dev, VPath vp) {
		if (vp.type != VPath.TYPE_VPD2D) {
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.save();
		}
		dev.deleteSocket();
		DlgHelper.updateDlgAll(dev);
	}

	/**
	 * Index i holds "COM" + (i + 1), so COM3 sits at index 2; vcomDriverCB relies on these exact
	 * texts to find ports.
	 */
	private String[] comListGenerate() {
		String[] list = new String[1000];
		for (int i = 0; i < 1000; i++) {
			list[i] = "COM" + (i + 1);
		}
		return list;
	}
}

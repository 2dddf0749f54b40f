/*
 * Modal Swing dialog that creates one virtual path for the device whose MAC it is given, using one
 * tab per path kind: virtual COM port, pass-through socket, and device-to-device. The constructor
 * builds all three tabs with absolute layout, then init fills the routing and peer combos and
 * requests a virtual COM driver enumeration. vcomDriverCB relabels serial ports from such an
 * enumeration. Each Confirm button validates its tab's inputs and builds a VCom, VThrough or
 * VPathD2D, then sends it to the device with doVPathAdd. The asynchronous callback either stores
 * the path in newVPath and hides the dialog, or discards it and shows an alert.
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

public class DlgVPathEditGprs extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combVComSerialPort;
	private JComboBox<String> combVComRout;
	private JComboBox<String> combVThProto;
	private JTextField txtVThServAddr;
	private JTextField txtVThServPort;
	private JComboBox<String> combVThRout;
	private JComboBox<String> combDevSelect;
	private JTextArea txtD2DMacList;
	private JComboBox<String> combD2DRout;
	/**
	 * MAC of the device being edited; each add method looks the Device up again through DevManager
	 * rather than keeping a reference.
	 */
	private String devMac;
	/**
	 * Static and overwritten by every construction; the asynchronous success callbacks hide
	 * whichever dialog this field refers to when they run.
	 */
	public static DlgVPathEditGprs instance = null;

	 /**
	  * Result for the caller after the modal dialog closes; set only by a successful confirm and
	  * cleared by the VCom and VThrough Cancel buttons and by failed adds.
	  */
	 public VPath newVPath = null;
	 private JTextField txtLocalPort;
	 private JComboBox<String> combVcomSockId;
	 private JComboBox<String> combVthSockId;
	 private JComboBox<String> combD2DSockId;
	 
	/**
	 * bounds is the parent's rectangle, used only for its center so the dialog opens centered over
	 * the parent.
	 */
	public DlgVPathEditGprs(Rectangle bounds, String _devMac) {
		instance = this;
		
		devMac = _devMac;
		setTitle(Lang.VPATHEDIT[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 436, 311);
		// The preceding setBounds only fixes the 436x311 size; uiBoundFit recenters that rectangle
		// around the parent's center point.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(),getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout, so every component below is placed by its own absolute setBounds call.
		contentPanel.setLayout(null);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(0, 0, 418, 264);
		contentPanel.add(tabbedPane);
		
		JPanel pnlVCom = new JPanel();
		tabbedPane.addTab(Lang.VCOM[Lang.lang], null, pnlVCom, null);
		pnlVCom.setLayout(null);
		
		JLabel lblVcomName = new JLabel(Lang.SOCKID[Lang.lang]+":");
		lblVcomName.setBounds(24, 15, 95, 18);
		pnlVCom.add(lblVcomName);
		
		JLabel lblSerailPort = new JLabel(Lang.SERIALPORT[Lang.lang]+":");
		lblSerailPort.setBounds(24, 52, 105, 18);
		pnlVCom.add(lblSerailPort);
		// Starts as plain COM1..COM1000 labels; vcomDriverCB later replaces matching entries with
		// annotated labels, which addVCom then parses.
		String [] comList = comListGenerate();
		
		combVComSerialPort = new JComboBox<String>();
		combVComSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
		combVComSerialPort.setBounds(247, 49, 152, 24);
		pnlVCom.add(combVComSerialPort);
		
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblRout.setBounds(24, 92, 105, 18);
		pnlVCom.add(lblRout);
		
		combVComRout = new JComboBox<String>();
		combVComRout.setBounds(247, 89, 152, 24);
		pnlVCom.add(combVComRout);
		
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
		
		JButton btnVComConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnVComConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addVCom();
			}
		});
		btnVComConfirm.setBounds(159, 192, 113, 27);
		pnlVCom.add(btnVComConfirm);
		
		combVcomSockId = new JComboBox<String>();
		// The same fixed socket IDs A to E are offered on all three tabs.
		combVcomSockId.setModel(new DefaultComboBoxModel<String>(new String[] {"A", "B", "C", "D", "E"}));
		combVcomSockId.setBounds(247, 12, 152, 24);
		pnlVCom.add(combVcomSockId);
		
		JPanel pnlVThrough = new JPanel();
		tabbedPane.addTab(Lang.VTHROUGH[Lang.lang], null, pnlVThrough, null);
		pnlVThrough.setLayout(null);
		
		JLabel lblVthoughName = new JLabel(Lang.SOCKID[Lang.lang]+":");
		lblVthoughName.setBounds(24, 16, 95, 18);
		pnlVThrough.add(lblVthoughName);
		
		JButton btnVThConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnVThConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addVThrough();
			}
		});
		btnVThConfirm.setBounds(159, 192, 113, 27);
		pnlVThrough.add(btnVThConfirm);
		
		JButton btnVThCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnVThCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newVPath = null;
				setVisible(false);
			}
		});
		btnVThCancel.setBounds(286, 192, 113, 27);
		pnlVThrough.add(btnVThCancel);
		
		JLabel lblSockProtocol = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblSockProtocol.setBounds(24, 50, 118, 18);
		pnlVThrough.add(lblSockProtocol);
		
		combVThProto = new JComboBox<String>();
		// Index order is relied on elsewhere: addVThrough maps 0, 1 and 2 to server, client and
		// UDP. The listener below enables the server address for client and UDP, and the local
		// port only for UDP.
		combVThProto.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP-SERVER", "TCP-CLIENT", "UDP"}));
		combVThProto.setBounds(247, 47, 152, 24);
		combVThProto.addItemListener(new ItemListener(){
			// Both the deselect and select events run this code, but each reads the current index,
			// so the end state is the same.
			public void itemStateChanged(ItemEvent e) {				 
				int type = combVThProto.getSelectedIndex();
				if(type == 1 || type == 2) {
					EUtil.textEnable(txtVThServAddr);
				}else {
					EUtil.textDisable(txtVThServAddr);
				}
				
				if(type == 2) {
					EUtil.textEnable(txtLocalPort);
				}else {
					EUtil.textDisable(txtLocalPort);
				}
			}
		});
		pnlVThrough.add(combVThProto);
		
		JLabel lblServerAddress = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblServerAddress.setBounds(24, 84, 129, 18);
		pnlVThrough.add(lblServerAddress);
		
		txtVThServAddr = new JTextField();
		txtVThServAddr.setColumns(10);
		txtVThServAddr.setBounds(142, 81, 257, 24);
		// Starts disabled because the model initially selects index 0, TCP-SERVER, which needs no
		// server address.
		EUtil.textDisable(txtVThServAddr);
		pnlVThrough.add(txtVThServAddr);
		
		JLabel lblServerPort = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		lblServerPort.setBounds(24, 118, 113, 18);
		pnlVThrough.add(lblServerPort);
		
		txtVThServPort = new JTextField();
		txtVThServPort.setColumns(10);
		txtVThServPort.setBounds(142, 115, 69, 24);
		pnlVThrough.add(txtVThServPort);
		
		JLabel lblVThRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblVThRout.setBounds(24, 152, 105, 18);
		pnlVThrough.add(lblVThRout);
		
		combVThRout = new JComboBox<String>();
		combVThRout.setBounds(247, 149, 152, 24);
		pnlVThrough.add(combVThRout);
		
		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang]+":");
		lblLocalPort.setBounds(231, 118, 95, 18);
		pnlVThrough.add(lblLocalPort);
		
		txtLocalPort = new JTextField();
		// Disabled and read-only at start for the same reason: only UDP (index 2) enables it.
		txtLocalPort.setEnabled(false);
		txtLocalPort.setEditable(false);
		txtLocalPort.setColumns(10);
		txtLocalPort.setBounds(330, 115, 69, 24);
		pnlVThrough.add(txtLocalPort);
		
		combVthSockId = new JComboBox<String>();
		combVthSockId.setModel(new DefaultComboBoxModel<String>(new String[] {"A", "B", "C", "D", "E"}));
		combVthSockId.setBounds(247, 13, 152, 24);
		pnlVThrough.add(combVthSockId);
		
		JPanel pnlD2D = new JPanel();
		tabbedPane.addTab(Lang.VPD2D[Lang.lang], null, pnlD2D, null);
		pnlD2D.setLayout(null);
		
		JLabel lblSocketId = new JLabel(Lang.SOCKID[Lang.lang]+":");
		lblSocketId.setBounds(24, 16, 95, 18);
		pnlD2D.add(lblSocketId);
		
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
				// Only hides; newVPath keeps whatever value it already had.
				setVisible(false);
			}
		});
		btnD2DCancel.setBounds(286, 192, 113, 27);
		pnlD2D.add(btnD2DCancel);
		
		JLabel lblD2DRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblD2DRout.setBounds(24, 152, 105, 18);
		pnlD2D.add(lblD2DRout);
		
		combD2DRout = new JComboBox<String>();
		combD2DRout.setBounds(247, 149, 152, 24);
		pnlD2D.add(combD2DRout);
		
		JLabel lblSelectDev = new JLabel(Lang.SELECTDEV[Lang.lang]+":");
		lblSelectDev.setBounds(24, 53, 95, 18);
		pnlD2D.add(lblSelectDev);
		
		combDevSelect = new JComboBox<String>();
		combDevSelect.setBounds(167, 50, 160, 24);
		pnlD2D.add(combDevSelect);
		
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			// Appends the chosen online peer to the D2D MAC list, but only after a fresh config
			// read shows that peer still has a free socket. A blank selection or an unknown MAC
			// does nothing, and a non-zero callback state only hides the waiting view. Duplicate
			// MACs are not filtered.
			public void actionPerformed(ActionEvent e) {
				DevManager devMan = DevManager.sharedInstance();
				// This local devMac shadows the field and holds the peer's MAC, not the edited
				// device's.
				String devMac = (String)combDevSelect.getSelectedItem();
				
				if(EUtil.isBlank(devMac)== false) {
					Device dev = devMan.findDeviceByMac(devMac);
					if(dev!=null) {
						// The waiting view's 7000 ms outlasts the 5000 ms config timeout, so the
						// callback normally hides it first.
						Waiting.showView(getBounds(), 7000, null, "");
						dev.doGetConfig(5000, new JcmdCB() {
							@Override
							public void cb(int state) {
								Waiting.hideView();
								if(state == 0) {
									if(!dev.isSocketFull()) {
										String str = txtD2DMacList.getText();
										// The separator is added only after existing text: ""
										// gives "AA", then "AA;BB". addVPathD2D splits this text
										// on ';'.
										if(EUtil.isBlank(str)==false) {
											str += ";";
										}
										str += devMac;
										txtD2DMacList.setText(str);
									}else {
										System.out.println("Device Socket >=5");
										DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.SOCKFULL[Lang.lang], null);
										dlg.setVisible(true);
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
		txtD2DMacList.setText("");
		
		combD2DSockId = new JComboBox<String>();
		combD2DSockId.setModel(new DefaultComboBoxModel<String>(new String[] {"A", "B", "C", "D", "E"}));
		combD2DSockId.setBounds(247, 13, 152, 24);
		pnlD2D.add(combD2DSockId);
		
		init(_devMac);
	}
	
	/**
	 * Fills the per-tab routing combos from the edited device and the peer list, then triggers
	 * driver enumeration. setSelectedIndex(0) throws IllegalArgumentException on an empty model,
	 * so each DevHelper list must have at least one entry.
	 */
	private void init(String devMac) {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		
		String[]strRout = DevHelper.getStrRoutUart(dev);
		combVComRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combVComRout.setSelectedIndex(0);
		// With a single route there is nothing to choose, so the combo is locked on it.
		if(strRout.length==1) {
			combVComRout.setEnabled(false);
		}
		
		// The VThrough and D2D tabs share this no-log routing list; only the VCom tab uses the
		// UART list.
		strRout = DevHelper.getStrRoutNoLog(dev);
		combVThRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combVThRout.setSelectedIndex(0);
		if(strRout.length==1) {
			combVThRout.setEnabled(false);
		}
		
		combD2DRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combD2DRout.setSelectedIndex(0);
		if(strRout.length==1) {
			combD2DRout.setEnabled(false);
		}
		
		ArrayList<String> macArray = devMan.getOnlineMacList(devMac);
		// Slot 0 is an empty entry so no peer is preselected; the Add button ignores a blank
		// selection.
		String[] strMacList = new String[macArray.size() + 1]; //plus one string: EMPTY
		strMacList[0] = "";
		for(int i=0; i<macArray.size(); i++) {
			strMacList[i+1]=macArray.get(i);
		}
		combDevSelect.setModel(new DefaultComboBoxModel<String>(strMacList));
		combDevSelect.setSelectedIndex(0);
		
		VComDriverService vcomDriver = VComDriverService.sharedInstance();
		// Requests enumeration of virtual COM drivers; vcomDriverCB is the method here that
		// relabels the port list from such a list.
		vcomDriver.driverEnumSend();
	}
	
	/**
	 * Relabels the listed ports in place. For example, comNo 3 with type 0 turns index 2 into
	 * "COM3 Inavailable", while any other type gives "COM3 VCOM Used". Matching is exact, so an
	 * already relabeled entry is not found again and keeps its first label.
	 */
	public void vcomDriverCB(ArrayList<VcomEnum> list) {
		int num = list.size();
		for(int i=0; i<num; i++) {
			VcomEnum vcomEnum = list.get(i);
			int idx = findCombSerialPort("COM" + vcomEnum.comNo);
			if(idx != -1) {
				combVComSerialPort.removeItemAt(idx);
				
				if(vcomEnum.type == 0) {
					combVComSerialPort.insertItemAt("COM" + vcomEnum.comNo + " " +"Inavailable", idx);
				}else {
					combVComSerialPort.insertItemAt("COM" + vcomEnum.comNo + " " + "VCOM Used", idx);
				}
			}
		}
	}
	
	/**
	 * Linear exact-string search of the port combo; it returns -1 when no item equals com, for
	 * example a port number above 1000.
	 */
	private int findCombSerialPort(String com) {
		int num = combVComSerialPort.getItemCount();
		for(int i=0; i<num; i++) {
			String item = combVComSerialPort.getItemAt(i);
			if(item.equals(com)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Validates the socket ID and the selected port, picks a free device port, and confirms any
	 * replacement of a path with the same socket name. It then registers a VCom, sets it up
	 * locally and sends it to the device. Most invalid inputs return silently without an alert.
	 */
	private void addVCom() {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null) {
			return;
		}
		
		
		String sockName = (String)combVcomSockId.getSelectedItem();
		if(EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		String com = (String)combVComSerialPort.getSelectedItem();
		int comNo = 0;
		// Labels have the form "COMn" or "COMn <status>". Only the "Inavailable" status is refused
		// here; "VCOM Used" passes through.
		String[] splits = com.split(" ");
		if(splits.length > 1) {
			if(splits[1].equals("Inavailable")) {
				String word = String.format("%s is Inavailable", splits[0]);
				DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				alert.setVisible(true);
				return;
			}
		}
		
		if(splits.length >0) {
			com = splits[0];
			// Parses the digits after the prefix, so "COM12 VCOM Used" gives 12. Without the
			// prefix comNo stays 0 and the check below returns silently.
			if(com.indexOf("COM")==0) {
				comNo=Integer.parseInt(com.substring(3));
			}
			
			if(comNo<=0) {
				return;
			}
			
			// The first draw uses 2000..65500 and retries use 20000..65500; the loop repeats until
			// isPortValid accepts a port.
			int devPort = EUtil.random(2000, 65500);
			for(;;) {
				boolean isValid = dev.isPortValid(devPort);
				if(isValid) {
					break;
				}
				else {
					devPort = EUtil.random(20000,65500);
				}
			}
			
			VPathManager vpMan = VPathManager.sharedInstance();
			VPath vp = vpMan.find(devMac, sockName);
			// A path with this socket name already exists; the type-3 alert asks for confirmation,
			// and creation proceeds unless it was canceled.
			if(vp != null) {
				String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
				DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
				dlg.setVisible(true);
				if(dlg.isCanceled) {
					return;
				}
			}
			
			String rout = (String)combVComRout.getSelectedItem();
			
			int vpIdx = dev.getVPathIndex();
			// Only path indices 1 to 6 are accepted; anything else aborts without an alert.
			if(vpIdx<1 || vpIdx>6) {
				return;
			}
			
			// The device's LAN IP is used when isLocal is true, otherwise its WAN IP.
			VCom vcom = new VCom(comNo, devMac, sockName, dev.isLocal? dev.localIp:dev.wanIp, devPort, dev.isLocal, rout, vpIdx);
			
			// Registered before the device answers; the failure branch deletes it again so the
			// manager does not keep a path the device rejected.
			vpMan.add(vcom);
			vcom.doVcomSetup(comNo);
			vcom.doVPathAdd(dev, sockName, new JcmdCB() {
				public void cb(int state) {
					if(state == 0) {
						// On success the manager is saved and the dialogs are refreshed before the
						// result is published and the dialog is hidden.
						doVPathSetSuccess(dev, vcom);
						newVPath = vcom;
						instance.setVisible(false);
					}else {
						newVPath = null;
						vpMan.del(vcom);
						DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
						alert.setVisible(true);
					}
				}
				
			});
		}else {
			instance.setVisible(false);
		}
		
	}
	
	/**
	 * Follows the same flow as addVCom, but without a serial port. The protocol decides which
	 * address fields are read.
	 */
	private void addVThrough() {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null) {
			return;
		}
		
		String sockName = (String)combVthSockId.getSelectedItem();
		
		if(EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		// Unlike addVCom, this path also checks the socket name with isSockLegal.
		if(!dev.isSockLegal(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAMEILEGEL[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		// Same free-port search as in addVCom.
		int devPort = EUtil.random(2000, 65500);
		for(;;) {
			boolean isValid = dev.isPortValid(devPort);
			if(isValid) {
				break;
			}
			else {
				devPort = EUtil.random(20000,65500);
			}
		}
		
		// 0: TCP server, 1: TCP client, 2: UDP
		int connType = VThrough.CONNTYPE_UDP;
		if(combVThProto.getSelectedIndex()==0) {
			connType = VThrough.CONNTYPE_TCP_SERVER;
		}else if(combVThProto.getSelectedIndex() == 1) {
			connType = VThrough.CONNTYPE_TCP_CLIENT;
		}
		
		VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.find(devMac, sockName);
		if(vp != null) {
			String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			if(dlg.isCanceled) {
				return;
			}
		}
		
		String destAddr = "";
		// Server mode sends an empty destination address; client and UDP send the text field as
		// typed.
		if(connType == VThrough.CONNTYPE_UDP || connType == VThrough.CONNTYPE_TCP_CLIENT) {
			destAddr = txtVThServAddr.getText();
		}
		
		// A null from strToInt becomes port 0.
		Integer port = EUtil.strToInt(txtVThServPort.getText());
		int destPort = port==null?0:port;
		
		
		// The local port is read for every protocol, not only UDP.
		port = EUtil.strToInt(txtLocalPort.getText());
		int localPort = port==null?0:port;
		
		String rout = (String)combVThRout.getSelectedItem();
			
		// Path indices outside 1 to 6 abort silently, as in addVCom.
		int vpIdx = dev.getVPathIndex();
		if(vpIdx<1 || vpIdx>6) {
			return;
		}
		
		VThrough vth = new VThrough(devMac, sockName, connType, destAddr, destPort, localPort, dev.isLocal? dev.localIp:dev.wanIp, devPort, dev.isLocal, rout, vpIdx);
		vpMan.add(vth);
		// As with VCom, a rejected path is removed from the manager, and the same failure text is
		// shown.
		vth.doVPathAdd(dev, sockName, new JcmdCB() {
			public void cb(int state) {
				if(state == 0) {
					doVPathSetSuccess(dev, vth);
					newVPath = vth;
					instance.setVisible(false);
				}else {
					newVPath = null;
					vpMan.del(vth);
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
					alert.setVisible(true);
				}
			}
			
		});
	}
	
	/**
	 * Creates a device-to-device path to the listed peers. A device may hold only one such master
	 * socket, so an existing one is refused up front.
	 */
	private void addVPathD2D() {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null) {
			return;
		}
		
		SockSetup ss = dev.findSockVPMaster();
		if(ss!=null) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYONED2D[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		String sockName = (String)combD2DSockId.getSelectedItem();
		
		if(EUtil.isBlank(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		if(!dev.isSockLegal(sockName)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAMEILEGEL[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		String rout = (String)combD2DRout.getSelectedItem();
		String macList = txtD2DMacList.getText();
		
		// A blank list returns without an alert and leaves the dialog open. For example, "AA;BB"
		// gives two destination MACs.
		if(EUtil.isBlank(macList)== false) {
			String [] desMacList = macList.split(";");
			if(desMacList.length>0) {
				VPathD2D vdd = new VPathD2D(devMac, sockName, desMacList, rout);
				// Unlike the other kinds, this path is never added to VPathManager, so the failure
				// branch has nothing to remove.
				vdd.doVPathAdd(dev, sockName, new JcmdCB() {
					public void cb(int state) {
						if(state == 0) {
							doVPathSetSuccess(dev, vdd);
							newVPath = vdd;
							instance.setVisible(false);
						}else {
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
	 * Saves the manager only for non-D2D paths, since only those were added to it. It then calls
	 * deleteSocket on the device and refreshes every dialog showing that device, in that order.
	 */
	private void doVPathSetSuccess(Device dev, VPath vp) {
		
		if(vp.type != VPath.TYPE_VPD2D) {
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.save();
		}
		
		dev.deleteSocket();
		DlgHelper.updateDlgAll(dev);
	}
	
	/**
	 * Index i holds "COM" + (i + 1), so COM1 is index 0 and COM1000 is index 999.
	 */
	private String[] comListGenerate() {
		String [] list = new String[1000];
		for(int i=0; i<1000; i++) {
			list[i] = "COM" + (i + 1);
		}
		
		return list;
	}
}

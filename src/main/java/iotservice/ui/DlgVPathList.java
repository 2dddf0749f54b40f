/*
 * Lists a device's virtual paths as stacked rows in a scrolling panel and lets the user add or
 * remove them. The constructor builds the window, fills rows from the stored paths plus a
 * device-to-device master row, then starts a one-second refresh timer. Adding opens an edit dialog
 * chosen by product type; removing tears the path down on the devices, the server and the local
 * store. After an add or a device-side delete, checkBtnAddVPath re-evaluates whether the add
 * button stays enabled.
 */
package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VNet;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.DalnoVelHelper;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgVPathList extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	/**
	 * Copy-on-write because the refresh timer thread iterates rows while the user adds or removes
	 * them; iteration sees a snapshot, so it cannot throw ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<PnlVPath> pnlVPathList = new CopyOnWriteArrayList<PnlVPath>();
	/**
	 * Fixed row size; updatePnlList spaces rows one pixel apart using these.
	 */
	private int pnlWidth = 500;
	private int pnlHeight = 75;
	private JPanel panel;
	private JButton btnAddVPath;

	/**
	 * Read by the refresh timer to detect when the dialog has been hidden.
	 */
	private DlgVPathList instance = null;

	/**
	 * Create the dialog.
	 */
	public DlgVPathList(Rectangle bounds, final String devMac) {
		instance = this;
		setTitle(Lang.VPATHLIST[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 537, 470);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout, so the scroll pane keeps its absolute bounds.
		contentPanel.setLayout(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 519, 386);
		contentPanel.add(scrollPane);
		
		panel = new JPanel();
		panel.setBackground(Color.DARK_GRAY);
		// Rows are placed by absolute bounds in updatePnlList, not by a layout manager.
		panel.setLayout(null);
		scrollPane.setViewportView(panel);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		btnAddVPath = new JButton(Lang.ADDVPATH[Lang.lang]);
		btnAddVPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addVPath(devMac);
				checkBtnAddVPath(0, devMac);
			}
		});
		buttonPane.add(btnAddVPath);

		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);

		// Rows and button state must exist before the timer starts refreshing them.
		init(devMac);
		
		vpListTime();
	}

	/**
	 * Daemon thread, so pending re-checks never keep the JVM alive.
	 */
	Timer checkBtnTime = new Timer(true);
	/**
	 * Re-evaluates the add button a second later and keeps rescheduling itself, since the device's
	 * socket list may change only after a command completes.
	 */
	private void checkBtnAddVPath(final int check, final String devMac) {
		checkBtnTime.schedule(new TimerTask() {
			public void run() {
				DevManager devMan = DevManager.sharedInstance();
				Device dev = devMan.findDeviceByMac(devMac);
				if(dev != null) {
					// A non-GPort device with 4 or more sockets has no room for another path; a
					// GPort device is never limited here.
					if(dev.sockSetupList.size() >= 4 && !DevType.isGPort(dev.status.productID)) {
						btnAddVPath.setEnabled(false);
					} else {
						btnAddVPath.setEnabled(true);
					}
				}
				// Starting at 0 gives six checks, one per second, ending when check reaches 5.
				if(check < 5) {// re-check a few more times
					checkBtnAddVPath(check+1, devMac);
				}
			}
		}, 1*1000);
	}
	
	/**
	 * Refreshes every row's statistics each second. On the first tick after the dialog is hidden,
	 * the timer cancels itself, ending its thread.
	 */
	private void vpListTime() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (instance == null || !instance.isVisible()) {
					timer.cancel();
				} else {
					for (PnlVPath vp : pnlVPathList) {
						vp.updateStatus();
					}
				}
			}
		}, 1 * 1000, 1 * 1000);
	}
	
	/**
	 * The edit dialog sets newVPath when a path was created; if it stays null after setVisible
	 * returns, no row is added.
	 */
	private void addVPath(String devMac) {
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if(dev != null) {
			if (DevType.isGPort(dev.status.productID)) {
				DlgVPathEditGprs dlgGprs = new DlgVPathEditGprs(getBounds(), devMac);
				dlgGprs.setVisible(true);
				if (dlgGprs.newVPath != null) {
					addPnl(dlgGprs.newVPath);
				}
			} else {
				DlgVPathEdit dlg = new DlgVPathEdit(getBounds(), devMac);
				dlg.setVisible(true);
				if (dlg.newVPath != null) {
					addPnl(dlg.newVPath);
				}
			}
		}
	}

	/**
	 * A null devMac still lists whatever the manager finds but leaves the add button disabled.
	 */
	private void init(String devMac) {
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(devMac);
		for (int i = 0; i < vpList.size(); i++) {
			VPath vp = vpList.get(i);
			addPnl(vp);
		}
		
		if(devMac != null) {
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if(dev != null) {
				if(dev.sockSetupList.size() >= 4 && !DevType.isGPort(dev.status.productID)) {
					btnAddVPath.setEnabled(false);
				} else {
					btnAddVPath.setEnabled(true);
				}
				// The device-to-device master row is built from the device's socket setup rather
				// than loaded from VPathManager.
				SockSetup sock = dev.findSockVPMaster();
				if(sock != null) {
					VPathD2D vdd = new VPathD2D(devMac, sock.name, sock.vpMacList, sock.rout);
					addPnl(vdd);
				}
			}
		} else {
			btnAddVPath.setEnabled(false);
		}
	}
	
	/**
	 * Rebuilds every row; the third row (i=2) lands at y = 2*76 = 152.
	 */
	private void updatePnlList() {
		panel.removeAll();
		int num = pnlVPathList.size();
		for(int i = 0; i < num; i ++) {
			PnlVPath pnlVp = pnlVPathList.get(i);
			pnlVp.setBounds(0, i*(pnlHeight+1), pnlWidth, pnlHeight);
			panel.add(pnlVp);
		}
		// The preferred height of 76 per row lets the scroll pane scroll once rows exceed the
		// viewport.
		panel.setPreferredSize(new Dimension(pnlWidth, (pnlHeight+1) * num));
		panel.repaint();
		revalidate();
	}
	
	private void addPnl(VPath vp) {
		PnlVPath pnlVp = new PnlVPath(this);
		pnlVp.setVPath(vp);
		pnlVPathList.add(pnlVp);
		updatePnlList();
	}
	
	/**
	 * Deletes the socket on the device (and, for a master, on its slaves), then stops the path,
	 * deletes it on the server, removes the virtual port or network, drops it from the local store
	 * and finally removes the row.
	 */
	public void removePnl(PnlVPath pnl) {
		if(pnl.vpath != null) {
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(pnl.vpath.devMac);
			// -------------------------------------------------- D2D Master
			if(pnl.vpath.type == VPath.TYPE_VPD2D && dev != null) {
				SockSetup ss = dev.findSockSetup(pnl.vpath.sockName);
				// Slave sockets are deleted only when the master socket's vcomEn is 7, each slave
				// getting a delete for the master's socket name.
				if(ss.vcomEn == 7) {
					if(ss.vpMacList != null) {
						for(int i = 0; i < ss.vpMacList.length; i ++) {
							Device devSlave = devMan.findDeviceByMac(ss.vpMacList[i]);//to delete the slave
							if(devSlave != null && devSlave.isOnline) {
								devSlave.doDelSock(5000, new JcmdCB() {@Override
								public void cb(int state) {
									devSlave.deleteSocket();
								}}, ss.name);
							}
						}
					}
				}
			}
			//Delete the socket on the device
			if(dev != null && dev.isOnline) {
				// The callback removes the socket locally, refreshes open dialogs and restarts the
				// add-button checks, since one socket slot is now free.
				dev.doDelSock(5000, new JcmdCB() {@Override
				public void cb(int state) {
					dev.deleteSocket();
					DlgHelper.updateDlgAll(dev);
					checkBtnAddVPath(0, dev.status.mac);
				}}, pnl.vpath.sockName);
			}
		}
		EUtil.sleep(500);//Wait for the send to finish
		
		pnl.vpath.doStop();//stop the vpath
		//delete it from the server
		String desMac = pnl.vpath.devMac;
		String sockName = pnl.vpath.sockName;
		DalnoVelHelper.doVpathDelete(desMac, sockName, null);
		if(pnl.vpath.type==VPath.TYPE_VCOM) {
			VCom vcom = (VCom)pnl.vpath;
			vcom.doVcomRemove();
		}
		if(pnl.vpath.type==VNet.TYPE_VNET) {
			VNet vnet = (VNet)pnl.vpath;
			vnet.doVNetRemove();
		}
		// To delete VPath
		if(pnl.vpath.type != VPath.TYPE_VPD2D) {
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.del(pnl.vpath);//delete it from local
			vpMan.save();
		}
		// to delete PnlVPath
		pnlVPathList.remove(pnl);
		updatePnlList();
	}
}

package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VCom;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * 通道列表界面
 */
public class DlgVPathList extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private ArrayList<PnlVPath> pnlVPathList = new ArrayList<PnlVPath>();
	private int pnlWidth = 500;
	private int pnlHeight = 75;
	private JPanel panel;
	private JButton btnAddVPath;
	/**
	 * Modal dialog listing the channels of the device with MAC devMac, centred on the caller's
	 * bounds.
	 */
	public DlgVPathList(Rectangle bounds, final String devMac) {
		setTitle(Lang.VPATHLIST[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 537, 470);
		// The first setBounds only fixes the size; this call moves that rectangle to centre on the
		// caller's bounds, so the order matters.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child needs explicit bounds, as the scroll pane below has.
		contentPanel.setLayout(null);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 519, 386);
		contentPanel.add(scrollPane);
		
		panel = new JPanel();
		panel.setBackground(Color.DARK_GRAY);
		panel.setLayout(null);
		scrollPane.setViewportView(panel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnAddVPath = new JButton(Lang.ADDVPATH[Lang.lang]);
				btnAddVPath.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only a non-null newVPath from the edit dialog gets a panel.
						addVPath(devMac);
						
						DevManager devMan = DevManager.sharedInstance();
						Device dev = devMan.findDeviceByMac(devMac);
						if (dev!=null) {
							// More channels are refused once the device holds 5 socket setups,
							// unless it is a GPort product; this is re-checked after every add.
							if(dev.sockSetupList.size()>=5 && !DevType.isGPort(dev.status.productID)){
								btnAddVPath.setEnabled(false);
							}else{
								btnAddVPath.setEnabled(true);
							}
						}
					}
				});
				buttonPane.add(btnAddVPath);
			}
			{
				JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
				btnClose.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				buttonPane.add(btnClose);
			}
		}
		// Must run after btnAddVPath exists, because init enables or disables it.
		init(devMac);
	}
	
	/**
	 * 添加通道
	 * @param devMac
	 */
	private void addVPath(String devMac){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);	
		if (dev!=null) {
			if (DevType.isGPort(dev.status.productID)) {
				DlgVPathEditGprs dlgGprs = new DlgVPathEditGprs(getBounds(), devMac);
				dlgGprs.setVisible(true);
				if (dlgGprs.newVPath!=null) {
					addPnl(dlgGprs.newVPath);
				}
			}else{
				DlgVPathEdit dlg = new DlgVPathEdit(getBounds(), devMac);
				dlg.setVisible(true);
				if(dlg.newVPath != null){
					addPnl(dlg.newVPath);
				}
			}
		}
	}
	
	/**
	 * 初始化，将符合条件的通道显示出来
	 * @param devMac
	 */
	private void init(String devMac){
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(devMac);
		for (int i = 0; i < vpList.size(); i++) {
			VPath vp = vpList.get(i);
			addPnl(vp);
		}
		
		if(devMac!=null){
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);	
			if (dev!=null) {
				if(dev.sockSetupList.size()>=5  && !DevType.isGPort(dev.status.productID)){
					btnAddVPath.setEnabled(false);
				}else{
					btnAddVPath.setEnabled(true);
				}
				// 显示设备作为主设备的VPATHD2D通道
				SockSetup sock = dev.findSockVPMaster();
				if (sock!=null) {
					VPathD2D vdd = new VPathD2D(devMac,sock.name, sock.vpMacList,sock.rout);
					addPnl(vdd);
				}
			}			
		}
	}
	
	// 更新界面
	private void updatePnlList(){
		panel.removeAll();
		int num = pnlVPathList.size();
		for (int i = 0; i < num; i++) {
			PnlVPath pnlVp = pnlVPathList.get(i);
			// Rows are stacked with a 1-pixel gap, so row i sits at y = i*76; the third row starts
			// at 152.
			pnlVp.setBounds(0, i*(pnlHeight+1), pnlWidth, pnlHeight);
			panel.add(pnlVp);
		}
		// The panel has no layout manager, so the scroll extent comes only from this preferred
		// size.
		panel.setPreferredSize(new Dimension(pnlWidth,pnlHeight*num));		
		panel.repaint();
		revalidate();
	}
	
	private void addPnl(VPath vp){
		PnlVPath pnlVp = new PnlVPath(this);
		pnlVp.setVPath(vp);
		pnlVPathList.add(pnlVp);
		updatePnlList();
	}
	
	/**
	 * 删除一个通道
	 * @param pnl
	 */
	public void removePnl(PnlVPath pnl){
		// 删除设备上的相关通道
		if (pnl.vpath!=null) {
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(pnl.vpath.devMac);	
			// D2D通道同时在从设备上删除
			if (pnl.vpath.type==2) {
				SockSetup ss = dev.findSockSetup(pnl.vpath.sockName);
				if (ss.vcomEn==7 && ss.vpMacList!=null) {
					for (int i = 0; i < ss.vpMacList.length; i++) {
						final Device devSlave = devMan.findDeviceByMac(ss.vpMacList[i]);
						if (devSlave!=null && devSlave.isOnline) {
							devSlave.doDelSock(5000, new JcmdCB() {
								@Override
								public void cb(int state) {
									devSlave.deleteSocket();
								}
							}, ss.name);
						}
					}
				}				
			}
			// The delete command answers through the callback later; the steps below do not wait
			// for it.
			if (dev!=null && dev.isOnline) {
				// 设备在线删除
				dev.doDelSock(5000, new JcmdCB() {
					@Override
					public void cb(int state) {
						dev.deleteSocket();
						DlgHelper.udpateDlgAll(dev);
						// Dropping below the channel limit allows adding again.
						btnAddVPath.setEnabled(true);
					}
				}, pnl.vpath.sockName);

			}
		}
		
		// When called from the delete icon this runs on the Swing event thread, so the dialog does
		// not respond during the pause.
		EUtil.sleep(500);
		
		// 删除通道管理者的通道
		String desMac = pnl.vpath.devMac;
		String sockName = pnl.vpath.sockName;
		DalnoVelHelper.doVpathDelete(desMac, sockName, null);
		// Type 0 is a VCom, which also needs its local COM port removed.
		if (pnl.vpath.type==0) {
			VCom vcom = (VCom)pnl.vpath;
			vcom.doVcomRemove();
		}
		
		// D2D channels are not stored in VPathManager, so only the other types are deleted there
		// and saved.
		if (pnl.vpath.type!=2) {
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.del(pnl.vpath);
			vpMan.save();
		}
		
		pnlVPathList.remove(pnl);
		updatePnlList();		
	}
}

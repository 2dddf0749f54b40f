/*
 * Swing panel that shows one virtual path (virtual COM, pass-through socket or device-to-device)
 * as four absolutely positioned labels plus a delete icon. setVPath branches on the path's type
 * and fills HTML templates by placeholder replacement. It also keeps the path object, so
 * updateStatus can rebuild every label from that object's current fields. Pressing and releasing
 * the delete icon opens a confirmation alert and asks the owning DlgVPathList to drop this panel
 * unless the alert was canceled.
 */
package iotservice.ui;

import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VThrough;
import iotservice.main.Resource;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.EUtil;
import util.Lang;

/**
 * 一个通道的显示
 */
public class PnlVPath extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * HTML templates whose %NAME% placeholders are filled by replaceAll chains in setVPath; each
	 * render starts from these unchanged strings.
	 */
	private static String wordVPathName="<html>%VPTYPE%:<font color='blue'>%SOCKNAME%<font></html>";
	private static String wordRoutTo="<html>%ROUTTO%:%SOCKNAME%,%STATE%</html>";
	private static String wordVComInfo="<html>COM%ID%</html>";
	private static String wordVThInfo="<html>%SOCKPROTO%,%ADDR%%PORT%</html>";

	private JLabel lblVPathName;
	private JLabel lblDevMac;
	private JLabel lblVPathInfo;
	private JLabel lblRoutTo;
	/**
	 * Lets the anonymous mouse listener hand this panel to vpList.removePnl.
	 */
	private PnlVPath instance = null;
	private JLabel lblDel;
	
	/**
	 * Stays empty until setVPath runs, so the removal prompt shows an empty name before then.
	 */
	private String vpathName = "";
	
	public VPath vpath=null;
	/**
	 * Create the panel.
	 */
	public PnlVPath(final DlgVPathList vpList) {
		instance = this;
		setLayout(null);
		
		lblVPathName = new JLabel("VCOM:");
		lblVPathName.setFont(new Font("微软雅黑", Font.PLAIN, 18));
		lblVPathName.setBounds(14, 13, 211, 18);
		add(lblVPathName);
		
		lblDevMac = new JLabel("ACCF23000001");
		lblDevMac.setBounds(14, 44, 113, 18);
		add(lblDevMac);
		
		lblVPathInfo = new JLabel("");
		lblVPathInfo.setBounds(139, 38, 268, 35);
		add(lblVPathInfo);
		
		lblRoutTo = new JLabel("Rout to");
		lblRoutTo.setBounds(239, 13, 168, 18);
		add(lblRoutTo);
		
		lblDel = new JLabel("");
		lblDel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The icon is greyed while pressed and restored on release, as press feedback.
				lblDel.setEnabled(false);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				lblDel.setEnabled(true);
				String word = String.format(Lang.ALERTREMOVEVPATH[Lang.lang], vpathName);
				DlgAlert dlg = new DlgAlert(vpList.getBounds(),
						3,Lang.ALERTCONFIRM[Lang.lang], word, null);
				dlg.setVisible(true);
				// The panel is removed only when the alert reports it was not canceled.
				if(!dlg.isCanceled){
					vpList.removePnl(instance);
				}
			}
		});
		lblDel.setHorizontalAlignment(SwingConstants.CENTER);
		lblDel.setIcon(new ImageIcon(Resource.resFold+"del1.png"));
		lblDel.setBounds(443, 13, 43, 49);
		add(lblDel);
	}
	
	/**
	 * 显示一个通道设置的内容
	 * @param vp
	 */
	public void setVPath(VPath vp){
		vpath = vp;
		// Only these three types are rendered; any other type leaves the labels as they were,
		// though vpath and vpathName are still updated.
		if (vp.type==VPath.TYPE_VCOM) {
			VCom vcom = (VCom)vp;
			// Only STATE_CONNECTED2 shows as connected; every other state value shows as
			// disconnected.
			String state = vcom.state==VPath.STATE_CONNECTED2?
					Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang];
			lblVPathName.setText(wordVPathName.replaceAll("%VPTYPE%", Lang.VCOM[Lang.lang])
					.replaceAll("%SOCKNAME%", vcom.sockName));
			lblDevMac.setText(vcom.devMac);
			lblVPathInfo.setText(wordVComInfo.replaceAll("%ID%", ""+vcom.comNo));
			lblRoutTo.setText(wordRoutTo.replaceAll("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replaceAll("%SOCKNAME%", vcom.rout)
					.replaceAll("%STATE%", state));
		}else if(vp.type==VPath.TYPE_VTH){
			VThrough vth = (VThrough)vp;
			String state = vth.state==VPath.STATE_CONNECTED2?
					Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang];
			// Any connType other than the two TCP constants is shown as UDP.
			String connType = "UDP";
			if (vth.connType==VThrough.CONNTYPE_TCP_CLIENT) {
				connType = "TCP_CLIENT";
			}else if(vth.connType==VThrough.CONNTYPE_TCP_SERVER){
				connType = "TCP_SERVER";
			}
			lblVPathName.setText(wordVPathName.replaceAll("%VPTYPE%", Lang.VPATH[Lang.lang])
					.replaceAll("%SOCKNAME%", vth.sockName));
			lblDevMac.setText(vth.devMac);
			lblVPathInfo.setText(wordVThInfo.replaceAll("%SOCKPROTO%", connType)
					.replaceAll("%ADDR%", vth.servAddr+",")
					.replaceAll("%PORT%", ""+vth.servPort));
			lblRoutTo.setText(wordRoutTo.replaceAll("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replaceAll("%SOCKNAME%", vth.rout)
					.replaceAll("%STATE%", state));
			
		}else if(vp.type==VPath.TYPE_VPD2D){
			VPathD2D vdd = (VPathD2D)vp;
			
			lblVPathName.setText(wordVPathName.replaceAll("%VPTYPE%", Lang.VPD2D[Lang.lang])
					.replaceAll("%SOCKNAME%", vdd.sockName));
			lblDevMac.setText(vdd.devMac);
			lblRoutTo.setText(wordRoutTo.replaceAll("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replaceAll("%SOCKNAME%", vdd.rout)
					.replaceAll("%STATE%", ""));
			String info = Lang.VPSLAVE[Lang.lang];
			for (int i = 0; i < vdd.desMacList.length; i++) {
				// The semicolon goes before each MAC only when info is not blank, so the label
				// "Slave" with MACs A and B gives Slave;A;B.
				if (!EUtil.isBlank(info)) {
					info = info+";";
				}
				info = info+vdd.desMacList[i];
			}
			lblVPathInfo.setText(new StringBuilder().append("<html>").append(info).append("</html>").toString());
		}
		
		vpathName = vp.sockName;
		
	}
	
	/**
	 * Shows the path's current state again (DlgVPathList's refresh timer).
	 */
	public void updateStatus(){
		// Before the first setVPath there is nothing to redraw; afterwards the same object is
		// re-read, picking up changed state.
		if (vpath != null) {
			setVPath(vpath);
		}
	}
}

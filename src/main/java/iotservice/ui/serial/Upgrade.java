package iotservice.ui.serial;

import common.Callback;

import iotservice.device.serial.DeviceSerial;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;
import iotservice.ui.Waiting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Modal dialog that shows the product and firmware version read last and starts the module's
 * firmware upgrade (AT+UPGRADE through DeviceSerial.cmd_UPGRADE). The module fetches and writes the
 * firmware itself and restarts when done; the user then reads the parameters again.
 */
public class Upgrade extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private DeviceSerial device;

	public Upgrade(Rectangle bounds, DeviceSerial dev) {
		device = dev;

		setResizable(false);
		setTitle(Lang.UPGRADE[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 340, 160);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		addRow("PID:", device.device.status.productID, 13);
		addRow("VER:", device.device.status.swVer, 47);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.UPGRADE[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doUpgrade();
			}
		});
		buttonPane.add(okButton);
		JButton closeButton = new JButton(Lang.CLOSE[Lang.lang]);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(closeButton);
	}

	/** A label and a read-only field at y. */
	private void addRow(String label, String value, int y) {
		JLabel lbl = new JLabel(label);
		lbl.setBounds(14, y + 3, 72, 18);
		contentPanel.add(lbl);
		JTextField txt = new JTextField(value);
		txt.setEditable(false);
		txt.setBounds(99, y, 221, 24);
		contentPanel.add(txt);
	}

	/**
	 * Any answer to AT+UPGRADE means the module has started; the dialog then closes. No answer, or a
	 * port that is closed or busy, is reported as a failed connection.
	 */
	private void doUpgrade() {
		Waiting.showView(getBounds(), 10000, null, null);
		device.cmd_UPGRADE(new Callback() {
			@Override
			public void cb(boolean state) {
				Waiting.hideView();
				DlgAlert dlg;
				if (state) {
					dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.UPGRADEOK[Lang.lang], null);
				}
				else {
					dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTCONNFAILED[Lang.lang], null);
				}
				dlg.setVisible(true);
				if (state) {
					setVisible(false);
				}
			}
		});
	}
}

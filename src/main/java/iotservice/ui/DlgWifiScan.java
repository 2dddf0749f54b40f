/*
 * Shows the WiFi networks a device reports in a modal dialog and lets the user pick one. The scan
 * runs once 500 ms after the dialog is built, and again on each Scan. Each scan shows Waiting,
 * calls Device.doWifiScan and then refills the table from device.wifiList. Confirm copies the SSID
 * of the chosen row into the caller's DlgEditWifi and closes the dialog.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

import util.EUtil;
import util.Lang;

/**
 * The WiFi networks the device hears (Device.doWifiScan), read on opening and on Scan; Confirm
 * puts the chosen network's SSID into the edit dialog's station SSID.
 */
public class DlgWifiScan extends JDialog {
	private static final long serialVersionUID = 1L;
	private final Device device;
	/**
	 * No cell can be edited, so the table only serves to pick a row. The columns follow the order
	 * each row is built in scan: SSID, RSSI, channel, security.
	 */
	private final DefaultTableModel model = new DefaultTableModel(new String[] {Lang.SSID[Lang.lang], Lang.RSSI[Lang.lang], Lang.CHANNEL[Lang.lang], Lang.SECURITY[Lang.lang]}, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	public DlgWifiScan(Rectangle bounds, final DlgEditWifi editWifi, Device dev) {
		device = dev;
		setTitle(Lang.SCAN[Lang.lang] + " " + Lang.WIFI[Lang.lang]);
		setModal(true);
		setSize(460, 320);
		// setSize fixes the 460x320 size first, so uiBoundFit centres a box of that size on the
		// caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		final JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnScan = new JButton(Lang.SCAN[Lang.lang]);
		btnScan.addActionListener(e -> scan());
		buttonPane.add(btnScan);
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(e -> {
			int row = table.getSelectedRow();
			// If no row is selected, getSelectedRow gives -1 and Confirm only closes, leaving the
			// station SSID unchanged.
			if (row >= 0)
				editWifi.txtStaSsid.setText((String) model.getValueAt(row, 0));
			setVisible(false);
		});
		buttonPane.add(btnConfirm);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(e -> setVisible(false));
		buttonPane.add(btnCancel);
		// The first scan runs on a daemon timer thread, so the constructor returns and the
		// caller's setVisible can block on the modal dialog while the scan starts.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				scan();
			}
		}, 500);
	}

	private void scan() {
		// The 15 s notice outlasts the 10 s command timeout, so the callback normally hides it
		// first.
		Waiting.showView(getBounds(), 15000, this, device.status.mac);
		device.doWifiScan(10000, new JcmdCB() {
			public void cb(int state) {
				Waiting.hideView();
				// On a non-zero state the previous rows are kept.
				if (state != 0) {
					new DlgAlert(getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null).setVisible(true);
					return;
				}
				// The table is cleared only after a successful scan. A missing key gives an empty
				// string or 0 through optString and optInt.
				model.setRowCount(0);
				for (int i = 0; i < device.wifiList.length(); i++) {
					JSONObject ap = device.wifiList.getJSONObject(i);
					model.addRow(new Object[] {ap.optString("SSID"), ap.optInt("RSSI"), ap.optInt("Channel"), ap.optString("Security")});
				}
			}
		});
	}
}

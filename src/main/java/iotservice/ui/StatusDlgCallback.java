package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import util.Lang;

/**
 * The answer to the read a dialog shows: a status dialog's doGetStatus (on opening, Refresh and
 * DlgHelper.updateDlgAll), DlgEdit's doGetConfig on opening. It hides the Waiting view, then fills
 * the dialog; when the device did not answer it alerts and hides the dialog. Runs on the Swing
 * thread, so a device answer never waits on an alert.
 */
public class StatusDlgCallback implements JcmdCB {
	private static Logger logger = Logger.getLogger(StatusDlgCallback.class);
	private final JDialog dlg;
	private final Runnable viewUpdate;
	private final Device device;

	public StatusDlgCallback(DlgStatus dlg, Device dev) {
		this(dlg, dlg::viewUpdate, dev);
	}

	protected StatusDlgCallback(JDialog dlg, Runnable viewUpdate, Device dev) {
		this.dlg = dlg;
		this.viewUpdate = viewUpdate;
		this.device = dev;
	}

	public void cb(final int state) {
		SwingUtilities.invokeLater(() -> {
			Waiting.hideView();
			if (state == 0) {
				viewUpdate.run();
				return;
			}
			logger.warn("Status of " + device.status.mac + " not read: " + state);
			DlgAlert alert = new DlgAlert(dlg.getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
			alert.setVisible(true);
			dlg.setVisible(false);
		});
	}
}

package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.EUtil;
import util.Lang;

/**
 * Export and import of a device's configuration XML from a settings dialog, in DlgEditGprs's flow:
 * a file chosen under <work home>/data/, export under Waiting with an alert of the outcome, import
 * after a confirming alert.
 */
public class CfgXml {

	/**
	 * The XML file the user chose, or null.
	 */
	private static File choose() {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setCurrentDirectory(new File(EUtil.getWorkHome() + "/data/"));
		jfc.setFileFilter(new FileNameExtensionFilter(".xml", "xml"));
		jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
		return jfc.getSelectedFile();
	}

	public static void doExport(final JDialog dlg, Device device) {
		File file = choose();
		if (file == null)
			return;
		String name = file.getAbsolutePath();
		if (!name.endsWith(".xml"))
			name += ".xml";
		Waiting.showView(dlg.getBounds(), 40000, dlg, device.status.mac);
		device.doGetConfigXml(10000, new JcmdCB() {
			public void cb(int state) {
				Waiting.hideView();
				String text = (state == 0) ? Lang.ALERTEXPORTOK[Lang.lang] : Lang.ALERTEXPORTFAIL[Lang.lang];
				new DlgAlert(dlg.getBounds(), 2, Lang.INFOMATION[Lang.lang], text, null).setVisible(true);
			}
		}, name);
	}

	/**
	 * Sends the chosen file to the device once the user confirms; on success tells so, closes dlg
	 * and runs imported.
	 */
	public static void doImport(final JDialog dlg, final Device device, final Runnable imported) {
		final File file = choose();
		if (file == null)
			return;
		String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], file.getName());
		new DlgAlert(dlg.getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {
			public void cb(int state) {
				if (state != 1)
					return;
				device.doSetConfigXml(60000, new JcmdCB() {
					public void cb(int state) {
						if (state == 0) {
							new DlgAlert(dlg.getBounds(), 2, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTIMPORTFINISHED[Lang.lang], null).setVisible(true);
							dlg.setVisible(false);
							imported.run();
						}
					}
				}, file.getAbsolutePath());
			}
		}).setVisible(true);
	}
}

package iotservice.ui;

import iotservice.device.setup.SockSetup;
import iotservice.main.Resource;

import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * A modal dialog that edits the HTTP request of an HTTP socket: type (GET/POST), URL path,
 * version and the other header lines (httpOther, lines joined by CRLF). Confirm writes them into
 * the SockSetup it was given, which the callers (DlgEditGprs, FrameSerialGprs) hand over as a
 * clone and apply on their own confirm; cancel leaves it as it was.
 */
public class DlgHttpHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String[] TYPES = {"GET", "POST"};
	private JComboBox<String> combType;
	private JTextField txtPath;
	private JTextField txtVersion;
	private JTextArea txtOther;

	public DlgHttpHead(Rectangle bounds, final SockSetup sock) {
		setResizable(false);
		setTitle(Lang.HTTPHEAD[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 400, 300);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		JPanel panel = new JPanel(null);
		setContentPane(panel);

		combType = new JComboBox<String>(new DefaultComboBoxModel<String>(TYPES));
		combType.setSelectedIndex("POST".equalsIgnoreCase(sock.httpType) ? 1 : 0);
		txtPath = new JTextField(sock.httpPath == null ? "/" : sock.httpPath);
		txtVersion = new JTextField(EUtil.isBlank(sock.httpVersion) ? "HTTP/1.1" : sock.httpVersion);
		txtOther = new JTextArea(sock.httpOther == null ? "" : sock.httpOther.replace("\r\n", "\n"));
		String[][] labels = {Lang.HTTPTYPE, Lang.HTTPPATH, Lang.HTTPVERSION, Lang.HTTPOTHER};
		for (int i = 0; i < labels.length; i++) {
			JLabel lbl = new JLabel(labels[i][Lang.lang] + ":");
			lbl.setBounds(14, 14 + i * 29, 110, 15);
			panel.add(lbl);
		}
		combType.setBounds(130, 11, 244, 21);
		txtPath.setBounds(130, 40, 244, 21);
		txtVersion.setBounds(130, 69, 244, 21);
		JScrollPane scroll = new JScrollPane(txtOther);
		scroll.setBounds(130, 98, 244, 116);
		panel.add(combType);
		panel.add(txtPath);
		panel.add(txtVersion);
		panel.add(scroll);

		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(e -> {
			if (!updateCheck())
				return;
			sock.httpType = (String) combType.getSelectedItem();
			sock.httpPath = txtPath.getText();
			sock.httpVersion = txtVersion.getText();
			sock.httpOther = txtOther.getText().replace("\n", "\r\n");
			setVisible(false);
		});
		btnConfirm.setBounds(130, 226, 117, 27);
		panel.add(btnConfirm);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(e -> setVisible(false));
		btnCancel.setBounds(257, 226, 117, 27);
		panel.add(btnCancel);
	}

	/**
	 * The path is sent as "path,version" (AT+HTPURL), so neither may hold a comma.
	 */
	private boolean updateCheck() {
		String word = null;
		if (!DlgAlert.textCheckString(txtPath, 1, 99) || txtPath.getText().contains(","))
			word = "Length of Path shall:>0 <=99, without ','";
		else if (!DlgAlert.textCheckString(txtVersion, 1, 20) || txtVersion.getText().contains(","))
			word = "Length of Version shall:>0 <=20, without ','";
		else if (txtOther.getText().length() > 200)
			word = "Length of Header shall:<=200";
		if (word != null)
			DlgAlert.showCheckAlert(word, getBounds());
		return word == null;
	}
}

package iotservice.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import util.EUtil;
import util.Lang;

/**
 * A modal message centred on bounds. Types: 1 alert and 2 information, with one button; 3 a
 * question with confirm and cancel. Confirm calls cb(1); cancel or closing the window sets
 * isCanceled and calls cb(0). Also holds the input checks of the settings dialogs.
 */
public class DlgAlert extends JDialog {
	private static final long serialVersionUID = 1L;
	public boolean isCanceled = false;

	public DlgAlert(Rectangle bounds, int type, String title, String text, final DlgAlertCB cb) {
		setModal(true);
		setTitle(title);
		setSize(360, 160);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel("<html>" + text.replace("<", "&lt;") + "</html>", SwingConstants.CENTER), BorderLayout.CENTER);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnOk = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOk.addActionListener(e -> close(false, cb));
		buttonPane.add(btnOk);
		if (type == 3) {
			JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
			btnCancel.addActionListener(e -> close(true, cb));
			buttonPane.add(btnCancel);
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close(true, cb);
			}
		});
	}

	private void close(boolean canceled, DlgAlertCB cb) {
		isCanceled = canceled;
		setVisible(false);
		if (cb != null)
			cb.cb(canceled ? 0 : 1);
	}

	public static void showCheckAlert(String text, Rectangle bounds) {
		DlgAlert alert = new DlgAlert(bounds, 1, Lang.ALERT[Lang.lang], text, null);
		alert.setVisible(true);
	}

	/**
	 * A whole number from min to max.
	 */
	public static boolean textCheckNumber(JTextField txt, int min, int max) {
		try {
			int v = Integer.parseInt(txt.getText().trim());
			return v >= min && v <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A text of min to max characters.
	 */
	public static boolean textCheckString(JTextField txt, int min, int max) {
		int len = txt.getText().length();
		return len >= min && len <= max;
	}

	/**
	 * A text of min to max characters that is empty or hex (textIsHexString).
	 */
	public static boolean textCheckHexString(JTextField txt, int min, int max) {
		return textCheckString(txt, min, max) && (txt.getText().isEmpty() || textIsHexString(txt));
	}

	/**
	 * An even number of hex digits, at least two, e.g. "0A1B".
	 */
	public static boolean textIsHexString(JTextField txt) {
		return txt.getText().matches("([0-9A-Fa-f]{2})+");
	}
}

/*
 * Because the dialog is modal, the caller's setVisible(true) blocks until Confirm or Cancel hides
 * it. Confirm copies the typed characters into pwd and sets confirmed. Cancel leaves confirmed
 * false and pwd unchanged.
 */
package iotservice.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import util.EUtil;
import util.Lang;

/**
 * Asks for the device password (VpnPasswordCallback); after it closes, confirmed tells whether
 * the user confirmed and pwd holds what was typed.
 */
public class DlgInputPwd extends JDialog {
	private static final long serialVersionUID = 1L;
	public boolean confirmed = false;
	/**
	 * Stays empty unless Confirm was pressed.
	 */
	public String pwd = "";

	public DlgInputPwd(Rectangle bounds) {
		setTitle(Lang.INPUTPWD[Lang.lang]);
		setModal(true);
		setResizable(false);
		setSize(320, 130);
		// setSize runs first, so uiBoundFit centres a known 320 by 130 size on the caller's
		// bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		final JPasswordField txtPwd = new JPasswordField(16);
		JPanel pnl = new JPanel(new FlowLayout());
		pnl.add(new JLabel(Lang.PASSWORD[Lang.lang] + ":"));
		pnl.add(txtPwd);
		getContentPane().add(pnl, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(e -> {
			pwd = new String(txtPwd.getPassword());
			confirmed = true;
			setVisible(false);
		});
		buttonPane.add(btnConfirm);
		// Pressing Enter in the password field triggers Confirm.
		getRootPane().setDefaultButton(btnConfirm);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(e -> setVisible(false));
		buttonPane.add(btnCancel);
	}
}

/*
 * Builds a modal editor for a register-code string, where seven checkboxes each add or strip one
 * %-prefixed token and a text field also allows free typing. Each checkbox handler first reloads
 * registCode from the field, so hand edits made between clicks are kept, then writes its result
 * back to the field. The constructor lays out the widgets and then calls init, which ticks each
 * box whose token is already in the incoming code and enables boxes by device type. Confirm copies
 * the field text into registCode and sets isConfirm, Cancel only clears the flag, and both hide
 * the dialog so the blocked caller resumes.
 */
package iotservice.ui.serial;

import iotservice.device.DevType;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Modal dialog that edits a register code by toggling %-tokens with checkboxes. After it closes,
 * the caller reads registCode and isConfirm.
 */
public class DlgRegistMode extends JDialog{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Uses an absolute layout, set below, so every child must get explicit bounds or it will not
	 * show.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * This field holds the working text. Handlers read from it rather than from registCode,
	 * because the user may have typed in it since the last click.
	 */
	private JTextField textField;
	
	private JCheckBox chckbxIccid;
	private JCheckBox chckbxImei;
	private JCheckBox chckbxGps;
	private JCheckBox chckbxImsi;
	private JCheckBox chckbxVer;
	private JCheckBox chckbxGslq;
	private JCheckBox chckbxMac;
	
	//result
	public String registCode = "";
	/**
	 * registCode is changed by every checkbox click, even when the dialog is later cancelled.
	 * Callers must check isConfirm before using it.
	 */
	public boolean isConfirm = false;
	
	/**
	 * bounds is the area to centre on, and devType picks which boxes init enables. code must not
	 * be null, because init calls indexOf on registCode, which holds code unchanged.
	 */
	public DlgRegistMode(Rectangle bounds, String code, String devType) {
		registCode = code;

		setResizable(false);
		setTitle(Lang.REGISTCODEEDIT[Lang.lang]);
		// Modality makes setVisible(true) block the caller until a button hides the dialog, which
		// is why the result fields can be read right after that call returns.
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 340, 235);
		// The first setBounds supplies the 340x235 size that is passed here. Swapping the two
		// calls would lose that size.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		textField = new JTextField();
		textField.setBounds(14, 13, 294, 24);
		contentPanel.add(textField);
		textField.setColumns(10);
		textField.setText(registCode);
		
		chckbxIccid = new JCheckBox("ICCID");
		chckbxIccid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-reading the field keeps typed text. For example, if the field holds "ID" and
				// IMEI is ticked, indexOf("%IMEI") is negative, so the code becomes "ID%IMEI" and
				// is written back to the field.
				registCode = textField.getText();
				if (chckbxIccid.isSelected()) {
					// A token is appended at the end only when absent, so repeated selection never
					// duplicates it. Unticking uses replace, which removes every occurrence.
					// Matching is by substring, so a token anywhere in a longer text counts as
					// present.
					if (registCode.indexOf("%ICCID") < 0) {
						registCode += "%ICCID";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%ICCID") >= 0) {
						// For example, "%ICCID%IMEI%ICCID" becomes "%IMEI" when ICCID is unticked.
						registCode = registCode.replace("%ICCID", "");
						textField.setText(registCode);
					}
				}
			}
		});
		chckbxIccid.setBounds(14, 53, 94, 27);
		contentPanel.add(chckbxIccid);
		
		chckbxImei = new JCheckBox("IMEI");
		chckbxImei.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxImei.isSelected()) {
					if (registCode.indexOf("%IMEI") < 0) {
						registCode += "%IMEI";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%IMEI") >= 0) {
						registCode = registCode.replace("%IMEI", "");
						textField.setText(registCode);
					}
				}
			}
		});
		chckbxImei.setBounds(114, 53, 94, 27);
		contentPanel.add(chckbxImei);
		
		chckbxGps = new JCheckBox("GPS");
		chckbxGps.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxGps.isSelected()) {
					if (registCode.indexOf("%GPS") < 0) {
						registCode += "%GPS";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%GPS") >= 0) {
						registCode = registCode.replace("%GPS", "");
						textField.setText(registCode);
					}
				}
			}
		});
		// The boxes form a grid with columns at x 14, 114 and 214, 100 pixels apart, and rows at y
		// 53, 85 and 117, 32 pixels apart. GPS ends the first row.
		chckbxGps.setBounds(214, 53, 94, 27);
		contentPanel.add(chckbxGps);
		
		chckbxImsi = new JCheckBox("IMSI");
		chckbxImsi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxImsi.isSelected()) {
					if (registCode.indexOf("%IMSI") < 0) {
						registCode += "%IMSI";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%IMSI") >= 0) {
						registCode = registCode.replace("%IMSI", "");
						textField.setText(registCode);
					}
				}
			}
		});
		// IMSI starts the second row, directly below ICCID.
		chckbxImsi.setBounds(14, 85, 94, 27);
		contentPanel.add(chckbxImsi);
		
		chckbxVer = new JCheckBox("VER");
		chckbxVer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxVer.isSelected()) {
					if (registCode.indexOf("%VER") < 0) {
						registCode += "%VER";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%VER") >= 0) {
						registCode = registCode.replace("%VER", "");
						textField.setText(registCode);
					}
				}
			}
		});
		chckbxVer.setBounds(114, 85, 94, 27);
		contentPanel.add(chckbxVer);
		
		chckbxGslq = new JCheckBox("GSLQ");
		chckbxGslq.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxGslq.isSelected()) {
					if (registCode.indexOf("%GSLQ") < 0) {
						registCode += "%GSLQ";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%GSLQ") >= 0) {
						registCode = registCode.replace("%GSLQ", "");
						textField.setText(registCode);
					}
				}
			}
		});
		chckbxGslq.setBounds(214, 85, 94, 27);
		contentPanel.add(chckbxGslq);
		
		chckbxMac = new JCheckBox("MAC");
		// MAC is alone on the third row, at the first column.
		chckbxMac.setBounds(14, 117, 94, 27);
		contentPanel.add(chckbxMac);
		// The listener is added after placement, unlike the other boxes. This order has no effect
		// on behaviour.
		chckbxMac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registCode = textField.getText();
				if (chckbxMac.isSelected()) {
					if (registCode.indexOf("%MAC") < 0) {
						registCode += "%MAC";
						textField.setText(registCode);
					}
				} else {
					if (registCode.indexOf("%MAC") >= 0) {
						registCode = registCode.replace("%MAC", "");
						textField.setText(registCode);
					}
				}
			}
		});
		
		{
			// The buttons sit in the SOUTH region below the absolutely placed panel.
			// FlowLayout.RIGHT aligns them to the right edge.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The field is read again here, so text typed after the last checkbox
						// click is included in the result.
						isConfirm = true;
						registCode = textField.getText();
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter in the dialog triggers Confirm.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// registCode is left as the handlers last set it. Closing through the
						// window frame calls neither listener; a JDialog hides by default, and
						// isConfirm stays false.
						isConfirm = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
		// This must run after every checkbox exists. setSelected fires no ActionEvent, so syncing
		// the boxes here leaves registCode untouched.
		init(devType);
	}
	
	/**
	 * Two passes. The first sets each box's ticked state from whether its token occurs anywhere in
	 * registCode. The second enables boxes according to devType's capabilities. Each box is set
	 * explicitly in both branches, so the result does not depend on the boxes' previous state.
	 */
	private void init(String devType) {
		if (registCode.indexOf("%ICCID") >= 0) {
			chckbxIccid.setSelected(true);
		} else {
			chckbxIccid.setSelected(false);
		}
		if (registCode.indexOf("%IMEI") >= 0) {
			chckbxImei.setSelected(true);
		} else {
			chckbxImei.setSelected(false);
		}
		
		if (registCode.indexOf("%GPS") >= 0) {
			chckbxGps.setSelected(true);
		} else {
			chckbxGps.setSelected(false);
		}
		if (registCode.indexOf("%IMSI") >= 0) {
			chckbxImsi.setSelected(true);
		} else {
			chckbxImsi.setSelected(false);
		}
		if (registCode.indexOf("%VER") >= 0) {
			chckbxVer.setSelected(true);
		} else {
			chckbxVer.setSelected(false);
		}
		if (registCode.indexOf("%GSLQ") >= 0) {
			chckbxGslq.setSelected(true);
		} else {
			chckbxGslq.setSelected(false);
		}
		if (registCode.indexOf("%MAC") >= 0) {
			chckbxMac.setSelected(true);
		} else {
			chckbxMac.setSelected(false);
		}
		
		// Disabling a box keeps its selected state. A token already in the code stays there and
		// cannot be removed through a disabled box.
		if (DevType.gpsSupport(devType)) {
			chckbxGps.setEnabled(true);
		} else {
			chckbxGps.setEnabled(false);
		}
		// The sense here is inverted compared with the other checks: a type for which isGPort is
		// true gets the MAC box disabled.
		if (DevType.isGPort(devType)) {
			chckbxMac.setEnabled(false);
		} else {
			chckbxMac.setEnabled(true);
		}
		// ICCID, IMEI, IMSI and GSLQ are switched together on mobile-network support. VER is never
		// disabled by init.
		if (DevType.isSupportMobileNet(devType)) {
			chckbxIccid.setEnabled(true);
			chckbxImei.setEnabled(true);
			chckbxImsi.setEnabled(true);
			chckbxGslq.setEnabled(true);
		} else {
			chckbxIccid.setEnabled(false);
			chckbxImei.setEnabled(false);
			chckbxImsi.setEnabled(false);
			chckbxGslq.setEnabled(false);
		}
	}

}

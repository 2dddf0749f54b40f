/*
 * A side dialog for typing commands to a serial device and reading its log. It docks against a
 * given window's bounds: the constructor, doMove and isStick all measure from that window's right
 * edge. Typed text goes to the device's cmdSend from either the Enter key or the Send button. Log
 * text arrives through addLog, which ELog.Log calls on its atHelper field for BOTHLOG messages.
 */
package iotservice.ui.serial;

import common.Callback;

import iotservice.device.serial.DeviceSerial;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import util.Lang;

public class DlgATHelper extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private final JPanel contentPanel = new JPanel();
	
	private JTextField txtCmdSend;
	private JTextArea txtCmdLog;
	/**
	 * Target of every command sent from this dialog; the result passed to each send callback is
	 * ignored.
	 */
	private DeviceSerial device;
	
	/**
	 * Create the dialog.
	 */
	public DlgATHelper(Rectangle bounds, DeviceSerial dev) {
		device = dev;
		
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.ATCMDHELPER[Lang.lang]);
		setBounds(100, 100, 361, 671);
		// Replaces the previous bounds so the dialog's left edge meets the given window's right
		// edge at the same top, e.g. x=100, width=800 puts the dialog at x=900.
		setBounds(bounds.x + bounds.width, bounds.y, 361, 671);
		
		addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {
			
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				
			}
		});
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Absolute positioning: the 290-pixel field plus the 65-pixel button fill the 355-pixel
		// width of the log pane above them.
		contentPanel.setLayout(null);
		
		txtCmdSend = new JTextField();
		txtCmdSend.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The field is cleared before sending, so the typed text is lost even if the send
				// fails.
				if (e.getKeyChar() == '\n') {
					String cmd = txtCmdSend.getText();
					txtCmdSend.setText("");
					
					device.cmdSend(cmd, new Callback() {
						@Override
						public void cb(boolean state) {

						}
					});
				}
			}
		});
		txtCmdSend.setBounds(0, 555, 290, 24);
		contentPanel.add(txtCmdSend);
		txtCmdSend.setColumns(10);
		
		JButton btnSend = new JButton(Lang.SEND[Lang.lang]);
		btnSend.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String cmd = txtCmdSend.getText();
				txtCmdSend.setText("");
				device.cmdSend(cmd, new Callback() {
					@Override
					public void cb(boolean state) {

					}
				});
			}
		});
		btnSend.setActionCommand("Cancel");
		btnSend.setBounds(290, 554, 65, 27);
		contentPanel.add(btnSend);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel.setBounds(0, 586, 355, 50);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JButton btnClear = new JButton(Lang.CLEAR[Lang.lang]);
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				txtCmdLog.setText("");
				txtCmdLog.setCaretPosition(txtCmdLog.getText().length());
			}
		});
		btnClear.setBounds(43, 13, 113, 27);
		panel.add(btnClear);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides instead of disposing, so the log text survives and the same dialog can be
				// shown again.
				setVisible(false);
			}
		});
		btnClose.setBounds(199, 13, 113, 27);
		panel.add(btnClose);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 355, 552);
		contentPanel.add(scrollPane);
		
		txtCmdLog = new JTextArea();
		// Wrapping stands in for the disabled horizontal scroll bar, so long replies stay
		// readable.
		txtCmdLog.setLineWrap(true);
		scrollPane.setViewportView(txtCmdLog);
		
	}

	public void addLog(String log) {
		txtCmdLog.append(log);
		// Moving the caret to the end scrolls the view to the newest text.
		txtCmdLog.setCaretPosition(txtCmdLog.getText().length());
	}

	/**
	 * Re-docks at the given window's right edge and keeps the dialog's current size.
	 */
	public void doMove(Rectangle bounds) {
		Rectangle b = getBounds();
		setBounds(bounds.x + bounds.width, bounds.y, b.width, b.height);
	}

	/**
	 * True when the given window's right edge lies 0 to 100 pixels right of this dialog's left
	 * edge and its top lies 0 to 100 pixels below this dialog's top. With the dialog at (900, 50),
	 * a window at x=100, width=850, y=120 returns true.
	 */
	public boolean isStick(Rectangle bounds) {
		Rectangle b = getBounds();
		if (bounds.x + bounds.width >= b.x 
				&& (bounds.x + bounds.width <= b.x + 100) 
				&& bounds.y >= b.y
				&& bounds.y <= b.y + 100) {
			return true;
		}
		return false;
	}
	
}

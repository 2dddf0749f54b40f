package iotservice.ui.stun;

import iotservice.itf.stun.client.ToolClient;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.EUtil;

/**
 * The device's command line on one key: a typed line goes to the device through the tunnel in
 * the key's data frame (0xFE 0xFF, key id, flag 1, 2-byte big-endian length, the line and CR LF);
 * the device's answers (frames on the key) are shown below the line sent.
 */
public class PnlStunCli extends PnlStun {
	private static final long serialVersionUID = 1L;
	private int id;
	private JTextArea taCli;
	private JTextField txtCmd;

	public PnlStunCli(String pnlName, int id) {
		super(pnlName);
		this.pnlName = pnlName;
		this.id = id;
		setLayout(null);

		JLabel lblCli = new JLabel("Command line:");
		lblCli.setBounds(14, 0, 734, 18);
		add(lblCli);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBounds(14, 25, 757, 325);
		add(scrollPane);

		taCli = new JTextArea();
		taCli.setLineWrap(true);
		taCli.setEditable(false);
		taCli.setBackground(Color.WHITE);
		scrollPane.setViewportView(taCli);

		txtCmd = new JTextField();
		txtCmd.setBounds(14, 364, 553, 24);
		txtCmd.addActionListener(e -> doSendCmd());
		add(txtCmd);

		JButton btnSend = new JButton("Send");
		btnSend.setBounds(577, 363, 92, 27);
		btnSend.addActionListener(e -> doSendCmd());
		add(btnSend);

		JButton btnClear = new JButton("Clear");
		btnClear.setBounds(679, 363, 92, 27);
		btnClear.addActionListener(e -> taCli.setText(""));
		add(btnClear);
	}

	private void doSendCmd() {
		byte[] line = (txtCmd.getText() + "\r\n").getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(6 + line.length);
		frame.put((byte)0xfe).put((byte)0xff).put((byte)id).put((byte)1).putShort((short)line.length).put(line);
		ToolClient.sharedInstance().doSend(frame.array());
		addSendStr(line);
		txtCmd.setText("");
	}

	@Override
	public void setFocus() {
		txtCmd.requestFocusInWindow();
	}

	@Override
	public void addSendStr(byte[] b) {
		taCli.append("> " + EUtil.byteToString(b, "utf-8"));
		taCli.setCaretPosition(taCli.getText().length());
	}

	@Override
	public void addRecvStr(byte[] b) {
		taCli.append(EUtil.byteToString(b, "utf-8"));
		taCli.setCaretPosition(taCli.getText().length());
	}
}

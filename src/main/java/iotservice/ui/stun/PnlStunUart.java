/*
 * Shows traffic in two read-only areas, sent bytes on top and received bytes below, sharing one
 * set of options. Both directions format data the same way as UTF-8 text or hex with an optional
 * timestamp, and both append to the same log file, so the file interleaves sends and receives in
 * call order.
 */
package iotservice.ui.stun;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import util.EUtil;
import util.MFileAppend;

public class PnlStunUart extends PnlStun {

	private static final long serialVersionUID = 1L;
	private JTextArea taRecv;
	private JTextArea taSend;
	
	private JScrollPane scrollPane;
	private JScrollPane scrollPaneRecv;
	private JButton btnClear;
	private JCheckBox chckSaveTo;
	private JTextField txtSaveFile;
	private JCheckBox chckHex;
	private JCheckBox chckShowTime;
	/**
	 * Create the panel.
	 */
	public PnlStunUart(String pnlName, int id) {
		super(pnlName);
		setBackground(UIManager.getColor("Button.background"));
		this.pnlName = pnlName;
		setLayout(null);
		
		scrollPaneRecv = new JScrollPane();
		scrollPaneRecv.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The receive area sits below the send area (y 200 vs 25), each 150 pixels tall.
		scrollPaneRecv.setBounds(14, 200, 757, 150);
		add(scrollPaneRecv);
		
		taRecv = new JTextArea();
		scrollPaneRecv.setViewportView(taRecv);
		taRecv.setLineWrap(true);
		taRecv.setBackground(Color.WHITE);
		taRecv.setEditable(false);
		
		scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBounds(14, 25, 757, 150);
		add(scrollPane);
		
		taSend = new JTextArea();
		scrollPane.setViewportView(taSend);
		taSend.setLineWrap(true);
		taSend.setBackground(Color.WHITE);
		taSend.setEditable(false);
		
		JLabel lblSend = new JLabel("Send:");
		lblSend.setBackground(Color.WHITE);
		lblSend.setBounds(14, 0, 734, 18);
		add(lblSend);
		JLabel lblRecv = new JLabel("Recv:");
		lblRecv.setBounds(14, 180, 734, 18);
		add(lblRecv);
		
		btnClear = new JButton("Clear");
		// Clears both areas on screen; the log file is left untouched.
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taSend.setText("");
				taSend.setCaretPosition(taSend.getText().length());
				taRecv.setText("");
				taRecv.setCaretPosition(taRecv.getText().length());
			}
		});
		btnClear.setBounds(679, 363, 92, 27);
		add(btnClear);
		
		chckSaveTo = new JCheckBox("Save To:");
		// Choosing a file truncates it by deleting and recreating it; unchecking only stops
		// writing and keeps the path shown.
		chckSaveTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(chckSaveTo.isSelected()) {
					String file = EUtil.fileChoose("data", "");
					if(!EUtil.isBlank(file)) {
						EUtil.fileRemove(file);
						EUtil.fileCreate(file);
						txtSaveFile.setText(file);
					}
				}
			}
		});
		chckSaveTo.setBounds(10, 363, 92, 27);
		add(chckSaveTo);
		
		txtSaveFile = new JTextField();
		txtSaveFile.setBounds(112, 364, 348, 24);
		add(txtSaveFile);
		txtSaveFile.setColumns(10);
		
		chckHex = new JCheckBox("Hex");
		chckHex.setBounds(470, 363, 64, 27);
		add(chckHex);
		
		chckShowTime = new JCheckBox("Show Time");
		chckShowTime.setBounds(540, 363, 114, 27);
		add(chckShowTime);
	}
	
	/**
	 * Formats outgoing bytes, appends them to the send area and scrolls to the end so the newest
	 * data stays visible.
	 */
	public void addSendStr(byte[] b) {
		String strH = "";
		String strT = "";
		if(chckShowTime.isSelected()){
			strH = "["+ EUtil.getTimeMsString()+"]";
			strT = "\n";
		}
		
		String str;
		if(chckHex.isSelected()) {
			str = EUtil.printByte(b);
		} else {
			str = EUtil.byteToString(b, "utf-8");
		}
		taSend.append(strH+str+strT);	
		taSend.setCaretPosition(taSend.getText().length());
		
		String file = txtSaveFile.getText();
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH+str+strT);
			ma.close();
		}
	}
	
	/**
	 * Mirrors addSendStr for incoming bytes, writing to the receive area; the log gets no marker
	 * telling the two directions apart.
	 */
	public void addRecvStr(byte[] b) {
		String strH = "";
		String strT = "";
		if(chckShowTime.isSelected()){
			strH = strH + "["+ EUtil.getTimeMsString()+"]";
			strT = "\n";
		}
		
		String str;
		if(chckHex.isSelected()) {
			str = EUtil.printByte(b);
		} else {
			str = EUtil.byteToString(b, "utf-8");
		}
		taRecv.append(strH+str+strT);	
		taRecv.setCaretPosition(taRecv.getText().length());
		
		String file = txtSaveFile.getText();
		// Appends only while the box is checked and the file exists, reopening and closing the
		// file on every call.
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH+str+strT);
			ma.close();
		}
	}
	
	
}

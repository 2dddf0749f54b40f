/*
 * Shows outgoing bytes in a read-only area as UTF-8 text or hex, optionally timestamped, and can
 * append the same text to a file. Received bytes are ignored here.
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

import util.EUtil;
import util.MFileAppend;

public class PnlStunOther extends PnlStun {

	private static final long serialVersionUID = 1L;
	private JTextArea taSend;
	
	private JTextField txtSaveFile;
	private JCheckBox chckSaveTo;
	private JCheckBox chckHex;
	private JCheckBox chckShowTime;
	
	/**
	 * Create the panel.
	 */
	public PnlStunOther(String pnlName, int id) {
		super(pnlName);
		this.pnlName = pnlName;
		setLayout(null);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBounds(14, 25, 757, 325);
		add(scrollPane);
		
		taSend = new JTextArea();
		taSend.setLineWrap(true);
		taSend.setEditable(false);
		taSend.setBackground(Color.WHITE);
		scrollPane.setViewportView(taSend);
		
		
		JLabel label = new JLabel("Send:");
		label.setBackground(Color.WHITE);
		label.setBounds(14, 0, 734, 18);
		add(label);
		
		chckSaveTo = new JCheckBox("Save To:");
		// Picking a file deletes and recreates it, so each log starts empty; unchecking only stops
		// writing and keeps the path.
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
		txtSaveFile.setColumns(10);
		txtSaveFile.setBounds(112, 364, 348, 24);
		add(txtSaveFile);
		
		chckHex = new JCheckBox("Hex");
		chckHex.setBounds(470, 363, 64, 27);
		add(chckHex);
		
		chckShowTime = new JCheckBox("Show Time");
		chckShowTime.setBounds(540, 363, 114, 27);
		add(chckShowTime);
		
		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				taSend.setText("");
				// Moves the caret to the end of the now-empty text so later appends keep scrolling
				// into view.
				taSend.setCaretPosition(taSend.getText().length());
				
			}
		});
		btnClear.setBounds(679, 363, 92, 27);
		add(btnClear);
	}
	
	public void addSendStr(byte[] b){
		String strH = "";
		String strT = "";
		// With Show Time each chunk becomes "[time]data" plus a newline; without it consecutive
		// chunks run together on one line.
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
		// Writes only while the box is checked and the path names an existing file; each call
		// opens, appends and closes the file.
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH+str+strT);
			ma.close();
		}
	}
	
	/**
	 * Received data is not shown in this panel.
	 */
	public void addRecvStr(byte[] b){
		
	}
}

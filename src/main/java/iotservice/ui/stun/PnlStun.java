package iotservice.ui.stun;

import javax.swing.JPanel;

/**
 * Base panel for data monitors. Here addSendStr and addRecvStr do nothing, and the constructor
 * does not store pnlName.
 */
public class PnlStun extends JPanel {
	private static final long serialVersionUID = 1L;
	public String pnlName;
	
	public PnlStun(String pnlName) {
	}
	/** Gives the keyboard focus to the panel's input, for panels that have one. */
	public void setFocus() {
	}
  //Send String out
	public void addSendStr(byte[] b) {
		
	}//Received string
	public void addRecvStr(byte[] b) {
		
	}
}

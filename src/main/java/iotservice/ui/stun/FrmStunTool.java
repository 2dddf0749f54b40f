/*
 * Swing window that opens a STUN tunnel to one device and shows each device key as a tab fed by
 * tunnel traffic. The constructor builds the layout, then init() shows both NAT types and starts a
 * one-second timer. The timer animates the status label, times out connects, retries after
 * disconnects and refreshes the Connect button. The listener handles two kinds of incoming data.
 * Messages that start with "@" plus the client secret are parsed as JSON in-band commands, and
 * these fill devKeys and the check boxes. Framed binary data goes to the panel whose key id
 * matches, and stunState and the counters are shared by the listener, the timer and the connect
 * path.
 */
package iotservice.ui.stun;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.stun.client.ToolClient;
import iotservice.main.Resource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class FrmStunTool extends JFrame {
	private static final String   COLOR_RED		= "#EA0000";
	private static final String   COLOR_BROWN	= "#F75000";
	private static final String   COLOR_GREEN	= "#82D900";
	/**
	 * Connection states held in stunState. It starts at STATE_DEV_UNKNOWN and becomes
	 * STATE_DISCONNECT once the device reports a NAT type other than UNKNOWN. STATE_RECONNECT
	 * hands a retry over to the timer.
	 */
	private static final int STATE_DEV_UNKNOWN = 0;
	private static final int STATE_DISCONNECT  = 1;
	private static final int STATE_CONNECTING  = 2;
	private static final int STATE_CONNECTED1  = 3;
	private static final int STATE_CONNECTED2  = 4;
	private static final int STATE_RECONNECT   = 5;
	private static final long serialVersionUID = 1L;
	private JPanel 			contentPane;
	private JLabel			lblThisNatType;
	private JLabel			lblDevState;
	private JTabbedPane 	tabbedPane;
	private JButton btnConnect;
	private Device			device;
	/**
	 * key pannel check box
	 */
	private JPanel 			pnlKeys;
	/**
	 * Ten boxes are created up front and reused. checkBoxUpdate relabels them from devKeys, and
	 * their text is also the key name sent in set/unset commands.
	 */
	private ArrayList<JCheckBox> 	chckKeys 	= new ArrayList<JCheckBox>();

	/**
	 * Receives status strings and payloads from the shared ToolClient, and is registered only
	 * after the device accepts a connect request.
	 */
	private ToolClient.ToolClientListenning toolClientListen = new ToolClient.ToolClientListenning() {
		@Override
		public void didStateUpdate(String state) {
			// Strings are matched case-insensitively, and any string not listed here is ignored.
			// On "Connected2" the key list is requested and the failure count is cleared.
			if(state.equalsIgnoreCase("Connected2")){
				lblDevState.setText("<html><font color="+COLOR_GREEN+">Stun is Connected!</></html>");
				inBandCmdGetKeys();
				stunState=STATE_CONNECTED2;
				connFailTimes=0;
			}else if(state.equalsIgnoreCase("Connected1")){
				lblDevState.setText("<html><font color="+COLOR_BROWN+">Send Hello 2....</></html>");
				stunState=STATE_CONNECTED1;
			}else if(state.equalsIgnoreCase("Start Connect")){
				lblDevState.setText("<html><font color="+COLOR_BROWN+">Start Connect....</></html>");
				stunState=STATE_CONNECTING;
				startConnTime = EUtil.getNowMillis();
			}else if(state.equalsIgnoreCase("Recv Hello")){
				lblDevState.setText("<html><font color="+COLOR_BROWN+">Recv Hello....</></html>");
			}else if(state.equalsIgnoreCase("Send Hello")){
				lblDevState.setText("<html><font color="+COLOR_BROWN+">Send Hello....</></html>");
			}else if(state.equalsIgnoreCase("Disconnect")){
				lblDevState.setText("<html><font color="+COLOR_RED+">Disconnect!</></html>");
				btnConnect.setEnabled(true);
				// Each disconnect counts as a failure. With fewer than three, the state becomes
				// STATE_RECONNECT so the timer retries; on the third the state stays
				// STATE_DISCONNECT.
				connFailTimes++;
				if(connFailTimes>=3){
					stunState=STATE_DISCONNECT;
				}else{
					stunState=STATE_RECONNECT;
				}
			}
		}

		@Override
		public void didRecv(byte[] bRecv) {
			ToolClient tc = ToolClient.sharedInstance();
			String cmdHead = "@"+tc.getSecret();
			String msg = EUtil.byteToString(bRecv, "utf-8");
			// Only a message that begins exactly with the prefix counts as an in-band command, and
			// the prefix is stripped before parsing.
			if(msg!=null && msg.indexOf(cmdHead)==0){
				msg = msg.substring(cmdHead.length());
				inBandCmdParse(msg);	
			}else{
				System.out.println("Stun Recv:"+bRecv.length);
				// A frame is FE FF, an id byte, a flag byte whose low bit chooses receive (0) or
				// send (1), a big-endian 16-bit length, then the payload. For example, FE FF 02 01
				// 00 03 xx xx xx gives id 2, flag 1 and len 3, so three bytes go to addSendStr of
				// the panel for key id 2.
				if(bRecv.length>=6 && (bRecv[0]&0xff)==0xfe && (bRecv[1]&0xff)==0xff){
					int id = bRecv[2]&0xff;
					int flag = bRecv[3]&1;
					int len = ((bRecv[4]<<8) & 0xff00) | (bRecv[5]&0xff);
					// Frames whose declared length runs past the received bytes are dropped
					// instead of copied.
					if(len > bRecv.length-6){
						return;
					}
					byte[] data = new byte[len];
					System.arraycopy(bRecv, 6, data, 0, len);
					PnlStun pnl = getPnl(id);
					if(pnl!=null){
						if(flag==0)
							pnl.addRecvStr(data);
						else
							 pnl.addSendStr(data);
					}	
				}		
			}			
		}
	};

	/**
	 * Create the frame.
	 */
	public FrmStunTool(Rectangle bounds,Device dev) {
		// Emptying both traversal key sets makes Tab and Shift+Tab reach components as ordinary
		// key events instead of moving focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);
		// Closing only hides the frame. The timer then cancels itself on its next tick because
		// isVisible() is false.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		device = dev;
		setTitle("Stun Tunnel");
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 790, 640);
		// The default 790x640 size is passed with the centre of the caller's bounds to
		// EUtil.uiBoundFit, and its result becomes the final bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{0, 0};
		// Rows are a 60 px status bar, a 70 px key area and the tabbed pane. The tabbed pane has
		// the only non-zero row weight, so it takes all extra height.
		gbl_contentPane.rowHeights = new int[]{60, 70, 0, 0};
		gbl_contentPane.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);

		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		contentPane.add(panel, gbc_panel);
		SpringLayout sl_panel = new SpringLayout();
		panel.setLayout(sl_panel);
		
		lblThisNatType = new JLabel("New label");
		sl_panel.putConstraint(SpringLayout.NORTH, lblThisNatType, 13, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, lblThisNatType, 14, SpringLayout.WEST, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblThisNatType, 46, SpringLayout.NORTH, panel);
		panel.add(lblThisNatType);
		
		lblDevState = new JLabel("New label");
		sl_panel.putConstraint(SpringLayout.NORTH, lblDevState, 13, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, lblDevState, 335, SpringLayout.WEST, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblDevState, 46, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.EAST, lblDevState, 650, SpringLayout.WEST, panel);
		panel.add(lblDevState);
		
		btnConnect = new JButton("Connect");
		sl_panel.putConstraint(SpringLayout.NORTH, btnConnect, 16, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.EAST, btnConnect, -14, SpringLayout.EAST, panel);
		btnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doDeviceConnect();
			}
		});
		panel.add(btnConnect);
		
		pnlKeys = new JPanel();
		// A null layout is used so each check box sits at the exact position given by setBounds.
		pnlKeys.setLayout(null);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		contentPane.add(pnlKeys, gbc_panel_1);
		
		ActionListener chckListener = new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = (JCheckBox)e.getSource();
				String name = source.getText();
				// Selecting a box opens its tab and sends a set-key command, and clearing it
				// reverses both. The box text is the key name.
				if(source.isSelected()){
					addPnl(name);
					inBandCmdSetKey(name);
				}else{
					delPnl(name);
					inBandCmdUnsetKey(name);
				}					
			}
		};
		
		// add check boxes
		int px=10;
		int py=9;
		int w=150;
		int h=27;
		// The boxes form two rows of five at x = 10 + 150*i, with the first row at y 9 and the
		// second at y 41. For example, key3 sits at x 460, y 9 and key8 at x 460, y 41.
		for(int i =0;i<5;i++){
			JCheckBox chckKey = new JCheckBox("key"+i);
			chckKey.setBounds(px+w*i, py, w, h);
			chckKey.addActionListener(chckListener);
			chckKeys.add(chckKey);
			pnlKeys.add(chckKey);
		}	
		py=41;
		for(int i =0;i<5;i++){
			JCheckBox chckKey = new JCheckBox("key"+(5+i));
			chckKey.setBounds(px+w*i, py, w, h);
			chckKey.addActionListener(chckListener);
			chckKeys.add(chckKey);
			pnlKeys.add(chckKey);
		}
		// All boxes stay hidden until a key list arrives and checkBoxUpdate shows one box per key.
		for(int i=0;i<chckKeys.size();i++){
			chckKeys.get(i).setVisible(false);
		}	
		
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 2;
		contentPane.add(tabbedPane, gbc_tabbedPane);
		
		addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// On close, every selected key is collected and unset in a single command, and the
				// command is skipped when nothing is selected.
				ArrayList<String> keysArr = new ArrayList<String>();
				for(int i =0;i<chckKeys.size();i++){
					JCheckBox chck = chckKeys.get(i);
					if(chck.isSelected()){
						keysArr.add(chck.getText());
					}
				}
				if(keysArr.size()>0){
					String[] keys = new String[keysArr.size()];
					for(int i=0;i<keysArr.size();i++){
						keys[i]= keysArr.get(i);
					}
					inBandCmdUnsetKeys(keys);
				}
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
		
		init();		
	}
	
	/**
	 * Nothing is added when the name is not in devKeys. The panel type is chosen by lower-case
	 * substring, so "uart" gives a UART panel and "cli" or "at" anywhere gives a CLI panel. For
	 * example, "Data" becomes "data", which contains "at".
	 */
	private void addPnl(String name){
		DevKey dk = findInDevKeys(name);
		if(dk!=null){
			if(name.toLowerCase().indexOf("uart")>=0){
				PnlStunUart pnl = new PnlStunUart(dk.key,dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}else if(name.toLowerCase().indexOf("cli")>=0 || name.toLowerCase().indexOf("at")>=0){
				PnlStunCli pnl = new PnlStunCli(dk.key,dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}else{
				PnlStunOther pnl = new PnlStunOther(dk.key,dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}
		}
	}
	
	/**
	 * Removes the first tab whose pnlName equals the name, and the loop stops there.
	 */
	private void delPnl(String name){
		int num=tabbedPane.getComponentCount();
		for(int i=0;i<num;i++){
			PnlStun pnl = (PnlStun)tabbedPane.getComponent(i);
			if(pnl.pnlName.equals(name)){
				tabbedPane.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Maps a frame id to its key through devKeys, then finds the tab whose pnlName equals that
	 * key. Returns null if either lookup fails.
	 */
	private PnlStun getPnl(int id){
		DevKey dk = findInDevKeys(id);
		if(dk!=null){
			int num=tabbedPane.getComponentCount();
			for(int i=0;i<num;i++){
				PnlStun pnl = (PnlStun)tabbedPane.getComponent(i);
				if(pnl.pnlName.equals(dk.key)){
					return pnl;
				}
			}
			return null;
		}else{
			return null;
		}		
	}
	
	/**
	 * The button is disabled when the device NAT type is still null, when either side is UNKNOWN,
	 * UDP-blocked or firewalled, or while a connect is in progress or connected. Otherwise it is
	 * enabled.
	 */
	private void btnStateUpdate(){
		ToolClient tc = ToolClient.sharedInstance();
		String thisState = tc.getNatState().toUpperCase();
		if(tc.devNatType==null){
			btnConnect.setEnabled(false);	
			return;
		}
		if( thisState.equals("UNKNOWN") || 
			thisState.equals("IP_TYPE_UDPBLOCKED") ||
			thisState.equals("IP_TYPE_FIREWALL") ||
			tc.devNatType.equalsIgnoreCase("UNKNOWN") || 
			tc.devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") ||
			tc.devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")){			
			btnConnect.setEnabled(false);			
		}else if(stunState == STATE_CONNECTING ||
				 stunState == STATE_CONNECTED2 ||
				 stunState == STATE_CONNECTED1){
			btnConnect.setEnabled(false);
		}else{
			btnConnect.setEnabled(true);
		}
	}
	
	private void thisNatUpdate(){
		ToolClient tc = ToolClient.sharedInstance();
		String thisState = tc.getNatState();
		if(thisState.equalsIgnoreCase("UNKNOWN") || 
		   thisState.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") ||
		   thisState.equalsIgnoreCase("IP_TYPE_FIREWALL")){			
			// Red marks an unusable local NAT, brown a symmetric NAT, and green any other type.
			thisState = "<font color="+COLOR_RED+">" +thisState + "</>";			
		}else if(thisState.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT")){
			thisState = "<font color="+COLOR_BROWN+">" +thisState + "</>";	
		}else{
			thisState = "<font color="+COLOR_GREEN+">" +thisState + "</>";	
		}
		lblThisNatType.setText("<html>IOTService NatType:"+thisState+"</html>");
	}
	
	private void getDeviceNatState(){
		// 5000 is passed as it is in doStunConn. Callback state 0 is the only case that reads
		// devNatType; any other state shows the no-reply message.
		device.doStunInfo(5000,new JcmdCB() {	
			@Override
			public void cb(int state) {
				ToolClient tc = ToolClient.sharedInstance();
				if(state==0)
				{	
					// The device NAT label is written only while the state is still unknown, so it
					// never overwrites the connection progress text.
					if(stunState == STATE_DEV_UNKNOWN){
						String strState = "";
						if(tc.devNatType.equalsIgnoreCase("UNKNOWN") || 
						   tc.devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") ||
						   tc.devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")){			
							strState = "<font color="+COLOR_RED+">" +tc.devNatType + "</>";			
						}else if(tc.devNatType.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT")){
							strState = "<font color="+COLOR_BROWN+">" +tc.devNatType + "</>";	
						}else if(tc.devNatType.equalsIgnoreCase("NAT_TYPE_PORTRESTRICTCONE")){
							// A port-restricted cone shows green only when devCanScan is set, and
							// brown otherwise.
							if(!tc.devCanScan){
								strState = "<font color="+COLOR_BROWN+">" +tc.devNatType + "</>";
							}else{
								strState = "<font color="+COLOR_GREEN+">" +tc.devNatType + "</>";	
							}
							
						}else{
							strState = "<font color="+COLOR_GREEN+">" +tc.devNatType + "</>";	
						}
						lblDevState.setText("<html>Device NatType:"+strState+"</html>");
						if(!tc.devNatType.equalsIgnoreCase("UNKNOWN") && stunState==STATE_DEV_UNKNOWN ){
							stunState=STATE_DISCONNECT;
						}
					}
				}else{					
					lblDevState.setText("<html><font color="+COLOR_RED+">No Reply from Device (Stun Info)!</></html>");
				}	
			}
		});			 
	}
	
	private void doDeviceConnect(){
		// The state and its start time are set first so the button stays disabled during the
		// relogin and the device round trip, and the 240 s timeout counts from here.
		stunState=STATE_CONNECTING;
		startConnTime = EUtil.getNowMillis();
		ToolClient tc = ToolClient.sharedInstance();
		System.out.println("conn_1");		
		tc.doRelogin();
		System.out.println("conn_2");
		// The listener is registered and doConnect is called with the device MAC only when the
		// callback reports state 0. Any other state leaves STATE_CONNECTING until the 240 s
		// timeout.
		device.doStunConn(true,5000,new JcmdCB() {	
			@Override
			public void cb(int state) {
				if(state==0){
					ToolClient tc = ToolClient.sharedInstance();
					tc.setListen(toolClientListen);
					tc.doConnect(device.status.mac);	
				}
			}
		});	
		System.out.println("conn_2_1");
	}
	
	private void init(){
		// Shows the local NAT type, asks the device for its NAT type, then starts the timer that
		// repeats both until they are known.
		thisNatUpdate();
		getDeviceNatState();
		startTimer();
	}
	/**
	 * Shared by the listener, the device callbacks and the timer thread.
	 */
	private int stunState=STATE_DEV_UNKNOWN;
	/**
	 * Counts consecutive timer ticks spent in STATE_RECONNECT, and is cleared by any tick in
	 * another known state.
	 */
	private int reconnTime=0;
	/**
	 * Counts disconnects since the last Connected2.
	 */
	private int connFailTimes=0;
	/**
	 * Start of the current connect attempt, checked by the timer against the 240 s limit.
	 */
	private long startConnTime=0;
	/**
	 * Kept as a field because it is reassigned, and a reassigned local could not be read by the
	 * lambda below.
	 */
	String devShowWord="";
	/**
	 * Runs every second after a one-second delay, and stops for good the first time it finds the
	 * frame hidden.
	 */
	private void startTimer(){
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {							
			@Override
			public void run() {
				if(isVisible()){
					if(lblThisNatType.getText().indexOf("UNKNOWN")>=0){
						thisNatUpdate();
					}
					
					devShowWord = lblDevState.getText();
					// Progress texts end in dots followed by a spinner that turns "./" → ".--" →
					// ".\" → ".|" → "./" on each tick. The first tick turns a plain "...." into
					// ".../". For example, "Send Hello...." becomes "Send Hello.../", then "Send
					// Hello...--".
					if(devShowWord.indexOf("Hello")>=0 || 
					   devShowWord.indexOf("Start")>=0){
						if(devShowWord.indexOf("./")>=0){
							devShowWord = devShowWord.replace("./",".--");
						}else if(devShowWord.indexOf(".--")>=0){
							devShowWord = devShowWord.replace(".--",".\\");
						}else if(devShowWord.indexOf(".\\")>=0){
							devShowWord = devShowWord.replace(".\\",".|");
						}else if(devShowWord.indexOf(".|")>=0){
							devShowWord = devShowWord.replace(".|","./");
						}else if(devShowWord.indexOf("....")>=0){
							devShowWord = devShowWord.replace("....",".../");
						}
						SwingUtilities.invokeLater(()-> lblDevState.setText(devShowWord) );
					}
					
					if(stunState==STATE_CONNECTING){
						long now = EUtil.getNowMillis();
						// A connect that has not reached another state after 240 s is shown as a
						// disconnect.
						if((now-startConnTime)>240*1000){
							lblDevState.setText("<html><font color="+COLOR_RED+">Disconnect!</></html>");
							stunState=STATE_DISCONNECT;
						}
					}
					if(stunState==STATE_DEV_UNKNOWN){
						getDeviceNatState();
					}else if(stunState==STATE_RECONNECT){
						reconnTime++;
						// After more than three ticks in a row in STATE_RECONNECT the retries
						// stop. Otherwise the NAT info is refreshed and a new connect starts after
						// a one-second pause.
						if(reconnTime>3){
							stunState=STATE_DISCONNECT;
						}else{
							getDeviceNatState();
							EUtil.sleep(1000);	
							doDeviceConnect();
						}
					}else{
						reconnTime=0;
					}				
					btnStateUpdate();
				}else{
					timer.cancel();
				}				
			}
		}, 1000, 1000);	
	}
	
	/**
	 * One key reported by the device, pairing the frame id used in binary data with the key name
	 * shown on boxes and tabs.
	 */
	class DevKey{
		int id;
		String key;
		public DevKey(int id,String key){
			this.id = id;
			this.key = key;
		}
	}
		
	/**
	 * Send getKeys command
	 */
	private void inBandCmdGetKeys(){
		// A one-shot timer sends the request 500 ms later, and cancelling inside run() ends that
		// timer's thread after the single send.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {							
			@Override
			public void run() {
				timer.cancel();
				String cmd = "{\"cid\":1001}";
				ToolClient tc = ToolClient.sharedInstance();	
				cmd = "@"+tc.getSecret()+cmd;
				tc.doSend(cmd.getBytes());
			}
		}, 500);		
	}
	/**
	 * Send setKey command
	 * @param key     
	 */
	private void inBandCmdSetKey(String key){
		// The key name is inserted into the JSON text as-is, with no escaping.
		String cmd = "{\"cid\":1003,\"setKeys\":[\"$key$\"]}".replace("$key$", key);
		ToolClient tc = ToolClient.sharedInstance();	
		cmd = "@"+tc.getSecret()+cmd;
		tc.doSend(cmd.getBytes());
	}
	
	/**
	 * Send unSetKey command
	 * @param key
	 */
	private void inBandCmdUnsetKey(String key){
		String cmd = "{\"cid\":1003,\"unSetKeys\":[\"$key$\"]}".replace("$key$", key);
		ToolClient tc = ToolClient.sharedInstance();	
		cmd = "@"+tc.getSecret()+cmd;
		tc.doSend(cmd.getBytes());
	}
	/**
	 * Send more unSetKey command
	 * @param keys
	 */
	private void inBandCmdUnsetKeys(String[] keys){
		String strKeys="";
		// Quotes each key and puts commas only between them. For example, {"uart","cli"} gives
		// ["uart","cli"] inside the unSetKeys array.
		for(int i=0;i<keys.length;i++){
			if(i==keys.length-1){
				strKeys += "\""+keys[i]+"\"";
			}else{
				strKeys += "\""+keys[i]+"\",";
			}
			
		}
		String cmd = "{\"cid\":1003,\"unSetKeys\":[$key$]}".replace("$key$", strKeys);
		ToolClient tc = ToolClient.sharedInstance();	
		cmd = "@"+tc.getSecret()+cmd;
		tc.doSend(cmd.getBytes());
	}
	
	
	private void checkBoxUpdate(){
		// hide all check box
		for(int i=0;i<chckKeys.size();i++){
			chckKeys.get(i).setVisible(false);
		}
		
		int i=0;
		// Boxes are filled in devKeys order, and any keys past the tenth get no box.
		for(DevKey dk:devKeys){
			if(i>=chckKeys.size()){
				break;
			}
			JCheckBox chck = chckKeys.get(i); 
			chck.setText(dk.key);
			chck.setVisible(true);
			i++;
		}
		
	}
		
	/**
	 * Filled only by addInDevKeys, so entries are added or renamed but never removed.
	 */
	private ArrayList<DevKey> devKeys = new ArrayList<DevKey>();	
	/**
	 * Parse inBand Cmd
	 * @param cmd
	 * @return
	 */
	private int inBandCmdParse(String cmd){
		try {
			JSONObject json = new JSONObject(cmd);
			int cid = json.getInt("cid");
			// Only cid 1002 is acted on, and other cids are returned without any effect. JSON
			// errors are printed and give -1.
			switch(cid){
				case 1002:{
					inBandCmdParseKeys(json);
					checkBoxUpdate();
				}break;
			}	
			return cid;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Parse getKeys command
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	private boolean inBandCmdParseKeys(JSONObject json) throws JSONException{
		// A missing "keys" array or a malformed entry throws, so entries before the bad one are
		// already stored.
		JSONArray jsnKeys = json.getJSONArray("keys");
		for(int i=0;i<jsnKeys.length();i++){
			JSONObject jsnKey = jsnKeys.getJSONObject(i);
			int id = jsnKey.getInt("id");
			String key = jsnKey.getString("key");
			addInDevKeys(id,key);			
		}
		return true;		
	}
	
	/**
	 * An existing id keeps its entry and only its name is replaced. A new id is appended.
	 */
	private void addInDevKeys(int id,String key){
		DevKey dk = findInDevKeys(id);
		if(dk!=null){
			dk.key = key;
		}else{		
			devKeys.add(new DevKey(id,key));
		}
	}
	
	private DevKey findInDevKeys(int id){
		for(DevKey dk : devKeys){
			if(dk.id == id)
				return dk;
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose name matches exactly, case included.
	 */
	private DevKey findInDevKeys(String name){
		for(DevKey dk : devKeys){
			if(dk.key.equals(name))
				return dk;
		}
		return null;
	}
}

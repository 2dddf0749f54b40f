/*
 * A modal Swing dialog that sets up a STUN tunnel to one device and then carries per-key data over
 * it. The constructor builds the layout and calls init, which shows this service's NAT type, asks
 * the device for its NAT info and starts a one-second polling timer. The Connect button runs
 * doDeviceConnect, which registers toolClientListen; that listener's state callbacks drive
 * stunState and the status label, and once connected it asks the device for its key list in band.
 * Key replies fill devKeys and the checkboxes, and checking a box opens a tab that receives the
 * data frames routed by didRecv. stunState, devKeys and the labels are shared by the Swing
 * listeners, the ToolClient callbacks and the timer thread.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.stun.client.ToolClient;
import iotservice.main.Resource;
import iotservice.ui.stun.PnlStun;
import iotservice.ui.stun.PnlStunCli;
import iotservice.ui.stun.PnlStunOther;
import iotservice.ui.stun.PnlStunUart;

import java.awt.BorderLayout;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DlgStunTool extends JDialog {
	/**
	 * Hex colours put into HTML font tags on the labels: red for unusable NAT types and failures,
	 * brown for symmetric NAT and in-progress steps, green for usable types and a finished
	 * connection.
	 */
	private static final String COLOR_RED = "#EA0000";
	private static final String COLOR_BROWN = "#F75000";
	private static final String COLOR_GREEN = "#82D900";
	
	/**
	 * States of the connection state machine: DEV_UNKNOWN lasts until a device NAT reply gives a
	 * type other than UNKNOWN, and CONNECTING, CONNECTED1 and CONNECTED2 keep the Connect button
	 * disabled. RECONNECT makes the timer retry.
	 */
	private static final int STATE_DEV_UNKNOWN = 0;
	private static final int STATE_DISCONNECT = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED1 = 3;
	private static final int STATE_CONNECTED2 = 4;
	private static final int STATE_RECONNECT = 5;
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	private Device device;
	
	private JLabel lblDevState;
	private JLabel lblThisNatType;
	
	private JTabbedPane tabbedPane;
	private JPanel pnlKeys;
	/**
	 * Ten checkboxes are created once and hidden. checkBoxUpdate relabels them with device key
	 * names, and that text is what addPnl, delPnl and the in-band commands use.
	 */
	private ArrayList<JCheckBox> chckKeys = new ArrayList<JCheckBox>();
	private JButton btnConnect;
	private int stunState = STATE_DEV_UNKNOWN;

	/**
	 * startConnTime holds the start of the current attempt, and the timer gives up after four
	 * minutes in CONNECTING. connFailTimes counts Disconnect updates since the last Connected2.
	 */
	private long startConnTime = 0;
	private int connFailTimes = 0;

	public DlgStunTool(Rectangle rect, Device dev) {
		// With the traversal key sets emptied, Tab and Shift+Tab reach the focused component as
		// key events instead of moving focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		
		device = dev;
		
		setTitle("Stun Tunnel");
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 807, 623);
		// The first setBounds only supplies the default 807x623 size, which is passed with rect's
		// centre to EUtil.uiBoundFit for the final bounds.
		setBounds(EUtil.uiBoundFit(rect.getCenterX(), rect.getCenterY(), this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{787, 0};
		// Three rows: a 60-pixel status bar, a 75-pixel key bar, and the tab area, which alone has
		// weight 1.0 and so takes any extra height.
		gbl_contentPanel.rowHeights = new int[]{60, 75, 436, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JPanel panel = new JPanel();
			panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 0;
			contentPanel.add(panel, gbc_panel);
			panel.setLayout(null);
			
			lblDevState = new JLabel();
			lblDevState.setBounds(341, 13, 313, 33);
			panel.add(lblDevState);
			
			btnConnect = new JButton("Connect");
			// Starts disabled; btnStateUpdate on each timer tick decides when it may be enabled.
			btnConnect.setEnabled(false);
			btnConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Focus goes back to the selected tab so typing after the click reaches the
					// panel; the cast assumes every tab is a PnlStun.
					PnlStun pnl = (PnlStun)tabbedPane.getSelectedComponent();
					if (pnl != null) pnl.setFocus();
					
					doDeviceConnect();
				}
			});
			btnConnect.setActionCommand("Cancel");
			btnConnect.setBounds(672, 16, 98, 27);
			panel.add(btnConnect);
			
			lblThisNatType = new JLabel("NAT Type: Full Cone");
			lblThisNatType.setBounds(14, 13, 313, 33);
			panel.add(lblThisNatType);
		}
		{
			pnlKeys = new JPanel();
			pnlKeys.setLayout(null);
			pnlKeys.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			GridBagConstraints gbc_pnlKeys = new GridBagConstraints();
			gbc_pnlKeys.fill = GridBagConstraints.BOTH;
			gbc_pnlKeys.insets = new Insets(0, 0, 5, 0);
			gbc_pnlKeys.gridx = 0;
			gbc_pnlKeys.gridy = 1;
			contentPanel.add(pnlKeys, gbc_pnlKeys);
			
			// Shared by all checkboxes: checking opens the key's tab and then sends a set-key
			// command, while unchecking removes the tab and sends an unset-key command.
			ActionListener chckListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBox source = (JCheckBox)e.getSource();
					String name = source.getText();
					if (source.isSelected()) {
						addPnl(name);
						
						inBandCmdSetKey(name);
					}
					else {
						delPnl(name);
						
						inBandCmdUnsetKey(name);
					}
					
					PnlStun pnl = (PnlStun)tabbedPane.getSelectedComponent();
					if (pnl != null) pnl.setFocus();		
				}
			};
			
			int px = 10;
			int py = 9;
			int w = 150;
			int h = 27;
			// Two rows of five at x = 10 + 150*i, so i = 2 gives x = 310; key0 to key4 sit at y 9
			// and key5 to key9 at y 41.
			for (int i = 0; i < 5; i++) {
				JCheckBox chckKey = new JCheckBox("key" + i);
				chckKey.setBounds(px + w * i, py, w, h);
				chckKey.addActionListener(chckListener);
				chckKeys.add(chckKey);
				pnlKeys.add(chckKey);
			}
			py = 41;
			for (int i = 0; i < 5; i++) {
				JCheckBox chckKey = new JCheckBox("key" + (i + 5));
				chckKey.setBounds(px + w * i, py, w, h);
				chckKey.addActionListener(chckListener);
				chckKeys.add(chckKey);
				pnlKeys.add(chckKey);
			}
			for (int i = 0; i < chckKeys.size(); i++) {
				chckKeys.get(i).setVisible(false);
			}
		}
		{
			tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					PnlStun pnl = (PnlStun)tabbedPane.getSelectedComponent();
					if (pnl != null) pnl.setFocus();
				}
			});
			GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
			gbc_tabbedPane.fill = GridBagConstraints.BOTH;
			gbc_tabbedPane.gridx = 0;
			gbc_tabbedPane.gridy = 2;
			contentPanel.add(tabbedPane, gbc_tabbedPane);
		}
		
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
				// Closing sends one unSetKeys command naming every checked key; nothing is sent
				// when none is checked.
				ArrayList<String> keysArr = new ArrayList<String>();
				for (int i = 0; i < chckKeys.size(); i++) {
					JCheckBox chck = chckKeys.get(i);
					if (chck.isSelected()) keysArr.add(chck.getText());
				}
				if (keysArr.size() > 0) {
					String[] keys = new String[keysArr.size()];
					for (int i = 0; i < keysArr.size(); i++) keys[i] = keysArr.get(i);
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
	 * Opens a tab only for a name already in devKeys. The panel type comes from substrings of the
	 * lower-cased name, checked in order: "uart" first, then "cli" or "at", else the generic
	 * panel. For example "UART1" gets PnlStunUart and "key1" gets PnlStunOther.
	 */
	private void addPnl(String name) {
		DevKey dk = findInDevKeys(name);
		if (dk != null) {
			if (name.toLowerCase().indexOf("uart") >= 0) {
				PnlStunUart pnl = new PnlStunUart(dk.key, dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}
			else if (name.toLowerCase().indexOf("cli") >= 0
					|| name.toLowerCase().indexOf("at") >= 0) {
				PnlStunCli pnl = new PnlStunCli(dk.key, dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}
			else {
				PnlStunOther pnl = new PnlStunOther(dk.key, dk.id);
				tabbedPane.addTab(name, null, pnl, null);
			}
		}
	}
	/**
	 * Removes the first tab whose panel pnlName equals name; if no tab matches, nothing changes.
	 */
	private void delPnl(String name) {
		int num = tabbedPane.getComponentCount();
		for (int i = 0; i < num; i++) {
			PnlStun pnl = (PnlStun)tabbedPane.getComponent(i);
			if (pnl.pnlName.equals(name)) {
				tabbedPane.remove(i);
				return;
			}
		}
	}
	/**
	 * id is a device key id. A null result means either the id is unknown or no tab is open for
	 * that key.
	 */
	private PnlStun getPnl(int id) {
		DevKey dk = findInDevKeys(id);
		if (dk != null) {
			int num = tabbedPane.getComponentCount();
			for (int i = 0; i < num; i++) {
				PnlStun pnl = (PnlStun)tabbedPane.getComponent(i);
				// Tabs are matched by the key name, so a frame's id is resolved to a name through
				// devKeys before a tab is looked up.
				if (pnl.pnlName.equals(dk.key)) {
					return pnl;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Disabled while the device NAT type is still null, or when either side reports UNKNOWN,
	 * IP_TYPE_UDPBLOCKED or IP_TYPE_FIREWALL. Otherwise it is disabled during CONNECTING,
	 * CONNECTED1 and CONNECTED2 and enabled in DEV_UNKNOWN, DISCONNECT and RECONNECT.
	 */
	private void btnStateUpdate() {
		ToolClient tc = ToolClient.sharedInstance();
		String thisState = tc.getNatState().toUpperCase();

		if (tc.devNatType == null) {
			btnConnect.setEnabled(false);
			return;
		}
		
		if (thisState.equals("UNKNOWN") 
				|| thisState.equals("IP_TYPE_UDPBLOCKED") 
				|| thisState.equals("IP_TYPE_FIREWALL")
				|| tc.devNatType.equalsIgnoreCase("UNKNOWN")
				|| tc.devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED")
				|| tc.devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")) {
			btnConnect.setEnabled(false);
		}
		else {
			if (stunState == STATE_CONNECTING
					|| stunState == STATE_CONNECTED2 
					|| stunState == STATE_CONNECTED1) {
				btnConnect.setEnabled(false);
			}
			else {
				btnConnect.setEnabled(true);
			}
		}
	}
	/**
	 * Colours this service's NAT type red, brown or green; while the label still contains
	 * "UNKNOWN" the timer calls this again on every tick.
	 */
	private void thisNatUpdate() {
		ToolClient tc = ToolClient.sharedInstance();
		String thisState = tc.getNatState();
		if (thisState.equalsIgnoreCase("UNKNOWN") 
				|| thisState.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") 
				|| thisState.equalsIgnoreCase("IP_TYPE_FIREWALL")) {
			thisState = "<font color=" + COLOR_RED + ">" + thisState + "</>";
		}
		else {
			if (thisState.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT")) thisState = "<font color=" + COLOR_BROWN + ">" + thisState + "</>";
			else thisState = "<font color=" + COLOR_GREEN + ">" + thisState + "</>";
		}
		lblThisNatType.setText("<html>IOTService NatType:" + thisState + "</html>");
	}
	private void getDeviceNatState() {
		// A callback state of 0 is a reply. The label and state change only while in DEV_UNKNOWN,
		// so calls made from RECONNECT leave them alone. A port-restricted cone type is brown
		// unless tc.devCanScan is set. Once the type is not UNKNOWN the state moves to DISCONNECT,
		// which stops the per-tick polling.
		device.doStunInfo(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				ToolClient tc = ToolClient.sharedInstance();
				if (state == 0) {
					if (stunState == STATE_DEV_UNKNOWN) {
						String strState = "";

						if (tc.devNatType.equalsIgnoreCase("UNKNOWN") 
								|| tc.devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") 
								|| tc.devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")) {
							strState = "<font color=" + COLOR_RED + ">" + tc.devNatType + "</>";
						}
						else {
							if (tc.devNatType.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT")) strState = "<font color=" + COLOR_BROWN + ">" + tc.devNatType + "</>";
							else if (tc.devNatType.equalsIgnoreCase("NAT_TYPE_PORTRESTRICTCONE")) {
								if (!tc.devCanScan) strState = "<font color=" + COLOR_BROWN + ">" + tc.devNatType + "</>"; 
								else strState = "<font color=" + COLOR_GREEN + ">" + tc.devNatType + "</>";
							}
							else strState = "<font color=" + COLOR_GREEN + ">" + tc.devNatType + "</>";
						}
						lblDevState.setText("<html>Device NatType:" + strState + "</html>");
						
						if (!tc.devNatType.equalsIgnoreCase("UNKNOWN") && stunState == STATE_DEV_UNKNOWN) stunState = STATE_DISCONNECT;
					}
				}
				else {
					lblDevState.setText("<html><font color=" + COLOR_RED + ">No Reply from Device (Stun Info)!</></html>");
				}
			}
		});
	}
	private void doDeviceConnect() {
		// The state and its start time are set first, so the next tick disables the button even
		// before any callback arrives, and the connecting timeout counts from this press.
		stunState = STATE_CONNECTING;
		startConnTime = EUtil.getNowMillis();
		ToolClient tc = ToolClient.sharedInstance();
		
System.out.println("conn_1");		
		tc.doRelogin();
System.out.println("conn_2");
		// Only when the device accepts the STUN connect (state 0) is the listener registered and
		// the connection started for the device's MAC. On any other reply the state stays
		// CONNECTING until the four-minute timeout.
		device.doStunConn(true, 5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					ToolClient tc = ToolClient.sharedInstance();
					tc.setListen(toolClientListen);
					tc.doConnect(device.status.mac);
				}
			}
		});
System.out.println("conn_2_1");
	}
	
	private void init() {
		thisNatUpdate();
		getDeviceNatState();
		
		startTimer();
	}
	
	/**
	 * Counts ticks found in RECONNECT; any tick in a state other than DEV_UNKNOWN or RECONNECT
	 * resets it to 0.
	 */
	private int reconnTime = 0;
	/**
	 * Runs every second after a one-second delay on a java.util.Timer thread, not the Swing event
	 * thread, and cancels itself on the first tick after the dialog is hidden.
	 */
	private void startTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {	
				if (isVisible()) {
					if (lblThisNatType.getText().indexOf("UNKNOWN") >= 0) thisNatUpdate();
					
					// rotate the spinner character after the progress dots
					devShowWord = lblDevState.getText();
					// Animates the brown progress messages. Starting from "Send Hello....",
					// successive ticks show ".../", "...--", "...\", "...|" and then ".../" again,
					// because each branch swaps the tail for the next spinner character.
					if (devShowWord.indexOf("Hello") >= 0 || devShowWord.indexOf("Start") >= 0) {
						if (devShowWord.indexOf("./") >= 0) {
							devShowWord = devShowWord.replace("./", ".--");
						}
						else if (devShowWord.indexOf(".--") >= 0) {
							devShowWord = devShowWord.replace(".--", ".\\");
						}
						else if (devShowWord.indexOf(".\\") >= 0) {
							devShowWord = devShowWord.replace(".\\", ".|");
						}
						else if (devShowWord.indexOf(".|") >= 0) {
							devShowWord = devShowWord.replace(".|", "./");
						}
						else if (devShowWord.indexOf("....") >= 0) {
							devShowWord = devShowWord.replace("....", ".../");
						}
						SwingUtilities.invokeLater(() -> lblDevState.setText(devShowWord));
					}					
					if (stunState == STATE_CONNECTING) {
						long now = EUtil.getNowMillis();
						// 4 * 60 * 1000 = 240000 ms, so an attempt still connecting after four
						// minutes is marked Disconnect.
						if (now - startConnTime > 4 * 60 * 1000) {
							lblDevState.setText("<html><font color=" + COLOR_RED + ">Disconnect!</></html>");
							stunState = STATE_DISCONNECT;
						}
					}
					if (stunState == STATE_DEV_UNKNOWN) {
						getDeviceNatState();
					}
					else if (stunState == STATE_RECONNECT){
						reconnTime++;
						
						// A retry re-queries the device NAT info, sleeps one second on the timer
						// thread, then reconnects; once reconnTime passes 3 it stops and the state
						// becomes DISCONNECT.
						if (reconnTime > 3) stunState = STATE_DISCONNECT;
						else {
							getDeviceNatState();
							EUtil.sleep(1000);
							doDeviceConnect();
						}
					}
					else {
						reconnTime = 0;
					}
					btnStateUpdate();
				}
				else {
					timer.cancel();
				}
			}
		}, 1000, 1000);
	}
	/**
	 * A field rather than a local so the lambda can use it; the lambda reads the field when it
	 * runs on the event thread.
	 */
	String devShowWord = "";
	
	/**
	 * Pairs the device's numeric key id, which appears in byte 2 of data frames, with its key
	 * name, which is used as the checkbox text and the tab name.
	 */
	class DevKey {
		int id;
		String key;
		public DevKey(int id, String key) {this.id = id; this.key = key;}
	}
	/**
	 * One-shot: after 500 ms it cancels its own timer and sends the cid 1001 request, prefixed
	 * with "@" plus the secret. The reply, cid 1002, is handled by inBandCmdParse.
	 */
	private void inBandCmdGetKeys() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				String cmd = "{\"cid\":1001}";
				ToolClient tc = ToolClient.sharedInstance();
				cmd = "@" + tc.getSecret() + cmd;
				tc.doSend(cmd.getBytes());
			}
		}, 500);
		
	}
	private void inBandCmdSetKey(String key) {
		// The key text replaces $key$ as is, so key "key1" sends "@" + secret +
		// {"cid":1003,"setKeys":["key1"]}.
		String cmd = "{\"cid\":1003,\"setKeys\":[\"$key$\"]}".replace("$key$", key);
		ToolClient tc = ToolClient.sharedInstance();
		cmd = "@" + tc.getSecret() + cmd;
		tc.doSend(cmd.getBytes());
	}
	private void inBandCmdUnsetKey(String key) {
		String cmd = "{\"cid\":1003,\"unSetKeys\":[\"$key$\"]}".replace("$key$", key);
		ToolClient tc = ToolClient.sharedInstance();
		cmd = "@" + tc.getSecret() + cmd;
		tc.doSend(cmd.getBytes());
	}
	/**
	 * Builds a comma-separated list of quoted keys: {"key1","key3"} gives
	 * {"cid":1003,"unSetKeys":["key1","key3"]}.
	 */
	private void inBandCmdUnsetKeys(String[] keys) {
		String strKeys = "";
		for (int i = 0; i < keys.length; i++) {
			if (i == keys.length - 1) strKeys += "\"" + keys[i] + "\"";
			else strKeys += "\"" + keys[i] + "\",";
		}
		String cmd = "{\"cid\":1003,\"unSetKeys\":[$key$]}".replace("$key$", strKeys);
		ToolClient tc = ToolClient.sharedInstance();
		cmd = "@" + tc.getSecret() + cmd;
		tc.doSend(cmd.getBytes());
	}

	/**
	 * Hides all ten boxes, then shows one per DevKey in list order; keys beyond the tenth get no
	 * checkbox.
	 */
	private void checkBoxUpdate() {
		for (int i = 0; i < chckKeys.size(); i++) chckKeys.get(i).setVisible(false);
		
		int i = 0;
		for (DevKey dk : devKeys) {
			if (i >= chckKeys.size()) break;
			JCheckBox chck = chckKeys.get(i);
			chck.setText(dk.key);
			chck.setVisible(true);
			i++;
		}
	}
	/**
	 * Filled only from cid 1002 replies, in order of first arrival. An entry's name can change but
	 * entries are never removed.
	 */
	private ArrayList<DevKey> devKeys = new ArrayList<DevKey>();
	/**
	 * Returns the cid, or -1 when the text is not valid JSON or lacks an integer cid; only cid
	 * 1002 is acted on.
	 */
	private int inBandCmdParse(String cmd) {
		try {
			JSONObject json = new JSONObject(cmd);
			int cid = json.getInt("cid");
			if (cid == 1002) {
				inBandCmdParseKeys(json);
				checkBoxUpdate();
			}
			return cid;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Each element needs an integer "id" and a string "key". If one is missing, the JSONException
	 * reaches inBandCmdParse, which returns -1 and skips checkBoxUpdate, while entries parsed
	 * before it stay in devKeys.
	 */
	private boolean inBandCmdParseKeys(JSONObject json) throws JSONException {
		JSONArray jsnKeys = json.getJSONArray("keys");
		for (int i = 0; i < jsnKeys.length(); i++) {
			JSONObject jsnKey = jsnKeys.getJSONObject(i);
			int id = jsnKey.getInt("id");
			String key = jsnKey.getString("key");
			addInDevKeys(id, key);
		}
		return true;
	}
	/**
	 * Inserts or updates by id, so a repeated id only renames the existing entry.
	 */
	private void addInDevKeys(int id, String key) {
		DevKey dk = findInDevKeys(id);
		if (dk != null) {
			dk.key = key;
		}
		else {
			devKeys.add(new DevKey(id, key));
		}
	}
	private DevKey findInDevKeys(int id) {
		for (DevKey dk : devKeys) {
			if (dk.id == id) return dk;
		}
		return null;
	}
	private DevKey findInDevKeys(String name) {
		for (DevKey dk : devKeys) {
			if (dk.key.equals(name)) return dk;
		}
		return null;
	}
	
	/**
	 * Registered in doDeviceConnect's success callback; it maps ToolClient state strings, compared
	 * without case, to label text and stunState.
	 */
	private ToolClient.ToolClientListenning toolClientListen = new ToolClient.ToolClientListenning() {		
		@Override
		public void didStateUpdate(String state) {
			if (state.equalsIgnoreCase("Connected2")) {
				lblDevState.setText("<html><font color=" + COLOR_GREEN + ">Stun is Connected!</></html>");
				
				inBandCmdGetKeys();
				
				stunState = STATE_CONNECTED2;
				
				connFailTimes = 0;
			}
			else if (state.equalsIgnoreCase("Connected1")) {
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Send Hello 2....</></html>");
				
				stunState = STATE_CONNECTED1;
			}
			else if (state.equalsIgnoreCase("Start Connect")) {
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Start Connect....</></html>");
				
				stunState = STATE_CONNECTING;
				// Restarts the four-minute timeout from this update rather than from the button
				// press.
				startConnTime = EUtil.getNowMillis();
			}
			else if (state.equalsIgnoreCase("Recv Hello")) {
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Recv Hello....</></html>");
			}
			else if (state.equalsIgnoreCase("Send Hello")) {
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Send Hello....</></html>");
			}
			else if (state.equalsIgnoreCase("Disconnect")) {
				lblDevState.setText("<html><font color=" + COLOR_RED + ">Disconnect!</></html>");
				btnConnect.setEnabled(true);
				
				// The first and second failures since the last Connected2 go to RECONNECT so the
				// timer retries (0→1, 1→2); the third (2→3) goes to DISCONNECT.
				connFailTimes++;
				if (connFailTimes >= 3) {
					stunState = STATE_DISCONNECT;
				}
				else {
					stunState = STATE_RECONNECT;
				}
			}
		}
		
		@Override
		public void didRecv(byte[] bRecv) {
			ToolClient tc = ToolClient.sharedInstance();
			String cmdHead = "@" + tc.getSecret();
			
			String text = EUtil.byteToString(bRecv, "utf-8");
			// Text that starts with "@" plus the secret is an in-band JSON command, and the prefix
			// is stripped before parsing; everything else is handled as a data frame.
			if (text != null && text.indexOf(cmdHead) == 0) {
				text = text.substring(cmdHead.length());
				inBandCmdParse(text);
			}
			else {
				System.out.println("Stun Recv:" + bRecv.length);
				
				// frame: 0xFE 0xFF, key id, direction flag, 2-byte length, payload
				if (bRecv.length >= 6 && (bRecv[0] & 0xff) == 0xfe && (bRecv[1] & 0xff) == 0xff) {
					int id = bRecv[2] & 0xff;
					// Only the low bit of byte 3 counts: 0 adds data to the panel as received, and
					// 1 adds it as sent.
					int flag = bRecv[3] & 0x01;
					// Big-endian length; the mask undoes sign extension, so byte 0x80 becomes
					// -128, shifts to 0xFFFF8000 and masks to 0x8000, while 0x01 0x2C gives 300.
					int len = ((bRecv[4] << 8) & 0xff00) | (bRecv[5] & 0xff);
					// A frame whose declared length exceeds the bytes after the header is dropped,
					// and bytes past the declared length are ignored.
					if (len > bRecv.length - 6) return;
					
					byte[] data = new byte[len];
					System.arraycopy(bRecv, 6, data, 0, len);
					
					PnlStun pnl = getPnl(id);
					// Frames whose id has no known key or no open tab are dropped.
					if (pnl != null) {
						if (flag == 0x00) pnl.addRecvStr(data);
						else pnl.addSendStr(data);
					}
				}
			}
		}
	};
}

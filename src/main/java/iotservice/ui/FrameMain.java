package iotservice.ui;

import iotservice.IOTService;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.ui.serial.FrameSerialGprs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import util.EUtil;
import util.Lang;

/**
 * The main window: the known devices (DevManager), refreshed every second, and the buttons that
 * open the screens for the selected device.
 */
public class FrameMain extends JFrame {
	private static final long serialVersionUID = 1L;
	private static FrameMain instance = null;
	private static final String[] COLUMNS = {"MAC", "Product", "Address", "Version", "Online"};
	private ArrayList<Device> devList = new ArrayList<Device>();
	private JTable table;
	/**
	 * One button per screen: edit and status (DlgHelper.showDlgEdit/showDlgStatus), virtual paths
	 * (DlgVPathList), NAT tunnel (DlgStunTool), serial GPRS tool (FrameSerialGprs). All but the
	 * serial tool act on selectedDevice().
	 */
	private JPanel pnlActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private FrameSerialGprs serialTool = null;

	public static FrameMain sharedInstance() {
		return instance;
	}

	public FrameMain(Rectangle bounds) {
		instance = this;
		setTitle("IOTService");
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setDefaultCloseOperation(Prof.sharedInstance().closeToTray ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.EXIT_ON_CLOSE);
		setBounds(0, 0, 760, 480);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		final AbstractTableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return devList.size();
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int col) {
				return COLUMNS[col];
			}

			public Object getValueAt(int row, int col) {
				Device dev = devList.get(row);
				switch (col) {
				case 0:
					return dev.status.mac;
				case 1:
					return dev.status.productID;
				case 2:
					return dev.isLocal ? dev.localIp : dev.wanIp + " (cloud)";
				case 3:
					return dev.status.swVer;
				default:
					return dev.isOnline ? "Online" : "Offline";
				}
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(pnlActions, BorderLayout.SOUTH);
		addAction(Lang.DEVICESETTING, dev -> DlgHelper.showDlgEdit(dev, getBounds()));
		addAction(Lang.DEVSTATUS, dev -> DlgHelper.showDlgStatus(dev, getBounds()));
		// The paths of the device, once its sockets are read (the free path index and ports come from them).
		addAction(Lang.VPATHLIST, dev -> {
			Waiting.showView(getBounds(), 7000, this, dev.status.mac);
			dev.doGetConfig(5000, state -> SwingUtilities.invokeLater(() -> {
				Waiting.hideView();
				new DlgVPathList(getBounds(), dev.status.mac).setVisible(true);
			}));
		});
		JButton btnSerialTool = new JButton(Lang.SERAILGPRSTOOL[Lang.lang]);
		btnSerialTool.addActionListener(e -> {
			// The tool takes the main window's place until its own close shows this one again.
			IOTService.toolShowing = true;
			setVisible(false);
			if (serialTool == null)
				serialTool = new FrameSerialGprs(getBounds());
			serialTool.setVisible(true);
		});
		pnlActions.add(btnSerialTool);
		addAction(new String[] {"NAT Tunnel", "NAT Tunnel"}, dev -> new DlgStunTool(getBounds(), dev).setVisible(true));
		new Timer(1000, e -> {
			Device sel = selectedDevice();
			devList = DevManager.sharedInstance().getList();
			model.fireTableDataChanged();
			int row = devList.indexOf(sel);
			if (row >= 0)
				table.setRowSelectionInterval(row, row);
		}).start();
	}

	/**
	 * A button of pnlActions that runs act on the selected device; with none selected it does nothing.
	 */
	private void addAction(String[] label, final Consumer<Device> act) {
		JButton btn = new JButton(label[Lang.lang]);
		btn.addActionListener(e -> {
			Device dev = selectedDevice();
			if (dev != null)
				act.accept(dev);
		});
		pnlActions.add(btn);
	}

	/**
	 * The device of the selected row, or null.
	 */
	public Device selectedDevice() {
		int row = table.getSelectedRow();
		return (row >= 0 && row < devList.size()) ? devList.get(row) : null;
	}
}

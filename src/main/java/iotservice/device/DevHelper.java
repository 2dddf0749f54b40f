package iotservice.device;

import iotservice.device.setup.SockSetup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Choice lists of the settings dialogs and the conversions between a list index and a setting.
 * An unknown value gives index 0; an index out of range gives the first entry.
 */
public class DevHelper {
	private static final String[] BAUDRATES = {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800"};
	private static final String[] DATABITS = {"6", "7", "8"};
	private static final String[] STOPBITS = {"1", "2"};
	private static final String[] PARITIES = {"NONE", "EVEN", "ODD"};
	private static final String[] FLOWCTRLS = {"Disable", "FlowCtrl", "Half-Duplex"};

	private static int indexOf(String[] list, String v) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equalsIgnoreCase(v))
				return i;
		}
		return 0;
	}

	private static String at(String[] list, int idx) {
		return (idx >= 0 && idx < list.length) ? list[idx] : list[0];
	}

	public static String[] getStrEnable() {
		return new String[] {"Enable", "Disable"};
	}

	public static String[] getStrBaudrate(String productID) {
		return BAUDRATES.clone();
	}

	public static String[] getStrDatabits(String productID) {
		return DATABITS.clone();
	}

	public static String[] getStrStopbits() {
		return STOPBITS.clone();
	}

	public static String[] getStrParity() {
		return PARITIES.clone();
	}

	public static int cnvFromBaudrate(int baudrate, String productID) {
		return indexOf(BAUDRATES, "" + baudrate);
	}

	public static int cnvToBaudrate(int idx, String productID) {
		return Integer.parseInt(at(BAUDRATES, idx));
	}

	public static int cnvFromDatabits(int databits, String productID) {
		return indexOf(DATABITS, "" + databits);
	}

	public static int cnvToDatabits(int idx, String productID) {
		return Integer.parseInt(at(DATABITS, idx));
	}

	public static int cnvFromStopbits(int stopbits) {
		return indexOf(STOPBITS, "" + stopbits);
	}

	public static int cnvToStopbits(int idx) {
		return Integer.parseInt(at(STOPBITS, idx));
	}

	/**
	 * Also the parity code of the virtual-path setup frame (VPathProto): NONE 0, EVEN 1, ODD 2.
	 */
	public static int cnvFromParity(String parity) {
		return indexOf(PARITIES, parity);
	}

	public static String cnvToParity(int idx) {
		return at(PARITIES, idx);
	}

	public static int cnvFromFlowCtrl(String flowCtrl) {
		return indexOf(FLOWCTRLS, flowCtrl);
	}

	public static String cnvToFlowCtrl(int idx) {
		return at(FLOWCTRLS, idx);
	}

	public static String[] getStrSockName(Device dev) {
		String[] names = new String[dev.sockSetupList.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = dev.sockSetupList.get(i).name;
		return names;
	}

	/**
	 * "uart" on a one-UART product, else "uart1".."uartN".
	 */
	public static String[] getStrRoutUart(Device dev) {
		int num = DevType.getUartNumber(dev.status.productID);
		String[] list = new String[num];
		for (int i = 0; i < num; i++)
			list[i] = (num == 1) ? "uart" : "uart" + (i + 1);
		return list;
	}

	/**
	 * The UARTs, and "gps" where the product has one.
	 */
	public static String[] getStrRoutNoLog(Device dev) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(getStrRoutUart(dev)));
		if (DevType.gpsSupport(dev.status.productID))
			list.add("gps");
		return list.toArray(new String[0]);
	}

	/**
	 * The routes a socket can take: those of getStrRoutNoLog, and "log" on all but G-port products.
	 */
	public static String[] getStrRout(Device dev, SockSetup sock) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(getStrRoutNoLog(dev)));
		if (!DevType.isGPort(dev.status.productID))
			list.add("log");
		return list.toArray(new String[0]);
	}
}

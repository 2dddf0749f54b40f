package iotservice.device.setup;

/**
 * Settings of one UART of a device. Fields are public and set directly by callers.
 */
public class UartSetup {
	public int baudrate = 115200;
	public int databits = 8;
	public int stopbits = 1;
	public String parity = "NONE";
	public String flowCtrl = "Disable";
	/**
	 * "NONE" or "Modbus".
	 */
	public String proto = "NONE";
	public int gapTime;
	public int heartBeatTime;
	/**
	 * 1 when heartBeatCode is plain text, 2 when it is hex.
	 */
	public int heartBeatType = 1;
	public String heartBeatCode = "";
}

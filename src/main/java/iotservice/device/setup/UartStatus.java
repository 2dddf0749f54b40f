package iotservice.device.setup;

/**
 * Runtime state of one UART, e.g. uartCfg "115200,8,1,NONE".
 */
public class UartStatus {
	public String uartCfg = "";

	public void copy(UartStatus us) {
		this.uartCfg = us.uartCfg;
	}
}

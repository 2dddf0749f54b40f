package iotservice.device.vpath;

/**
 * One COM port as the virtual COM driver lists it: type 0 is not available, others are in use by
 * a virtual COM.
 */
public class VcomEnum {
	public int comNo;
	public int type;

	public VcomEnum(int comNo, int type) {
		this.comNo = comNo;
		this.type = type;
	}
}

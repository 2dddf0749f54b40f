package iotservice.device.vpath;

/**
 * A virtual network path (type 3).
 */
public abstract class VNet extends VPath {
	public static final int TYPE_VNET = 3;

	public VNet() {
		type = TYPE_VNET;
	}

	public void doVNetRemove() {
		doStop();
	}
}

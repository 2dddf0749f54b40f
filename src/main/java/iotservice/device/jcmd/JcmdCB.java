package iotservice.device.jcmd;

/**
 * Answer of a device command: state 0 on success, non-zero on failure or timeout.
 */
public interface JcmdCB {
	public void cb(int state);
}

package iotservice.device.vpath;

/**
 * State changes of a virtual path: state is VPath.STATE_*, 0 when disconnected; arg is unused
 * (null).
 */
public interface VPathCB {
	public void cb(int state, Object arg);
}

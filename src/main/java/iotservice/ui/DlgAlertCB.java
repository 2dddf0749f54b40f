package iotservice.ui;

/**
 * Answer of a DlgAlert: state 1 when confirmed, 0 when cancelled.
 */
public interface DlgAlertCB {
	public void cb(int state);
}

package common;

/**
 * Answer of an asynchronous serial command: state is true when the device answered OK.
 */
public interface Callback {
	public void cb(boolean state);
}

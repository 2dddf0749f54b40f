package iotservice.itf.serial;

import java.nio.ByteBuffer;

/**
 * Answer of SerialItf.uartRead: buffer holds what arrived before the timeout (empty, never null,
 * when nothing did); state is SerialItf.READ_OK when bytes arrived, SerialItf.READ_TIMEOUT when not.
 */
public interface SerialReadCB {
	public void cb(int state, ByteBuffer buffer);
}

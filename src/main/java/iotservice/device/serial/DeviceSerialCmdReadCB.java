package iotservice.device.serial;

/**
 * The command-mode entry of a DeviceSerial (cmdGetinCmd) as the owner of the read that checks the
 * "+ok" answering the confirming "a" (DeviceSerialOkReadCB).
 */
class DeviceSerialCmdReadCB {
	final DeviceSerial serial;

	DeviceSerialCmdReadCB(DeviceSerial serial) {
		this.serial = serial;
	}
}

/*
 * Tests Device's clone and copy and its socket rules on a model of product EW11 with one UART and
 * one "netp" socket.
 */
package iotservice.device;

import static org.junit.Assert.*;

import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;

import org.junit.Test;

public class DeviceTest {

	/**
	 * The expected defaults below, baud rate 115200 and netp server port 10004, come from the
	 * UartSetup and SockSetup constructors.
	 */
	static Device device() {
		Device dev = new Device();
		dev.status.productID = "EW11";
		dev.uartSetup = new UartSetup[] {new UartSetup()};
		dev.status.uartStatus = new UartStatus[] {new UartStatus()};
		dev.sockSetupList.add(new SockSetup("netp", "EW11"));
		return dev;
	}

	/**
	 * Edits to the clone must not reach the original; after copy the values match, and a later
	 * edit to the clone still must not reach the original, so copy does not leave the two sharing
	 * the UART array.
	 */
	@Test
	public void editedCloneLeavesDeviceAloneUntilCopied() {
		Device dev = device();
		Device newDev = Device.clone(dev);
		newDev.uartSetup[0].baudrate = 9600;
		newDev.findSockSetup("netp").servPort = 1234;
		newDev.status.uartStatus[0].uartCfg = "9600,8,1,NONE";
		assertEquals(115200, dev.uartSetup[0].baudrate);
		assertEquals(10004, dev.findSockSetup("netp").servPort);

		dev.copy(newDev);
		assertEquals(9600, dev.uartSetup[0].baudrate);
		assertEquals(1234, dev.findSockSetup("netp").servPort);
		assertEquals("9600,8,1,NONE", dev.status.uartStatus[0].uartCfg);
		newDev.uartSetup[0].baudrate = 4800;
		assertEquals(9600, dev.uartSetup[0].baudrate);
	}

	/**
	 * With netp holding local port 20001 and a virtual COM enabled, that port is taken, the next
	 * path index is 2, the existing name netp is refused, no path master exists, and five sockets
	 * make the list full.
	 */
	@Test
	public void socketRules() {
		Device dev = device();
		SockSetup sock = dev.findSockSetup("netp");
		sock.localPort = 20001;
		sock.vcomEn = 1;
		assertFalse(dev.isPortValid(20001));
		assertTrue(dev.isPortValid(20002));
		assertEquals(2, dev.getVPathIndex());
		assertFalse(dev.isSockLegal("netp"));
		assertTrue(dev.isSockLegal("vcom1"));
		assertNull(dev.findSockVPMaster());
		for (int i = 0; i < 4; i++)
			dev.sockSetupList.add(new SockSetup("s" + i, "EW11"));
		assertTrue(dev.isSocketFull());
	}
}

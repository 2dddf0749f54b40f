package iotservice.device.vpath;

import static org.junit.Assert.*;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.main.Resource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Virtual paths through ItfManager, VComDriverService and VPathManager, beside the device and the
 * virtual COM driver stand-ins on free ports of 127.0.0.1.
 */
public class VPathTest {
	static final String MAC = "ACCF23007101";
	static Process device, driver;
	static final BlockingQueue<String> driverOut = new LinkedBlockingQueue<String>();
	static Device dev;

	/**
	 * Binds UDP to an ephemeral port and TCP to the same number, so the port was free for both
	 * protocols at that moment; both sockets are closed on return, so the port is only likely, not
	 * certain, to stay free.
	 */
	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0); ServerSocket t = new ServerSocket(s.getLocalPort())) {
			return s.getLocalPort();
		}
	}

	/** Starts a stand-in; its output lines go to out (or to the test's output). */
	static Process stub(BlockingQueue<String> out, String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
		Process p = (out == null ? pb.inheritIO() : pb).start();
		if (out != null)
			new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(out::add)).start();
		return p;
	}

	/** Waits for a line that holds line. */
	static void expect(BlockingQueue<String> out, String line) throws InterruptedException {
		// Lines that do not match are dropped; the wait ends after 5 s with no new line, however
		// long the matching took before that.
		for (String s; (s = out.poll(5, TimeUnit.SECONDS)) != null;)
			if (s.contains(line))
				return;
		fail("no line " + line);
	}

	/**
	 * Returns the first state passed to the callback, failing after 10 s without one; the queue
	 * holds a single answer.
	 */
	static int run(Consumer<JcmdCB> cmd) throws InterruptedException {
		ArrayBlockingQueue<Integer> q = new ArrayBlockingQueue<Integer>(1);
		cmd.accept(state -> q.add(state));
		Integer state = q.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", state);
		return state;
	}

	/**
	 * Polls the path's state every 50 ms for up to 5 s and fails with the last state seen.
	 */
	static void waitFor(VPath vp, IntPredicate state) throws InterruptedException {
		for (int i = 0; i < 100 && !state.test(vp.state); i++)
			Thread.sleep(50);
		assertTrue("state " + vp.state, state.test(vp.state));
	}

	@BeforeClass
	public static void start() throws Exception {
		Resource.resFold = Files.createTempDirectory("res").toString() + "/";
		Prof prof = Prof.sharedInstance();
		prof.iotServiceIp = "127.0.0.1";
		prof.cmdUdpPort = freePort();
		prof.vcomDataUdpPort = freePort();
		prof.vcomDriverPort = freePort();
		prof.vcomDriverLocalPort = freePort();
		int devPort = freePort();
		// The device is reached by scanning this address.
		prof.scanList.add("127.0.0.1:" + devPort);
		device = stub(null, "python3", "stubs/device.py", "--port", "" + devPort, "--mac", MAC);
		driver = stub(driverOut, "python3", "stubs/vcom_driver.py", "--port", "" + prof.vcomDriverPort, "--app", "" + prof.vcomDriverLocalPort);
		assertTrue(ItfManager.sharedInstance().init());
		VComDriverService drv = VComDriverService.sharedInstance();
		assertTrue(drv.init());
		new Thread(drv).start();
		// dev is assigned inside the loop condition, so it holds the device once DevManager finds
		// it, after up to 5 s.
		for (int i = 0; i < 50 && (dev = DevManager.sharedInstance().findDeviceByMac(MAC)) == null; i++)
			Thread.sleep(100);
		// Loads the device's socket setups, which getVPathIndex in the tests uses.
		assertEquals(0, run(cb -> dev.doGetConfig(5000, cb)));
	}

	@AfterClass
	public static void stop() {
		device.destroy();
		driver.destroy();
	}

	@Test
	public void vcomSaysHelloAndCarriesDriverBytesToTheDeviceAndBack() throws Exception {
		VCom vcom = new VCom(7, MAC, "vc1", "127.0.0.1", freePort(), true, "uart", dev.getVPathIndex());
		vcom.doVcomSetup(7);
		expect(driverOut, "add COM7");
		assertEquals(0, run(cb -> vcom.doVPathAdd(dev, "vc1", cb)));
		VPathManager.sharedInstance().add(vcom);
		// as on the device's yes to a path connect: hello 22025/22026, hello-ok 22027/22028
		vcom.didConfirmed();
		waitFor(vcom, s -> s >= VPath.STATE_CONNECTED);
		// then the device confirms the heartbeat
		waitFor(vcom, s -> s == VPath.STATE_CONNECTED2);

		driver.getOutputStream().write("7 hello device\n".getBytes());
		driver.getOutputStream().flush();
		expect(driverOut, "COM7< hello device");
		// a packet parsed from the driver marks it connected
		assertTrue(VComDriverService.sharedInstance().isDriverConnected());
	}

	@Test
	public void aDriverSetupWithoutParityIsParsed() {
		// The setup parameters carry no parity field.
		byte[] json = "{\"method\":\"setup\",\"params\":{\"comNo\":7,\"baudrate\":9600}}".getBytes();
		ByteBuffer b = ByteBuffer.allocate(VPathProto.DRIVER_HEAD_LEN + json.length);
		// Header: one type byte, then 16-bit COM number 7, body length and a zero field, followed
		// by the JSON body; flip makes the buffer readable from the start.
		b.put((byte) VPathProto.TYPE_CONFIG).putShort((short) 7).putShort((short) json.length).putShort((short) 0).put(json).flip();
		assertEquals("setup", VPathProto.dataFromDriver(b, 1).method);
	}

	@Test
	public void vthroughTcpServerCarriesBytesBothWays() throws Exception {
		int tcpPort = freePort();
		VThrough vth = new VThrough(MAC, "vt1", VThrough.CONNTYPE_TCP_SERVER, "", tcpPort, 0, "127.0.0.1", freePort(), true, "uart", dev.getVPathIndex());
		assertEquals(0, run(cb -> vth.doVPathAdd(dev, "vt1", cb)));
		VPathManager.sharedInstance().add(vth);
		waitFor(vth, s -> s == VPath.STATE_CONNECTED2);
		Socket s = null;
		// Retries the connection for up to 50 x 100 ms while the path's server is not yet
		// accepting.
		for (int i = 0; i < 50 && s == null; i++) {
			try {
				s = new Socket("127.0.0.1", tcpPort);
			} catch (java.io.IOException e) {// the server thread is not listening yet
				Thread.sleep(100);
			}
		}
		try (Socket client = s) {
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			out.write("through the path".getBytes());
			byte[] b = new byte[64];
			// The same text must come back through the path.
			assertEquals("through the path", new String(b, 0, client.getInputStream().read(b)));
		}
	}

	@Test
	public void pathsAreSavedToVcomsXmlAndLoadedAtTheNextStart() throws Exception {
		VPathManager vpMan = VPathManager.sharedInstance();
		// A non-ASCII socket name checks that the file keeps it.
		vpMan.add(new VCom(9, "ACCF23007102", "串口", "127.0.0.1", 2001, false, "uart1", 2));
		vpMan.add(new VThrough("ACCF23007102", "tcp", VThrough.CONNTYPE_TCP_SERVER, "", 2002, 0, "127.0.0.1", 2003, true, "uart", 3));
		VThrough udp = new VThrough("ACCF23007102", "udp", VThrough.CONNTYPE_UDP, "127.0.0.1", 2004, 2005, "127.0.0.1", 2006, true, "uart", 4);
		vpMan.add(udp);
		vpMan.save();
		VPathManager next = nextStart();
		VCom vcom = (VCom) next.find(9);
		// The fields joined with spaces must match the values saved above.
		assertEquals("串口 ACCF23007102 2001 false uart1 2", vcom.sockName + " " + vcom.devMac + " " + vcom.peerPort + " " + vcom.isLocal + " " + vcom.rout + " " + vcom.vpIdx);
		// Loading a VCom at the next start sets its COM port up with the driver again.
		expect(driverOut, "add COM9");
		VThrough tcp = (VThrough) next.find("ACCF23007102", "tcp");
		// The double space is the TCP server's empty server address; connection type 0 is the TCP
		// server and 2 the UDP one below.
		assertEquals("0  2002 2003 true 3", tcp.connType + " " + tcp.servAddr + " " + tcp.servPort + " " + tcp.peerPort + " " + tcp.isLocal + " " + tcp.vpIdx);
		VThrough udp2 = (VThrough) next.find("ACCF23007102", "udp");
		assertEquals("2 127.0.0.1 2004 2005", udp2.connType + " " + udp2.servAddr + " " + udp2.servPort + " " + udp2.localPort);

		vpMan.del(udp);
		vpMan.save();
		// After the UDP path is deleted and the paths are saved again, the next start no longer
		// finds it.
		assertNull(nextStart().find("ACCF23007102", "udp"));
	}

	/** A VPathManager as the next start builds it from vcoms.xml. */
	static VPathManager nextStart() throws Exception {
		// The private constructor is reached by reflection, so a second manager loads the saved
		// paths without replacing the shared one.
		Constructor<VPathManager> c = VPathManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}

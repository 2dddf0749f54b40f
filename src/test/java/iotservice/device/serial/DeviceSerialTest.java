package iotservice.device.serial;

import static org.junit.Assert.*;

import common.Callback;

import iotservice.device.setup.SockSetup;
import iotservice.itf.serial.SerialItf;
import iotservice.ui.serial.ELog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DeviceSerial over SerialItf against stubs/serial_module.py on one socat pty pair, and against a
 * second pair that nothing answers on.
 */
public class DeviceSerialTest {
	/**
	 * TOOL and MODULE are the two ends of one pair; SILENT is paired with /tmp/ttyT9d, which no
	 * process opens.
	 */
	private static final String TOOL = "/tmp/ttyT9a", MODULE = "/tmp/ttyT9b", SILENT = "/tmp/ttyT9c";
	private static Process socat, silent, module;

	@BeforeClass
	public static void start() throws Exception {
		// An assumption failing in @BeforeClass marks every test of the class as skipped, not
		// failed.
		Assume.assumeTrue(new File("/usr/bin/socat").exists());
		socat = exec("socat", "pty,raw,echo=0,link=" + TOOL, "pty,raw,echo=0,link=" + MODULE);
		silent = exec("socat", "pty,raw,echo=0,link=" + SILENT, "pty,raw,echo=0,link=/tmp/ttyT9d");
		for (int i = 0; i < 50 && !(new File(MODULE).exists() && new File(SILENT).exists()); i++)
			Thread.sleep(100);
		module = new ProcessBuilder("python3", "-u", "stubs/serial_module.py", MODULE).redirectErrorStream(true).start();
		// its first line says it listens; the rest is drained
		BufferedReader out = new BufferedReader(new InputStreamReader(module.getInputStream()));
		assertNotNull(out.readLine());
		new Thread(() -> out.lines().count()).start();
		// Names both tool-side links, colon separated, for RXTX; set before any test opens a port.
		System.setProperty("gnu.io.rxtx.SerialPorts", TOOL + ":" + SILENT);
	}

	@AfterClass
	public static void stop() {
		SerialItf.sharedInstance().disconnect();
		for (Process p : new Process[] { module, socat, silent })
			if (p != null)
				p.destroy();
	}

	private static Process exec(String... cmd) throws Exception {
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * Configures the shared interface for 115200 baud, 8 data bits, 1 stop bit, no parity, and
	 * returns whether the port opened.
	 */
	private static boolean open(String port) {
		SerialItf itf = SerialItf.sharedInstance();
		itf.set(port, 115200, 8, 1, "NONE");
		return itf.connect();
	}

	/** Runs one asynchronous command and waits (bounded) for its answer. */
	private static boolean await(Consumer<Callback> cmd) throws InterruptedException {
		// The array and the semaphore hand the callback's state from the answering thread to this
		// one; the test fails if no answer comes within 20 s.
		final boolean[] ret = new boolean[1];
		final Semaphore done = new Semaphore(0);
		cmd.accept(state -> {
			ret[0] = state;
			done.release();
		});
		assertTrue("no answer", done.tryAcquire(20, TimeUnit.SECONDS));
		return ret[0];
	}

	@Test(timeout = 60000)
	public void readsWritesAndKeepsTheUserDefault() throws Exception {
		assertTrue(open(TOOL));
		DeviceSerial dev = new DeviceSerial();
		// cmdGetinCmd puts the module in command mode, which the synchronous sycCmd calls below
		// rely on.
		assertTrue(await(dev::cmdGetinCmd));
		assertTrue(dev.isIncmd());
		assertTrue(dev.sycCmdReadAll());
		assertTrue(dev.sycCmdGet_IMSI() && dev.sycCmdGet_GSMST());
		assertEquals("G10", dev.device.status.productID);
		assertEquals("1.0.12", dev.device.status.swVer);
		assertEquals("860000000000091", dev.device.status.imei);
		assertEquals("89860000000000000091", dev.device.status.iccid);
		assertEquals("460000000000091", dev.device.status.imsi);
		assertTrue(dev.device.status.gsmConnect);
		assertEquals(25, dev.device.status.gslq);
		assertEquals(115200, dev.device.uartSetup[0].baudrate);
		assertEquals(9600, dev.device.uartSetup[1].baudrate);
		assertEquals("Disable", dev.device.uartSetup[0].flowCtrl);
		SockSetup a = dev.device.findSockSetup("A");
		assertEquals("TCP-CLIENT", a.protocol);
		assertEquals("127.0.0.1", a.servAddress);
		assertEquals(8899, a.servPort);
		assertEquals("Always", a.connectMode);
		assertEquals("Connected", dev.device.findSockStatus("A").status);
		assertEquals("UDP-CLIENT", dev.device.findSockSetup("B").protocol);
		assertEquals("OFF", dev.device.findSockSetup("C").protocol);
		assertEquals("Welcome", dev.device.sysSetup.welCome);
		// a socket the model does not hold fails at once; a welcome in Chinese goes out whole
		assertFalse(dev.sycCmdSet_HEART("Z"));
		dev.device.sysSetup.welCome = "\u6b22\u8fce";
		assertTrue(dev.sycCmdSet_WEL());

		// a write is read back by a fresh model
		a.servPort = 9001;
		a.connectMode = "Burst";
		a.timeOut = 15;
		assertTrue(dev.sycCmdSet_NETP("A"));
		dev.device.uartSetup[0].baudrate = 9600;
		assertTrue(dev.sycCmdSet_UART(1));
		// A fresh DeviceSerial starts with its own model, so these values can only come from
		// reading the module.
		DeviceSerial again = new DeviceSerial();
		assertTrue(again.sycCmdGet_NETP("A") && again.sycCmdGet_UART(1) && again.sycCmdGet_WEL());
		assertEquals("\u6b22\u8fce", again.device.sysSetup.welCome);
		assertEquals(9001, again.device.findSockSetup("A").servPort);
		assertEquals("Burst", again.device.findSockSetup("A").connectMode);
		assertEquals(15, again.device.findSockSetup("A").timeOut);
		assertEquals(9600, again.device.uartSetup[0].baudrate);

		// saved as the user default, the settings survive a later change and RELD
		assertTrue(await(dev::cmd_CFGTF));
		dev.device.uartSetup[0].baudrate = 1200;
		assertTrue(dev.sycCmdSet_UART(1));
		// RELD leaves command mode, so command mode has to be entered again before the read.
		assertTrue(await(dev::cmd_RELD));
		assertFalse(dev.isIncmd());
		assertTrue(await(dev::cmdGetinCmd) && dev.sycCmdGet_UART(1));
		assertEquals(9600, dev.device.uartSetup[0].baudrate);
		// cleared, RELD goes back to the factory settings
		assertTrue(await(dev::cmd_FCLR));
		// Each RELD needs command mode first, and after it command mode is entered again for the
		// read.
		assertTrue(await(dev::cmdGetinCmd) && await(dev::cmd_RELD));
		assertTrue(await(dev::cmdGetinCmd) && dev.sycCmdGet_UART(1));
		assertEquals(115200, dev.device.uartSetup[0].baudrate);
		// Frees the shared interface so the other tests start disconnected.
		SerialItf.sharedInstance().disconnect();
	}

	/**
	 * ELog.Log with SCREENLOG is expected to print to System.out, so standard output is captured
	 * and restored in finally even if logging throws; the check is that the text after "RECV:",
	 * including its short last line "abc", appears unbroken.
	 */
	@Test
	public void theLogKeepsAShortLastLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			ELog.Log(ELog.SCREENLOG, "RECV:+ok=1\nabc");
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString(), b.toString().contains("+ok=1\nabc"));
	}

	/**
	 * With no port open the synchronous read fails at once; on the silent port the command must
	 * call back with false inside await's 20 s, and the model must not be left in command mode.
	 */
	@Test(timeout = 30000)
	public void aSilentOrClosedPortFails() throws Exception {
		DeviceSerial dev = new DeviceSerial();
		SerialItf.sharedInstance().disconnect();
		assertFalse(dev.sycCmdGet_PID());
		assertTrue(open(SILENT));
		assertFalse(await(dev::cmdGetinCmd));
		assertFalse(dev.isIncmd());
		SerialItf.sharedInstance().disconnect();
	}
}

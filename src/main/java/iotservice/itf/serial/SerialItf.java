package iotservice.itf.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * The PC serial port that the serial GPRS tool talks to a module through (nrjavaserial's gnu.io).
 * set() takes the port settings, connect() opens the port with them; uartSend writes, uartRead
 * collects the answer on its own thread and calls back.
 */
public class SerialItf {
	private static Logger logger = Logger.getLogger(SerialItf.class);
	private static SerialItf instance = null;
	public static final int READ_OK = 0;
	public static final int READ_TIMEOUT = 1;
	//an answer is complete when the line stays quiet this long after its last byte
	private static final int READ_GAP_MS = 50;

	private String com = "";
	private int baudrate = 115200;
	private int databits = 8;
	private int stopbits = 1;
	private String parity = "NONE";
	private SerialPort port = null;
	private InputStream in = null;
	private OutputStream out = null;

	public static synchronized SerialItf sharedInstance() {
		if (instance == null) {
			instance = new SerialItf();
		}
		return instance;
	}

	/**
	 * Port name (e.g. COM3, /dev/ttyUSB0), baudrate, data bits 5..8, stop bits 1 or 2, parity
	 * NONE, ODD or EVEN; used by the next connect().
	 */
	public void set(String com, int baudrate, int databits, int stopbits, String parity) {
		this.com = com;
		this.baudrate = baudrate;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
	}

	public synchronized boolean connect() {
		disconnect();
		try {
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(com);
			SerialPort sp = (SerialPort) id.open("IOTService", 2000);
			int par = SerialPort.PARITY_NONE;
			if ("ODD".equalsIgnoreCase(parity))
				par = SerialPort.PARITY_ODD;
			else if ("EVEN".equalsIgnoreCase(parity))
				par = SerialPort.PARITY_EVEN;
			try {
				sp.setSerialPortParams(baudrate, databits,
						stopbits == 2 ? SerialPort.STOPBITS_2 : SerialPort.STOPBITS_1, par);
				in = sp.getInputStream();
				out = sp.getOutputStream();
			} catch (Exception e) {
				sp.close();
				throw e;
			}
			port = sp;
			logger.info("Serial port " + com + " opened at " + baudrate);
			return true;
		} catch (Exception | UnsatisfiedLinkError e) {
			logger.error("Can't open serial port " + com + ": " + e);
			return false;
		}
	}

	public synchronized void disconnect() {
		if (port != null) {
			port.close();
			port = null;
			in = null;
			out = null;
			logger.info("Serial port " + com + " closed");
		}
	}

	public boolean isConnected() {
		return port != null;
	}

	/** Writes the first len bytes of data. */
	public void uartSend(byte[] data, int len) {
		OutputStream os = out;
		if (os == null)
			return;
		try {
			os.write(data, 0, len);
			os.flush();
		} catch (IOException e) {
			logger.error("Serial send failed: " + e);
		}
	}

	/**
	 * With cb null, drops what has arrived so far and returns. Otherwise collects on a new thread
	 * what arrives within timeout seconds, ending early once the line has been quiet READ_GAP_MS
	 * after a byte, and hands it to cb (an empty buffer when nothing came).
	 */
	public void uartRead(final int timeout, final SerialReadCB cb) {
		if (cb == null) {
			readAvailable(new ByteArrayOutputStream());
			return;
		}
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				long end = EUtil.getNowMillis() + timeout * 1000L;
				long last = 0;
				while (true) {
					long now = EUtil.getNowMillis();
					if (readAvailable(got) > 0)
						last = now;
					else if (now >= end || (last > 0 && now - last >= READ_GAP_MS))
						break;
					EUtil.sleep(10);
				}
				cb.cb(got.size() > 0 ? READ_OK : READ_TIMEOUT, ByteBuffer.wrap(got.toByteArray()));
			}
		}, "SerialRead");
		th.setDaemon(true);
		th.start();
	}

	/** Moves what the port holds now into to; the number of bytes moved. */
	private int readAvailable(ByteArrayOutputStream to) {
		InputStream is = in;
		int n = 0;
		if (is == null)
			return 0;
		try {
			byte[] b = new byte[256];
			while (is.available() > 0) {
				int r = is.read(b);
				if (r <= 0)
					break;
				to.write(b, 0, r);
				n += r;
			}
		} catch (IOException e) {
			logger.error("Serial read failed: " + e);
		}
		return n;
	}
}

package util;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Small shared helpers: strings and numbers, time stamps, files, binary semaphores used as locks,
 * JSON fields that may be missing (null), the module frame CRC16, local addresses and Swing bits.
 */
public class EUtil {
	private static Logger logger = Logger.getLogger(EUtil.class);

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String byteToString(byte[] b, String charset) {
		return new String(b, Charset.forName(charset));
	}

	public static byte[] stringToByte(String s, String charset) {
		return s.getBytes(Charset.forName(charset));
	}

	/** The bytes between position and limit as UTF-8 text; the buffer itself is not moved. */
	public static String getString(ByteBuffer buffer) {
		byte[] b = new byte[buffer.remaining()];
		buffer.duplicate().get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Upper-case hex bytes separated by spaces, e.g. "55 A8 FF". */
	public static String printByte(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** The number in the text, or null when it is blank or not a number. */
	public static Integer strToInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** The number in the text, or 0 when it is blank or not a number. */
	public static int strToi(String s) {
		Integer i = strToInt(s);
		return i == null ? 0 : i;
	}

	/** The decimal number in the text, or 0 when it is blank or not a number. */
	public static double strTof(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String jsonGetString(JSONObject json, String key) {
		if (!json.has(key) || json.isNull(key))
			return null;
		return json.get(key).toString();
	}

	public static Integer jsonGetInteger(JSONObject json, String key) {
		try {
			return json.has(key) && !json.isNull(key) ? json.getInt(key) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static Double jsonGetDouble(JSONObject json, String key) {
		try {
			return json.has(key) && !json.isNull(key) ? json.getDouble(key) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** 32 hex characters without dashes. */
	public static String createUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String createUUID(int len) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < len)
			sb.append(createUUID());
		return sb.substring(0, len);
	}

	/** A random number from min to max, both included. */
	public static int random(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	/** CRC16 with the reflected polynomial 0xA001 (as Modbus) over the first len bytes. */
	public static int strCrc16(int init, byte[] data, int len) {
		int crc = init & 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	public static long getNowMillis() {
		return System.currentTimeMillis();
	}

	/** "yyyy-MM-dd HH:mm:ss" of date, or of now when date is null. */
	public static String getTimeString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
	}

	/** "yyyy-MM-dd" of date, or of today when date is null. */
	public static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date == null ? new Date() : date);
	}

	/** Now as "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String getTimeMsString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void lock(Semaphore sem) {
		sem.acquireUninterruptibly();
	}

	/** Whether the permit was taken within ms milliseconds. */
	public static boolean lock(Semaphore sem, int ms) {
		try {
			return sem.tryAcquire(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Gives the permit back only when none is free, so a semaphore of one permit stays binary.
	 * Returns false when a permit was already free and nothing was released.
	 */
	public static boolean unlock(Semaphore sem) {
		synchronized (sem) {
			if (sem.availablePermits() > 0)
				return false;
			sem.release();
			return true;
		}
	}

	/** The folder the program starts in. */
	public static String getWorkHome() {
		return System.getProperty("user.dir");
	}

	public static boolean fileExist(String path) {
		return new File(path).exists();
	}

	public static boolean fileRemove(String path) {
		return new File(path).delete();
	}

	/** Creates an empty file, and its folders if missing. */
	public static boolean fileCreate(String path) {
		File file = new File(path);
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			return file.createNewFile();
		} catch (IOException e) {
			logger.error("fileCreate " + path, e);
			return false;
		}
	}

	/**
	 * Asks for a file to save to, starting in the folder fold under the work home and showing
	 * only files ending in ext unless ext is blank. Returns its absolute path, or null on cancel.
	 */
	public static String fileChoose(String fold, String ext) {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setCurrentDirectory(new File(getWorkHome() + "/" + fold + "/"));
		if (!isBlank(ext))
			jfc.setFileFilter(new FileNameExtensionFilter("." + ext, ext));
		if (jfc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || jfc.getSelectedFile() == null)
			return null;
		return jfc.getSelectedFile().getAbsolutePath();
	}

	/** MACs of the physical network interfaces as 12 upper-case hex digits, e.g. "ACCF23A1B2C3". */
	public static ArrayList<String> getPhysicalMac() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				String name = (ni.getName() + " " + ni.getDisplayName()).toLowerCase();
				if (ni.isLoopback() || ni.isVirtual() || mac == null || mac.length != 6
						|| name.matches(".*(virtual|vmware|vbox|docker|veth|virbr|br-).*"))
					continue;
				String str = printByte(mac).replace(" ", "");
				if (!str.equals("000000000000") && !list.contains(str))
					list.add(str);
			}
		} catch (SocketException e) {
			logger.error("getPhysicalMac", e);
		}
		return list;
	}

	/**
	 * The IPv4 address of this machine on the interface whose subnet holds peerAddr: 127.0.0.1 for
	 * a loopback peer, null when no interface reaches it. A blank peer gives the first
	 * non-loopback IPv4 address of an up interface, or 127.0.0.1 when there is none. Only the
	 * interface list is read; nothing is sent.
	 */
	public static String getServerIp(String peerAddr) {
		try {
			byte[] peer = null;
			if (!isBlank(peerAddr)) {
				if (!peerAddr.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}"))
					return null;
				InetAddress addr = InetAddress.getByName(peerAddr.trim());
				if (addr.isLoopbackAddress())
					return "127.0.0.1";
				peer = addr.getAddress();
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (!(ia.getAddress() instanceof Inet4Address))
						continue;
					int prefix = ia.getNetworkPrefixLength();
					int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
					int local = ByteBuffer.wrap(ia.getAddress().getAddress()).getInt();
					if (peer == null || (local & mask) == (ByteBuffer.wrap(peer).getInt() & mask))
						return ia.getAddress().getHostAddress();
				}
			}
		} catch (Exception e) {
			logger.error("getServerIp " + peerAddr, e);
		}
		return isBlank(peerAddr) ? "127.0.0.1" : null;
	}

	public static void textEnable(JTextField txt) {
		txt.setEditable(true);
		txt.setEnabled(true);
	}

	public static void textDisable(JTextField txt) {
		txt.setEditable(false);
		txt.setEnabled(false);
	}

	/** A box the size of bounds whose centre is (centerX, centerY). */
	public static Rectangle uiBoundFit(double centerX, double centerY, Rectangle bounds) {
		return new Rectangle((int) (centerX - bounds.width / 2.0), (int) (centerY - bounds.height / 2.0),
				bounds.width, bounds.height);
	}
}

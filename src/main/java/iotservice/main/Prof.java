package iotservice.main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * The desktop's settings, read from iotservice.properties in Resource.resFold (or the file named
 * by the system property iotservice.prof).
 */
public class Prof {
	private static Logger logger = Logger.getLogger(Prof.class);
	private static Prof instance = new Prof();

	/** 0 English, 1 Chinese. */
	public int lang;
	/** This machine's address as devices see it; blank means detect it. */
	public String iotServiceIp = "";
	public boolean closeToTray;
	/** UDP port of the virtual-path data that devices send to the desktop. */
	public int vcomDataUdpPort;
	/** ms that VCom gathers writes before sending; 0 sends at once. */
	public int vcomSendDelay;
	/** Pass the driver's serial settings on to the module. */
	public boolean vcomParaSynch;
	/** UDP port of device commands, discovery and the cloud server link. */
	public int cmdUdpPort;
	/** Where discovery asks, e.g. "127.0.0.1:28920". */
	public ArrayList<String> scanList = new ArrayList<String>();
	public String cloudIp = "";
	public int cloudPort;
	/** The service's login on the cloud server; a blank servId leaves the cloud off. */
	public String servId = "";
	public String serialId = "";
	public String servName = "";
	/** UDP ports of the virtual COM driver link: the driver's, and the desktop's own. */
	public int vcomDriverPort = 28989;
	public int vcomDriverLocalPort = 28988;

	private Prof() {
	}

	public static Prof sharedInstance() {
		return instance;
	}

	public void init() {
		String file = System.getProperty("iotservice.prof", Resource.resFold + "iotservice.properties");
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "utf-8")) {
			p.load(in);
		} catch (IOException e) {
			logger.error("Can't read " + file, e);
		}
		lang = EUtil.strToi(p.getProperty("lang"));
		iotServiceIp = p.getProperty("iotServiceIp", "");
		closeToTray = Boolean.parseBoolean(p.getProperty("closeToTray"));
		vcomDataUdpPort = EUtil.strToi(p.getProperty("vcomDataUdpPort"));
		vcomSendDelay = EUtil.strToi(p.getProperty("vcomSendDelay"));
		vcomParaSynch = Boolean.parseBoolean(p.getProperty("vcomParaSynch"));
		cmdUdpPort = EUtil.strToi(p.getProperty("cmdUdpPort"));
		scanList = new ArrayList<String>();
		for (String s : p.getProperty("scanList", "").split(",")) {
			if (!EUtil.isBlank(s))
				scanList.add(s.trim());
		}
		cloudIp = p.getProperty("cloudIp", "");
		cloudPort = EUtil.strToi(p.getProperty("cloudPort"));
		servId = p.getProperty("servId", "");
		serialId = p.getProperty("serialId", "");
		servName = p.getProperty("servName", "");
		vcomDriverPort = EUtil.strToi(p.getProperty("vcomDriverPort", "28989"));
		vcomDriverLocalPort = EUtil.strToi(p.getProperty("vcomDriverLocalPort", "28988"));
	}
}

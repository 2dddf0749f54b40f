/*
 * Holds the NAT tunnel client's settings as one shared object. sharedInstance creates it on the
 * first call and loads stunclient.properties from the resource folder as UTF-8. Each missing key
 * falls back to its default. Callers read and change the public fields directly, and save() writes
 * all eight fields back to the same file.
 */
package iotservice.itf.stun.client;

import iotservice.main.Resource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * The NAT tunnel client's settings, read from stunclient.properties in Resource.resFold;
 * save() writes them back (ToolClient keeps its id there).
 */
public class ClientProf {
	private static Logger logger = Logger.getLogger(ClientProf.class);
	private static ClientProf instance = null;

	public String mainServIp;
	public int mainServPort;
	/** The assistant server; the main server's login reply names it. */
	public String assiServIp;
	public int assiServPort;
	/** ms between heartbeats; three missed ones end a tunnel. */
	public int heartBeatTime;
	public String id;
	public boolean kcpEnable;
	/** the client type sent in the login: 1 device, 2 tool */
	public int type;

	/**
	 * Synchronized so that two first callers cannot both create an instance; a second caller waits
	 * until init has filled the fields.
	 */
	public static synchronized ClientProf sharedInstance() {
		if (instance == null) {
			instance = new ClientProf();
			instance.init();
		}
		return instance;
	}

	private String file() {
		return Resource.resFold + "stunclient.properties";
	}

	private void init() {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file()), "utf-8")) {
			p.load(in);
		} catch (IOException e) {
			logger.error("Can't read " + file(), e);
		}
		mainServIp = p.getProperty("mainServIp", "127.0.0.1");
		mainServPort = EUtil.strToi(p.getProperty("mainServPort"));
		assiServIp = p.getProperty("assiServIp", "127.0.0.1");
		assiServPort = EUtil.strToi(p.getProperty("assiServPort"));
		heartBeatTime = EUtil.strToi(p.getProperty("heartBeatTime", "3000"));
		id = p.getProperty("id", "");
		// Boolean.parseBoolean gives false for an absent key and for any text other than "true" in
		// any letter case.
		kcpEnable = Boolean.parseBoolean(p.getProperty("kcpEnable"));
		type = EUtil.strToi(p.getProperty("type", "2"));
	}

	public void save() {
		Properties p = new Properties();
		p.setProperty("mainServIp", mainServIp);
		p.setProperty("mainServPort", "" + mainServPort);
		p.setProperty("assiServIp", assiServIp);
		p.setProperty("assiServPort", "" + assiServPort);
		p.setProperty("heartBeatTime", "" + heartBeatTime);
		p.setProperty("id", id);
		p.setProperty("kcpEnable", "" + kcpEnable);
		p.setProperty("type", "" + type);
		// Each save truncates the file and writes only these eight keys, so any other keys or
		// comments in it are lost.
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file()), "utf-8")) {
			p.store(out, "NAT tunnel client settings (iotservice.itf.stun.client.ClientProf)");
		} catch (IOException e) {
			logger.error("Can't write " + file(), e);
		}
	}
}

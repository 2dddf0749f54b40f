/*
 * Loads the server settings once: the first call to sharedInstance creates the instance and fills
 * its public fields from a properties file read as UTF-8, and later calls return that same object.
 * A file that can't be opened or read is only logged, so every field is then taken from an empty
 * property set.
 */
package dalnovel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * The cloud server's settings, read from res/cloud.properties under the work home (or the file
 * named by the system property cloud.prof).
 */
public class ServerProf {
	private static Logger logger = Logger.getLogger(ServerProf.class);
	private static ServerProf instance = null;

	public String dbUrl;
	public String dbUser;
	public String dbPassword;
	public String bindIp;
	public int udpPort;
	public int httpPort;
	public String geoUrl;

	/**
	 * Synchronized so that two first callers can't build two instances; a caller that arrives
	 * during init waits on the lock until the fields are filled.
	 */
	public static synchronized ServerProf sharedInstance(){
		if(instance==null){
			instance=new ServerProf();
			instance.init();
		}
		return instance;
	}

	private void init(){
		String file=System.getProperty("cloud.prof", EUtil.getWorkHome()+"/res/cloud.properties");
		Properties p=new Properties();
		try (InputStreamReader in=new InputStreamReader(new FileInputStream(file),"utf-8")) {
			p.load(in);
		} catch (IOException e) {
			logger.error("Can't read "+file, e);
		}
		dbUrl=p.getProperty("db.url");
		dbUser=p.getProperty("db.user");
		dbPassword=p.getProperty("db.password");
		// bind.ip is the only key with a default here; a missing db.* or geo.url key leaves that
		// field null.
		bindIp=p.getProperty("bind.ip", "127.0.0.1");
		udpPort=EUtil.strToi(p.getProperty("udp.port"));
		httpPort=EUtil.strToi(p.getProperty("http.port"));
		geoUrl=p.getProperty("geo.url");
	}
}

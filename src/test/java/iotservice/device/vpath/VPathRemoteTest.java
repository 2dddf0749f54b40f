package iotservice.device.vpath;

import static iotservice.device.vpath.VPathTest.*;
import static org.junit.Assert.*;

import dalnovel.ServerProf;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.main.Resource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A virtual COM to a device that only the cloud server reaches: the cloud server in its own process
 * (on MariaDB, as .ci/run sets it up) and the device stand-in logged in to it.
 */
public class VPathRemoteTest {
	/**
	 * SERV is the service id ItfManager logs in with; start maps it to USER in the database.
	 */
	static final String MAC = "ACCF23007201", USER = "I7TESTUSER", SERV = "I7TESTSERV";
	static Process cloud, device;

	static void sql(Connection db, String sql, String... args) throws Exception {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setString(i + 1, args[i]);
		ps.execute();
	}

	@BeforeClass
	public static void start() throws Exception {
		ServerProf sp = ServerProf.sharedInstance();
		try (Connection db = DriverManager.getConnection(sp.dbUrl, sp.dbUser, sp.dbPassword)) {
			// The mapping row goes before the user it refers to, and both are recreated so every
			// run starts from one fresh pair.
			sql(db, "delete from iot_user_service where serviceKey=?", SERV);
			sql(db, "delete from iot_user where userKey=?", USER);
			sql(db, "insert into iot_user(userKey,enabled) values(?,1)", USER);
			// insert ... select takes the new user's id, so the mapping needs no separate lookup.
			sql(db, "insert into iot_user_service(serviceKey,userId) select ?,id from iot_user where userKey=?", SERV, USER);
		}
		int udp = freePort();
		File f = File.createTempFile("cloud", ".properties");
		f.deleteOnExit();
		// geo.url points at a free local port that no process here serves.
		Files.writeString(f.toPath(), "db.url=" + sp.dbUrl + "\ndb.user=" + sp.dbUser + "\ndb.password=" + sp.dbPassword
				+ "\nbind.ip=127.0.0.1\nudp.port=" + udp + "\nhttp.port=" + freePort() + "\ngeo.url=http://127.0.0.1:" + freePort() + "/\n");
		BlockingQueue<String> out = new LinkedBlockingQueue<String>();
		// The child runs on this JVM's classpath, and -Dcloud.prof hands it the file just written.
		cloud = stub(out, "java", "-cp", System.getProperty("java.class.path"), "-Dcloud.prof=" + f, "dalnovel.CloudServer");
		// Each expected line must arrive within 5 s of the previous output line.
		expect(out, "Cloud server started");
		device = stub(out, "python3", "stubs/device.py", "--port", "" + freePort(), "--mac", MAC, "--cloud", "127.0.0.1:" + udp, "--user", USER);
		expect(out, "logged in to the cloud server");

		// Files saved during the run go under a fresh temporary folder.
		Resource.resFold = Files.createTempDirectory("res").toString() + "/";
		Prof prof = Prof.sharedInstance();
		prof.iotServiceIp = "127.0.0.1";
		// No scanList entry is added, unlike VPathTest, and the test expects the device to be
		// remote.
		prof.cmdUdpPort = freePort();
		prof.vcomDataUdpPort = freePort();
		prof.cloudIp = "127.0.0.1";
		prof.cloudPort = udp;
		prof.servId = SERV;
		assertTrue(ItfManager.sharedInstance().init());
	}

	@AfterClass
	public static void stop() {
		device.destroy();
		cloud.destroy();
	}

	@Test
	public void remoteVcomConnectsThroughTheRelay() throws Exception {
		// Polls up to 50 x 100 ms = 5 s for the device to be listed through the cloud.
		for (int i = 0; i < 50 && DevManager.sharedInstance().findDeviceByMac(MAC) == null; i++)
			Thread.sleep(100);
		Device dev = DevManager.sharedInstance().findDeviceByMac(MAC);
		assertFalse(dev.isLocal);
		// isLocal is false, so the path goes to the device's WAN IP through the relay.
		VCom vcom = new VCom(8, MAC, "rc1", dev.wanIp, freePort(), false, "uart", 1);
		assertEquals(0, run(cb -> vcom.doVPathAdd(dev, "rc1", cb)));
		// the manager's timer asks the device to connect the path; its yes starts the hello
		VPathManager.sharedInstance().add(vcom);
		waitFor(vcom, s -> s >= VPath.STATE_CONNECTED);
		waitFor(vcom, s -> s == VPath.STATE_CONNECTED2);
	}
}

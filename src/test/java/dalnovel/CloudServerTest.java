/*
 * Runs the cloud server end to end. start picks free ports, launches the geo-location script,
 * resets this test's database rows and calls CloudServer.main once; each test then talks to that
 * one server over UDP with LowProto frames or over HTTP with JSON bodies. send, recv, cmd and json
 * wrap datagram exchanges, and sql and rows share one JDBC connection. Tests share the server and
 * the rows, so a device logged in by one test is still known to the next.
 */
package dalnovel;

import static org.junit.Assert.*;

import common.LowInfo;
import common.LowProto;

import dalnovel.thread.http.HttpClientInfo;
import dalnovel.thread.http.HttpClientManag;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cloud server's jobs through CloudServer.main, ItfManager and the dispatcher, on free ports,
 * with MariaDB (set up by .ci/run) and the geo-location stand-in.
 */
public class CloudServerTest {
	/**
	 * Every key and MAC carries the I4 mark, so the delete statements in start remove only rows
	 * made by this test.
	 */
	private static final String USER = "I4TESTUSERKEY", SERV = "I4TESTSERV", TYPE = "I4-TYPE";
	/**
	 * The firmware URL stored for TYPE, which the upgrade push to the device must carry.
	 */
	private static final String URL = "http://127.0.0.1/fw/i4.bin";
	private static final String[] MACS = { "ACCF23I40001", "ACCF23I40002", "ACCF23I40003", "ACCF23I40004" };
	/**
	 * Set once in start; send aims at udpPort and request at httpPort.
	 */
	private static int udpPort, httpPort;
	private static Process geo;
	private static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		ServerProf prof = ServerProf.sharedInstance();// other tests may have read it already
		// Written into the shared profile before CloudServer.main runs, so the server uses the
		// same ports the helpers send to.
		prof.udpPort = udpPort = freePort();
		prof.httpPort = httpPort = freePort();
		int geoPort = freePort();
		// The server asks geoUrl for locations, and the script gets the same URL through a
		// temporary properties file, so both use one port.
		prof.geoUrl = "http://127.0.0.1:" + geoPort + "/";
		File f = File.createTempFile("geo", ".properties");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "geo.url=" + prof.geoUrl + "\n");
		// The script's output goes to the test's own output; stop ends the process.
		geo = new ProcessBuilder("python3", "stubs/geo_locate.py", f.getPath()).inheritIO().start();
		// Tries to connect up to 50 times, 100 ms apart, so it waits about five seconds at most;
		// on success break skips the sleep, and if every try fails the loop just ends.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", geoPort)) {
				break;
			} catch (IOException e) {// not listening yet
			}
		}

		// One connection for the whole class, used by sql and rows.
		db = DriverManager.getConnection(prof.dbUrl, prof.dbUser, prof.dbPassword);
		// Clearing first lets the inserts below run again on a database left from an earlier run.
		sql("delete from iot_device where mac like 'ACCF23I4%'");
		sql("delete from iot_geo_location where ip='127.0.0.1'");
		sql("delete from iot_service where serviceKey=?", SERV);
		sql("delete from iot_user_service where serviceKey=?", SERV);
		sql("delete from iot_user where userKey=?", USER);
		sql("delete from iot_firmware where moduleType=?", TYPE);
		sql("insert into iot_user(userKey,enabled) values(?,1)", USER);
		// Links SERV to USER through the user's id.
		sql("insert into iot_user_service(serviceKey,userId) select ?,id from iot_user where userKey=?", SERV, USER);
		sql("insert into iot_firmware(moduleType,type,url,enabled) values(?,0,?,1)", TYPE, URL);
		// Started last, once the rows exist and ServerProf holds the ports.
		CloudServer.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		// Only the geo script is stopped here.
		geo.destroy();
	}

	@Test
	public void deviceLoginHeartbeatAndGeoLocation() throws Exception {
		try (DatagramSocket dev = udp(); DatagramSocket again = udp()) {
			// SID_NONE because the device has no session yet; CID 10002 is the reply to login
			// 10001.
			JSONObject rpl = cmd(dev, LowProto.SID_NONE, devLogin(MACS[0]));
			assertEquals(10002, rpl.getInt("CID"));
			assertEquals(0, rpl.getInt("RC"));
			JSONObject pl = rpl.getJSONObject("PL");
			String sid = pl.getString("SID");
			assertEquals(16, sid.length());
			assertEquals("127.0.0.1", pl.getString("WanIP"));
			// WanIP and WanPort are the address the datagram came from, so they match the test
			// socket.
			assertEquals(dev.getLocalPort(), pl.getInt("WanPort"));
			// Now is in seconds and may differ from the test clock by up to 5.
			assertEquals(System.currentTimeMillis() / 1000, pl.getLong("Now"), 5);
			// One device row joining user, online flag and module type, e.g.
			// "I4TESTUSERKEY/1/I4-TYPE".
			assertEquals(List.of(USER + "/1/" + TYPE), rows("select concat(userKey,'/',online,'/',moduleType) from iot_device where mac=?", MACS[0]));
			// a second login of the MAC keeps its sid
			assertEquals(sid, cmd(again, LowProto.SID_NONE, devLogin(MACS[0])).getJSONObject("PL").getString("SID"));

			// A channel-0 frame without data; the server echoes it with the same sid and no data.
			send(again, 0, sid, null, null);
			LowInfo beat = recv(again);
			assertEquals(sid, beat.sid);
			assertNull(beat.data);

			// DelayTask locates the first device of an address through the stand-in
			String located = "select mac from iot_device where mac like 'ACCF23I4%' and geoLatitude<>0";
			// Location runs in the background, so this polls for up to about five seconds.
			for (int i = 0; i < 50 && rows(located).isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(1, rows(located).size());
			// One iot_geo_location row for the address, filled from the script's answer.
			assertEquals(1, rows("select city from iot_geo_location where ip='127.0.0.1'").size());
		}
	}

	@Test
	public void serviceAndHttpLogins() throws Exception {
		try (DatagramSocket serv = udp()) {
			// A service login (CID 10003) with ServId and SerialId; the reply holds a 16-character
			// SID and the SerialId to use next time.
			JSONObject pl = cmd(serv, LowProto.SID_NONE, servLogin(SERV, "S1")).getJSONObject("PL");
			assertEquals(16, pl.getString("SID").length());
			// with the serialId it was given, the next login finds the same session
			assertEquals(pl.getString("SID"), cmd(serv, LowProto.SID_NONE, servLogin(SERV, pl.getString("SerialId")))
					.getJSONObject("PL").getString("SID"));
			// An unknown ServId is answered with reply CID 10004 and RC -10004.
			JSONObject refused = cmd(serv, LowProto.SID_NONE, servLogin("I4UNKNOWN", "S1"));
			assertEquals(10004, refused.getInt("CID"));
			assertEquals(-10004, refused.getInt("RC"));
		}
		// HTTP login (CID 10005) without a SID header; join waits for the reply, which http bounds
		// to five seconds.
		JSONObject rpl = http(null, "{\"CID\":10005,\"SN\":1,\"UserKey\":\"" + USER + "\"}").join();
		assertEquals(10006, rpl.getInt("CID"));
		assertEquals(16, rpl.getJSONObject("PL").getString("SID").length());
		// An unknown user key gives RC -10005.
		assertEquals(-10005, http(null, "{\"CID\":10005,\"SN\":1,\"UserKey\":\"I4NOUSER\"}").join().getInt("RC"));
	}

	@Test
	public void deviceListOverUdpInChunksAndOverHttp() throws Exception {
		List<DatagramSocket> devs = new ArrayList<>();
		try (DatagramSocket serv = udp()) {
			// Each MAC logs in from its own socket, so all four devices of USER are known to the
			// listing.
			for (String mac : MACS) {
				devs.add(udp());
				cmd(devs.get(devs.size() - 1), LowProto.SID_NONE, devLogin(mac));
			}
			JSONObject pl = cmd(serv, LowProto.SID_NONE, servLogin(SERV, "S2")).getJSONObject("PL");
			String sid = pl.getString("SID");
			String ids = "\"ServId\":\"" + SERV + "\",\"SerialId\":\"" + pl.getString("SerialId") + "\"";

			// Sent with send rather than cmd because the list comes back in two datagrams.
			send(serv, 0, sid, null, "{\"CID\":10007,\"SN\":2," + ids + "}");
			JSONObject first = json(recv(serv)).getJSONObject("PL"), second = json(recv(serv)).getJSONObject("PL");
			// TotalNum is 4 in both, and NowNum counts the devices sent so far: 3 in the first
			// datagram, then 4 after the second adds the last one.
			assertEquals(Arrays.asList(4, 3, 3), Arrays.asList(first.getInt("TotalNum"), first.getInt("NowNum"), first.getJSONArray("DeviceList").length()));
			assertEquals(Arrays.asList(4, 1), Arrays.asList(second.getInt("NowNum"), second.getJSONArray("DeviceList").length()));

			// MacList keeps only the listed MACs.
			assertEquals(List.of(MACS[0], MACS[2]), macs(cmd(serv, sid, "{\"CID\":10007,\"SN\":3," + ids
					+ ",\"PL\":{\"MacList\":[\"" + MACS[0] + "\",\"" + MACS[2] + "\"]}}")));
			// MacListExcept gives every device of the user but the listed ones.
			assertEquals(List.of(MACS[1], MACS[2], MACS[3]), macs(cmd(serv, sid, "{\"CID\":10007,\"SN\":4," + ids
					+ ",\"PL\":{\"MacListExcept\":[\"" + MACS[0] + "\"]}}")));
			// none of the listed MACs is known: refused with -10001
			assertEquals(-10001, cmd(serv, sid, "{\"CID\":10007,\"SN\":5," + ids + ",\"PL\":{\"MacList\":[\"ACCF23I49999\"]}}").getInt("RC"));
		} finally {
			// The device sockets are opened inside the loop, so they are closed here rather than
			// in the try header.
			for (DatagramSocket d : devs)
				d.close();
		}
		String key = "\"UserKey\":\"" + USER + "\"";
		// Over HTTP the SID from login goes in the SID header, and the list of all four devices
		// comes in one reply.
		String sid = http(null, "{\"CID\":10005,\"SN\":1," + key + "}").join().getJSONObject("PL").getString("SID");
		JSONObject pl = http(sid, "{\"CID\":10007,\"SN\":2," + key + "}").join().getJSONObject("PL");
		assertEquals(4, pl.getInt("TotalNum"));
		assertEquals(4, pl.getJSONArray("DeviceList").length());
	}

	@Test
	public void upgradeJcmdAndVirtualPathReachTheDevice() throws Exception {
		try (DatagramSocket dev = udp(); DatagramSocket serv = udp()) {
			// devSid is needed below: frames relayed to the device carry it, and the device sends
			// with it.
			String devSid = cmd(dev, LowProto.SID_NONE, devLogin(MACS[1])).getJSONObject("PL").getString("SID");
			String sid = cmd(serv, LowProto.SID_NONE, servLogin(SERV, "S3")).getJSONObject("PL").getString("SID");
			// the device's user's service is told it came online
			cmd(dev, LowProto.SID_NONE, devLogin(MACS[1]));
			JSONObject online = json(recv(serv));
			assertEquals(10011, online.getInt("CID"));
			assertEquals(MACS[1], online.getJSONObject("PL").getString("DevMac"));

			// Upgrade request 10009: the device gets CID 20024 with the firmware URL for its
			// module type, then the service gets a reply listing the MAC.
			send(serv, 0, sid, null, "{\"CID\":10009,\"SN\":7,\"PL\":{\"MacList\":[\"" + MACS[1] + "\"]}}");
			JSONObject push = json(recv(dev));
			assertEquals(20024, push.getInt("CID"));
			assertEquals(URL, push.getJSONObject("PL").getString("URL"));
			assertEquals(List.of(MACS[1]), json(recv(serv)).getJSONObject("PL").getJSONArray("MacList").toList());

			// JCMD from the service to the device and its answer back, which pairs the two
			send(serv, 1, sid, MACS[1], "{\"CID\":30001,\"SN\":8}");
			LowInfo toDev = recv(dev);
			// The relayed frame carries the device's own sid in place of the service's, and keeps
			// the destination MAC.
			assertEquals(Arrays.asList(devSid, MACS[1], 30001), Arrays.asList(toDev.sid, toDev.desMac, json(toDev).getInt("CID")));
			send(dev, 1, devSid, MACS[1], "{\"CID\":30002,\"SN\":8}");
			LowInfo toServ = recv(serv);
			// The answer reaches the service socket with the service's sid and the same MAC.
			assertEquals(Arrays.asList(sid, MACS[1], 30002), Arrays.asList(toServ.sid, toServ.desMac, json(toServ).getInt("CID")));

			// path data from the device reaches the service in order of sn; what is not acknowledged
			// is sent again while the path is idle (about a second), and after a NAK
			for (int sn : new int[] { 126, 128, 127 })
				sendVPath(dev, devSid, sn, "d" + sn);
			assertEquals(List.of("126:d126", "127:d127", "128:d128"), vpath(serv, 3));
			// CID 22029 with SN 126 acknowledges 126, so 127 and 128 stay unacknowledged.
			send(serv, 2, sid, null, "{\"CID\":22029,\"SN\":126}");
			// The loop reads until 1.5 s pass without a frame; a set keeps repeated resends from
			// counting twice.
			serv.setSoTimeout(1500);
			Set<String> resent = new HashSet<>();
			for (List<String> f; (f = vpath(serv, 1)) != null;)
				resent.addAll(f);
			assertEquals(Set.of("127:d127", "128:d128"), resent);
			// CID 22031 with SN 127 makes the server send 127 and 128 again, in order.
			send(serv, 2, sid, null, "{\"CID\":22031,\"SN\":127}");
			assertEquals(List.of("127:d127", "128:d128"), vpath(serv, 2));
		}
	}

	@Test
	public void unansweredHttpClientIsDroppedAfterItsTimeout() throws Exception {
		// The SID header holds FFFFFFFFFFFFFFFF, and the waiting request is then looked up in
		// HttpClientManag under that same value.
		CompletableFuture<HttpResponse<String>> waiting = HttpClient.newHttpClient().sendAsync(
				request("FFFFFFFFFFFFFFFF", "{\"CID\":10007}"), HttpResponse.BodyHandlers.ofString());
		HttpClientInfo ci = null;
		// Polls for up to about five seconds until the server has registered the waiting request.
		for (int i = 0; i < 50 && ci == null; i++, Thread.sleep(100))
			ci = HttpClientManag.sharedInstance().findByDevMac("FFFFFFFFFFFFFFFF", "");
		assertFalse(waiting.isDone());
		// Moving its time 300000 ms (five minutes) back lets the server treat it as timed out and
		// answer 504 within 15 seconds.
		ci.time -= 300000;
		assertEquals(504, waiting.get(15, TimeUnit.SECONDS).statusCode());
	}

	private static String devLogin(String mac) {
		return "{\"CID\":10001,\"SN\":1,\"DevMac\":\"" + mac + "\",\"PL\":{\"UserId\":\"" + USER
				+ "\",\"LocalIp\":\"127.0.0.1\",\"LocalPort\":8899,\"ModuleType\":\"" + TYPE + "\",\"Version\":\"1.0\"}}";
	}

	private static String servLogin(String servId, String serialId) {
		return "{\"CID\":10003,\"SN\":1,\"ServId\":\"" + servId + "\",\"SerialId\":\"" + serialId + "\",\"PL\":{\"ServName\":\"t\"}}";
	}

	private static DatagramSocket udp() throws Exception {
		// Bound to loopback on a free port; the 3-second timeout makes a missing reply fail the
		// test instead of hanging it.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		s.setSoTimeout(3000);
		return s;
	}

	private static void send(DatagramSocket s, int channel, String sid, String mac, String json) throws Exception {
		byte[] data = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
		// Data type and encryption are always 0 here; a MAC selects the pack form that carries a
		// destination MAC.
		byte[] b = mac == null ? LowProto.pack(0, channel, 0, sid, data) : LowProto.pack(0, channel, 0, sid, mac, data);
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
	}

	private static void sendVPath(DatagramSocket s, String sid, int sn, String data) throws Exception {
		byte[] b = LowProto.pack(1, LowProto.TYPE_CHANNEL_VPATHM, 0, sid, data.getBytes(StandardCharsets.UTF_8));
		// Byte 3 of the packed frame is overwritten with the sequence number, which parse returns
		// as sn; 126 to 128 each fit in one byte.
		b[3] = (byte) sn;
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
	}

	/** n relayed path frames as "sn:data", null when none comes in time. */
	private static List<String> vpath(DatagramSocket s, int n) throws Exception {
		List<String> list = new ArrayList<>();
		try {
			for (int i = 0; i < n; i++) {
				LowInfo li = recv(s);
				list.add(li.sn + ":" + new String(li.data, StandardCharsets.UTF_8));
			}
		} catch (java.net.SocketTimeoutException e) {
			// A timeout discards the frames read so far, which is what ends the resend loop.
			return null;
		}
		return list;
	}

	private static LowInfo recv(DatagramSocket s) throws Exception {
		// 65536 bytes holds any UDP datagram; the copy trims the buffer to the received length
		// before parse.
		DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
		s.receive(p);
		return LowProto.parse(Arrays.copyOf(p.getData(), p.getLength()));
	}

	private static JSONObject json(LowInfo li) {
		return new JSONObject(new String(li.data, StandardCharsets.UTF_8));
	}

	/**
	 * One request and the first datagram of its reply; a reply in several datagrams needs send and
	 * recv.
	 */
	private static JSONObject cmd(DatagramSocket s, String sid, String json) throws Exception {
		send(s, 0, sid, null, json);
		return json(recv(s));
	}

	private static List<Object> macs(JSONObject rpl) {
		List<Object> list = new ArrayList<>();
		JSONArray devs = rpl.getJSONObject("PL").getJSONArray("DeviceList");
		for (int i = 0; i < devs.length(); i++)
			list.add(devs.getJSONObject(i).getString("DevMac"));
		// Sorted, so comparisons ignore the order in which the server lists devices.
		list.sort(null);
		return list;
	}

	private static HttpRequest request(String sid, String json) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/"))
				.POST(HttpRequest.BodyPublishers.ofString(json));
		// With no sid the request has no SID header, as for a login.
		return (sid == null ? b : b.header("SID", sid)).build();
	}

	private static CompletableFuture<JSONObject> http(String sid, String json) {
		// orTimeout fails the future after five seconds, so join throws instead of waiting
		// forever.
		return HttpClient.newHttpClient().sendAsync(request(sid, json), HttpResponse.BodyHandlers.ofString())
				.orTimeout(5, TimeUnit.SECONDS).thenApply(r -> new JSONObject(r.body()));
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port, which is read and then released.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static PreparedStatement prepare(String sql, String... args) throws Exception {
		PreparedStatement st = db.prepareStatement(sql);
		// JDBC parameters start at 1.
		for (int i = 0; i < args.length; i++)
			st.setString(i + 1, args[i]);
		return st;
	}

	private static void sql(String sql, String... args) throws Exception {
		try (PreparedStatement st = prepare(sql, args)) {
			st.execute();
		}
	}

	/**
	 * The first column of each row as text, in the order the query returns.
	 */
	private static List<String> rows(String sql, String... args) throws Exception {
		List<String> list = new ArrayList<>();
		try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
			while (rs.next())
				list.add(rs.getString(1));
		}
		return list;
	}
}

/*
 * Checks the DB_* data-access classes and DBHelper against the live database named by ServerProf,
 * using a plain JDBC connection of its own to seed rows and count results without going through
 * the classes under test. clean runs before and after every test and deletes each row keyed by a
 * T3 prefix, plus geo rows stored at the test longitude 173.000003, so every test starts from, and
 * leaves, the same empty slice of the tables. The sql helper is the only raw access: text starting
 * with "select" yields the first column of the first row, and any other statement yields its
 * update count.
 */
package dalnovel.database;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dalnovel.ServerProf;

/** The DB_* classes against the MariaDB of .ci/db-setup.sh; every row made here starts with T3. */
public class DatabaseTest {
	/**
	 * Both MACs start with T3, so clean removes the devices, their online rows and their bindings.
	 */
	private static final String A="T3DEV0000001", B="T3DEV0000002";
	private Connection conn;

	/**
	 * Binds args to the 1-based placeholders in order. The prefix check is case sensitive, so
	 * "delete o from ..." and "kill ?" go to executeUpdate. A select must return at least one row,
	 * because getInt is read after next() whatever next() returned; the callers only ask for
	 * counts and for ids of rows they have just inserted.
	 */
	private int sql(String sql,Object... args) throws Exception{
		try (PreparedStatement st=conn.prepareStatement(sql)) {
			for(int i=0;i<args.length;i++)
				st.setObject(i+1, args[i]);
			if(!sql.startsWith("select"))
				return st.executeUpdate();
			ResultSet rs=st.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Fixes the WAN IP to T3IP and the module type to T3MOD, which tie the device to the geo rows
	 * and firmware rows seeded under those keys, and sets the host name to "h"+mac, e.g.
	 * hT3DEV0000002.
	 */
	private void device(String mac,double lon,double lat,int online){
		DB_iot_device.addUpdate(null, mac, "T3IP", 5000, "127.0.0.1", 6000, "T3MOD", "1.0", lon, lat, "h"+mac, null, null, online);
	}

	/**
	 * Counts the online-history rows of one device, found by joining on deviceId because those
	 * rows do not carry the MAC.
	 */
	private int onlineRows(String mac) throws Exception{
		return sql("select count(*) from iot_device_online o join iot_device d on o.deviceId=d.id where d.mac=?", mac);
	}

	/**
	 * Joins the City of each Address entry in array order with single spaces, e.g. "c-en c-zh-CN"
	 * for two entries.
	 */
	private static String cities(JSONObject json){
		StringBuilder sb=new StringBuilder();
		for(Object addr:json.getJSONArray("Address"))
			sb.append(((JSONObject)addr).getString("City")).append(' ');
		return sb.toString().trim();
	}

	@Before
	@After
	public void clean() throws Exception{
		ServerProf p=ServerProf.sharedInstance();
		if(conn==null)
			conn=DriverManager.getConnection(p.dbUrl, p.dbUser, p.dbPassword);
		// Online rows are found only through their device, so they must go before the device rows
		// they join on; in the other order they could no longer be matched by the T3 MAC.
		sql("delete o from iot_device_online o join iot_device d on o.deviceId=d.id where d.mac like 'T3%'");
		sql("delete from iot_device where mac like 'T3%'");
		sql("delete from iot_firmware where moduleType like 'T3%'");
		sql("delete from iot_user where userKey like 'T3%'");
		sql("delete from iot_user_service where serviceKey like 'T3%'");
		sql("delete from iot_service where serviceKey like 'T3%'");
		// Rows stored by coordinates carry no T3 IP, so they are matched by the test longitude
		// instead.
		sql("delete from iot_geo_location where ip like 'T3%' or queryLongitude=173.000003");
	}

	@Test
	public void deviceOnlineRowOnlyWhenStateChanges() throws Exception{
		// -10001 is the result for a MAC with no row; 0 once the row exists.
		assertEquals(-10001, DB_iot_device.isExist(A, null));
		device(A, 0, 0, 1);
		assertEquals(0, DB_iot_device.isExist(A, null));
		assertEquals(1, onlineRows(A));
		// Reporting the same online state again adds no history row; only the change to 0 below
		// adds a second one.
		device(A, 0, 0, 1);
		assertEquals(1, onlineRows(A));
		device(A, 0, 0, 0);
		assertEquals(2, onlineRows(A));
		assertFalse(DB_iot_device.isOnline(A));
		device(A, 0, 0, 1);
		assertTrue(DB_iot_device.isOnline(A));
		// Marks the device offline without deleting it, as the final row count shows.
		DB_iot_device.setAllDevOffline();
		assertFalse(DB_iot_device.isOnline(A));
		assertEquals(1, sql("select count(*) from iot_device where mac=?", A));
	}

	/**
	 * A MAC binds to one user key at a time: addMacList returns only the MACs it actually bound,
	 * so the second user gets an empty array for A, and delMacList by that user removes nothing.
	 * getMacList with a list returns only those still bound to the user; with null it returns all
	 * of them.
	 */
	@Test
	public void bindAndUnbindToUserKey(){
		device(A, 0, 0, 1);
		device(B, 0, 0, 1);
		assertEquals("", DB_iot_device.getUserId(A));
		assertArrayEquals(new String[]{A, B}, DB_iot_device.addMacList("T3U1", new String[]{A, B}));
		assertEquals("T3U1", DB_iot_device.getUserId(A));
		assertArrayEquals(new String[0], DB_iot_device.addMacList("T3U2", new String[]{A}));
		assertArrayEquals(new String[0], DB_iot_device.delMacList("T3U2", new String[]{A}));
		assertArrayEquals(new String[]{B}, DB_iot_device.getMacList("T3U1", new String[]{B}));
		assertArrayEquals(new String[]{A}, DB_iot_device.delMacList("T3U1", new String[]{A}));
		assertArrayEquals(new String[]{B}, DB_iot_device.getMacList("T3U1", null));
		assertEquals("", DB_iot_device.getUserId(A));
	}

	@Test
	public void geoLocationAddUpdateByIpAndByCoordinates(){
		// A second addUpdate for the same IP and language replaces the first, so only Lyon is left
		// in the single Address entry.
		DB_geo_location.addUpdate("Paris", "France", "IdF", "en", 48.0, 2.0, null, null, "T3IP");
		DB_geo_location.addUpdate("Lyon", "France", "AuRA", "en", 45.0, 4.0, null, null, "T3IP");
		assertTrue(DB_geo_location.hasGeoLocation("T3IP"));
		JSONObject json=new JSONObject();
		DB_geo_location.getGeoLocation(json, "T3IP");
		assertEquals("Lyon", cities(json));
		assertEquals("AuRA", json.getJSONArray("Address").getJSONObject(0).getString("Province"));
		// The lookups take longitude then latitude, while addUpdate gets the query pair as
		// -3.000003, 173.000003; clean removes these rows by queryLongitude=173.000003.
		assertFalse(DB_geo_location.hasGeoLocation(173.000003, -3.000003));
		DB_geo_location.addUpdate("Suva", "Fiji", "C", "en", -18.0, 178.0, -3.000003, 173.000003, null);
		DB_geo_location.addUpdate("Nadi", "Fiji", "W", "en", -17.0, 177.0, -3.000003, 173.000003, null);
		assertTrue(DB_geo_location.hasGeoLocation(173.000003, -3.000003));
		json=new JSONObject();
		DB_geo_location.getGeoLocation(json, 173.000003, -3.000003);
		assertEquals("Nadi", cities(json));
	}

	@Test
	public void deviceListsCarryGeoAddresses() throws Exception{
		device(A, 0, 0, 1);
		device(B, 173.000003, -3.000003, 1);
		DB_iot_device.addMacList("T3U1", new String[]{A, B});
		for(String lang:new String[]{"en", "zh-CN", "fr"})
			sql("insert into iot_geo_location(ip,language,city) values(?,?,?)", "T3IP", lang, "c-"+lang);
		DB_geo_location.addUpdate("Suva", "Fiji", "C", "en", -18.0, 178.0, -3.000003, 173.000003, null);
		JSONArray list=DB_iot_device.getJsonDevList("T3U1", null);
		assertEquals(2, list.length());
		// The list is read in the order A then B.
		JSONObject a=list.getJSONObject(0);
		assertEquals(A, a.getString("DevMac"));
		assertEquals("T3IP", a.getString("WanIP"));
		assertEquals("c-en c-zh-CN", cities(a));
		JSONObject b=DB_iot_device.getJsonOneDev("T3U1", B);
		assertEquals("hT3DEV0000002", b.getString("HostName"));
		// B was registered with longitude 173.000003 and latitude -3.000003, so its address comes
		// from the coordinate row (Suva) rather than from an IP row.
		assertEquals(173.000003, b.getDouble("longitude"), 1e-9);
		assertEquals("Suva", cities(b));
		// A device bound to another user key is not returned.
		assertNull(DB_iot_device.getJsonOneDev("T3U2", B));
	}

	/**
	 * Of the four firmware rows the two with enabled=0 are skipped, so APP resolves to version 2.0
	 * and Web to w1; getVerList reports the latest enabled type 0 row per module and lists the
	 * enabled Web row under Others, with that row's id as SubType, e.g. "Web 42 w1" if the id is
	 * 42.
	 */
	@Test
	public void firmwareSkipsDisabledRows() throws Exception{
		device(A, 0, 0, 1);
		String ins="insert into iot_firmware(moduleType,type,version,url,enabled) values('T3MOD',?,?,?,?)";
		sql(ins, 0, "1.0", "u-app1", 0);
		sql(ins, 0, "2.0", "u-app2", 1);
		sql(ins, 2, "g1", "u-g1", 0);
		sql(ins, 1, "w1", "u-w1", 1);
		assertEquals("u-app2", DB_iot_device.getFirmwareUrl(A, "APP"));
		assertEquals("u-w1", DB_iot_device.getFirmwareUrl(A, "Web"));
		// The query starts with "select", so sql returns the row id rather than an update count.
		int webId=sql("select id from iot_firmware where url='u-w1'");
		// T3NONE has no firmware rows and adds no entry, which leaves one.
		JSONArray vers=DB_iot_firmware.getVerList(new String[]{"T3MOD", "T3NONE"});
		assertEquals(1, vers.length());
		assertEquals("2.0", vers.getJSONObject(0).getString("Version"));
		JSONArray others=vers.getJSONObject(0).getJSONArray("Others");
		JSONObject o=others.getJSONObject(0);
		assertEquals(1, others.length());
		assertEquals("Web "+webId+" w1", o.getString("Type")+" "+o.getString("SubType")+" "+o.getString("Ver"));
	}

	/**
	 * Enabled users give 0 and disabled ones -10005; a service key with no mapping gives user id
	 * 0; a disabled user's id yields a null key; a service with no row gives -10004. Repeating
	 * addUpdate for the same key and serial id updates the one row in place, leaving it named
	 * "two" and online.
	 */
	@Test
	public void serviceLoginTables() throws Exception{
		sql("insert into iot_user(userKey,enabled) values('T3U1',1),('T3OFF',0)");
		int on=sql("select id from iot_user where userKey='T3U1'"), off=sql("select id from iot_user where userKey='T3OFF'");
		sql("insert into iot_user_service(serviceKey,userId) values('T3S1',?)", on);
		assertEquals(0, DB_iot_user.isExist("T3U1"));
		assertEquals(-10005, DB_iot_user.isExist("T3OFF"));
		assertEquals("T3U1", DB_iot_user.getUserKeyByUserId(DB_iot_user_service.getUserIdByServId("T3S1")));
		assertNull(DB_iot_user.getUserKeyByUserId(off));
		assertEquals(0, DB_iot_user_service.getUserIdByServId("T3S2"));
		assertEquals(-10004, DB_iot_service.isExist("T3S1", "T3SER"));
		DB_iot_service.addUpdate("T3S1", "T3SER", "127.0.0.1", 7000, "127.0.0.1", 7001, "one", 1.5, 2.5);
		DB_iot_service.addUpdate("T3S1", "T3SER", "127.0.0.1", 7000, "127.0.0.1", 7001, "two", 1.5, 2.5);
		assertEquals(0, DB_iot_service.isExist("T3S1", "T3SER"));
		assertEquals(1, sql("select count(*) from iot_service where serviceKey='T3S1' and serviceName='two' and online=1"));
		// a second serial id of the same service keeps its own row
		DB_iot_service.addUpdate("T3S1", "T3SER2", "127.0.0.1", 7000, "127.0.0.1", 7001, "other", 1.5, 2.5);
		// This later update of T3SER must not rename the T3SER2 row, so the update matches on both
		// the service key and the serial id.
		DB_iot_service.addUpdate("T3S1", "T3SER", "127.0.0.1", 7000, "127.0.0.1", 7001, "three", 1.5, 2.5);
		assertEquals(1, sql("select count(*) from iot_service where serialId='T3SER2' and serviceName='other'"));
	}

	/**
	 * Every key here holds an apostrophe, so each DB_* path must pass the value as data and not as
	 * part of the SQL text; the T3 prefix still lets clean remove the rows.
	 */
	@Test
	public void valuesWithAQuoteAreStoredAndFound() throws Exception{
		String mac="T3O'BRIEN001", user="T3O'Brien", mod="T3O'MOD";
		device(mac, 0, 0, 1);
		device(mac, 0, 0, 0);
		assertEquals(1, sql("select count(*) from iot_device where mac=?", mac));
		assertEquals(2, onlineRows(mac));
		assertFalse(DB_iot_device.isOnline(mac));
		DB_iot_device.updateGeoInfo(1.5, 2.5, mac);
		assertEquals(1, sql("select count(*) from iot_device where mac=? and geoLatitude=1.5", mac));
		assertArrayEquals(new String[]{mac}, DB_iot_device.addMacList(user, new String[]{mac}));
		assertEquals(user, DB_iot_device.getUserId(mac));
		assertArrayEquals(new String[]{mac}, DB_iot_device.getMacList(user, new String[]{mac}));
		assertArrayEquals(new String[]{mac}, DB_iot_device.getMacList(user, null));
		assertEquals(1, DB_iot_device.getJsonDevList(user, null).length());
		assertEquals(mac, DB_iot_device.getJsonOneDev(user, mac).getString("DevMac"));
		assertArrayEquals(new String[]{mac}, DB_iot_device.delMacList(user, new String[]{mac}));
		assertEquals("", DB_iot_device.getUserId(mac));
		sql("insert into iot_firmware(moduleType,type,version,url,enabled) values(?,0,'1.0','u-o',1)", mod);
		assertEquals(1, DB_iot_firmware.getVerList(new String[]{mod}).length());
		sql("insert into iot_user(userKey,enabled) values(?,1)", user);
		assertEquals(0, DB_iot_user.isExist(user));
		DB_iot_service.addUpdate("T3S'1", "T3SER'1", "127.0.0.1", 7000, "127.0.0.1", 7001, "one", 1.5, 2.5);
		DB_iot_service.addUpdate("T3S'1", "T3SER'1", "127.0.0.1", 7000, "127.0.0.1", 7001, "two", 1.5, 2.5);
		assertEquals(0, DB_iot_service.isExist("T3S'1", "T3SER'1"));
		assertEquals(1, sql("select count(*) from iot_service where serviceKey=? and serviceName='two'", "T3S'1"));
	}

	@Test
	public void helperReconnectsWhenItsConnectionIsGone() throws Exception{
		sql("insert into iot_user(userKey,enabled) values('T3U1',1)");
		DBHelper helper=DBHelper.sharedInstance();
		ResultSet rs=helper.query("select connection_id()");
		rs.next();
		long id=rs.getLong(1);
		helper.closeResultSet(rs);
		sql("kill ?", id);
		assertEquals(0, DB_iot_user.isExist("T3U1"));
	}
}

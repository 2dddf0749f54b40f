/*
 * Keeps the iot_device rows in step with device logins and builds the device data served to users.
 * addUpdate inserts or updates a row by mac and, when the online flag changes, adds a history row
 * through setDeviceOnline and DB_iot_device_online. oneDevice turns a row into the JSON used by
 * getJsonOneDev and getJsonDevList, and adds a geo location from coordinates or WAN address.
 * getMacList, addMacList and delMacList read and rewrite the userKey column that binds a device to
 * a user, and the firmware lookups resolve a device's moduleType through DB_iot_firmware. Set and
 * insert values are inlined by DBStrHelper, with the mac passed as a bound argument where it is
 * matched.
 */
package dalnovel.database;

import common.DBStrHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DB_iot_device {
	private static String table = "iot_device";
	private static Logger logger = Logger.getLogger(DB_iot_device.class);
	/**
	 * The columns copied into each row map by getJsonOneDev and getJsonDevList; oneDevice can only
	 * read the columns listed here, so a new field it needs must be added to this array.
	 */
	private static String[] allKeys = {"deleted","description","hostName","latitude","localIp","localPort","longitude","mac","moduleType","online","time","upTime","userKey","version","wanIp","wanPort","customModuleType","protocol"};
	
	//新设备，往库里面插入数据
	private static boolean insert(String UserId,String DevMac,String WanIp,Integer WanPort,String LocalIp,Integer LocalPort,String ModuleType,String Version,Double Longitude,Double Latitude,String HostName,String CustID,Integer protoVer){
		// A blank mac is the only case that returns false; a statement that fails in DBHelper is
		// logged there and this method still returns true.
		if(EUtil.isBlank(DevMac)) {
			//err
			return false;
		}
		
		// list[0] gathers the column names and list[1] the matching values, kept in the same order
		// by DBStrHelper; a null value, such as description here, is left out of both so that
		// column takes the table default.
		String[] list = {"",""};
		DBStrHelper.addKV(list, "deleted", Integer.valueOf(0));
		DBStrHelper.addKV(list, "description", (String)null);
		DBStrHelper.addKV(list, "hostName", HostName);
		DBStrHelper.addKV(list, "latitude", Latitude,6);
		DBStrHelper.addKV(list, "localIp", LocalIp);
		DBStrHelper.addKV(list, "localPort", LocalPort);
		DBStrHelper.addKV(list, "longitude", Longitude,6);
		DBStrHelper.addKV(list, "mac", DevMac);
		DBStrHelper.addKV(list, "moduleType", ModuleType);
		DBStrHelper.addKV(list, "online", Integer.valueOf(1));
		DBStrHelper.addKV(list, "time", EUtil.getTimeString(null));
		// An empty string is not null, so upTime is written as '' rather than left out.
		DBStrHelper.addKV(list, "upTime", "");
		DBStrHelper.addKV(list, "userKey",UserId);
		DBStrHelper.addKV(list, "version",Version);
		DBStrHelper.addKV(list, "wanIp",WanIp);
		DBStrHelper.addKV(list, "wanPort",WanPort);
		DBStrHelper.addKV(list, "customModuleType",CustID);
		// addUpdate always passes 2, the protocol value that setAllDevOffline matches.
		DBStrHelper.addKV(list, "protocol",protoVer);
		
		// The values are written into the SQL text by DBStrHelper rather than bound, so they rely
		// on its quoting of strings.
		String sql = "insert into " + table + "(" + list[0] + ") values" + "(" + list[1] + ")";
		
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql);
        
        return true;
	}
	
	//已经存在此设备，更新数据库
	private static boolean update(String UserId,String DevMac,String WanIp,Integer WanPort,String LocalIp,Integer LocalPort,String ModuleType,String Version,Double Longitude,Double Latitude,String HostName,String CustID,String descript,Integer online,Integer protoVer){
		//deleted在设备在线的时候应该是=0,不需要动作
		//hostName-可以是null？
		if(EUtil.isBlank(DevMac)) {
			//err
			return false;
		}
		
		// A null argument leaves its column unchanged because DBStrHelper drops it from the set
		// clause; deleted, time, upTime and mac are never written here.
		String sets="";
		sets = DBStrHelper.addFeild(sets, "description", descript);
		sets = DBStrHelper.addFeild(sets, "hostName", HostName);
		sets = DBStrHelper.addFeild(sets, "latitude", Latitude,6);
		sets = DBStrHelper.addFeild(sets, "localIp", LocalIp);
		sets = DBStrHelper.addFeild(sets, "localPort", LocalPort);
		sets = DBStrHelper.addFeild(sets, "longitude", Longitude,6);
		sets = DBStrHelper.addFeild(sets, "moduleType", ModuleType);
		sets = DBStrHelper.addFeild(sets, "online", online);
		sets = DBStrHelper.addFeild(sets, "userKey",UserId);
		sets = DBStrHelper.addFeild(sets, "version",Version);
		sets = DBStrHelper.addFeild(sets, "wanIp",WanIp);
		sets = DBStrHelper.addFeild(sets, "wanPort",WanPort);
		sets = DBStrHelper.addFeild(sets, "customModuleType",CustID);
		sets = DBStrHelper.addFeild(sets, "protocol",protoVer);
		
		// Only the mac is bound; the update has no limit, so every row with this mac is changed.
		String sql = "update " + table + " set " + sets + " where mac=?";
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql, DevMac);
        return true;
	}
	
	/**
	 * An empty UserId writes '' and so clears the owner, which is how delMacList unbinds a device.
	 */
	private static void updateUserKey(String UserId,String DevMac){
		if(EUtil.isBlank(DevMac)) {
			//err
			return;
		}
		
		String sets="";
		sets = DBStrHelper.addFeild(sets, "userKey",UserId);
		
		String sql = "update " + table + " set " + sets + " where mac=?";
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql, DevMac);
	}
	
	//设备登陆的到服务器的时候就更新此设备在线信息
	public static void addUpdate(String UserId,String DevMac,String WanIp,Integer WanPort,String LocalIp,Integer LocalPort,String ModuleType,String Version,Double Longitude,Double Latitude,String HostName,String CustID,String descript,Integer online){
		// Only online and id are copied out of the row: online to detect a state change, id to key
		// the history row.
		String sql = "select * from " + table + " where mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
        String [] keys = {"online","id"};
        Map<String, Object> map  = helper.queryItem(sql, keys, DevMac);
				
		// A device seen for the first time is inserted, and setDeviceOnline gets -1 so it looks up
		// the new row's id before it writes the history row.
		if(map == null || map.isEmpty()) {
			insert(UserId, DevMac, WanIp, WanPort, LocalIp, LocalPort, ModuleType, Version, Longitude, Latitude, HostName, CustID,2);
			// online is unboxed to int here and in the comparison below, so callers must pass a
			// non-null value.
			setDeviceOnline(-1, online, DevMac);
		}
		else{
			update(UserId, DevMac, WanIp, WanPort, LocalIp, LocalPort, ModuleType, Version, Longitude, Latitude, HostName, CustID, descript,online,2);
			//判断设备在线状态是否改变，如果产生改变，那么插入一条设备在线记录
			int lastOnline = DBDataType.intValue(map, "online");
			// For example a stored online of 0 and a login with online 1 adds one history row for
			// this device's id; a login with the same value as the stored one adds none.
			if(lastOnline != online) {
				int deviceId = DBDataType.intValue(map, "id");
				setDeviceOnline(deviceId, online, DevMac);
			}
		}
	}
	
	/**
	 * A negative deviceId means the id is not known yet and is read by mac; if no row is found, no
	 * history row is written.
	 */
	private static void setDeviceOnline(int deviceId,int online,String DevMac) {
		if (deviceId < 0) {
			String sql = "select * from " + table + " where mac=? limit 1";
			DBHelper helper = DBHelper.sharedInstance();
			String[] keys = { "id" };
			Map<String, Object> map = helper.queryItem(sql, keys, DevMac);
			if (map != null && !map.isEmpty()) {
				deviceId = DBDataType.intValue(map, "id");
				
			}
		}
		
		if(deviceId >= 0) {
			DB_iot_device_online.insert(deviceId, online);
		}
	}
	
	/**
	 * Marks every row written by addUpdate (protocol 2) offline in one statement; rows of other
	 * protocols keep their flag.
	 */
	public static void setAllDevOffline() {
		String sql = "update " + table + " set Online=0 where protocol=2";
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql);
	}
	
	/**
	 * The geo columns are written only when a row with this mac exists; both values are rounded to
	 * six places, so 31.2304167 is stored as 31.230417.
	 */
	public static void updateGeoInfo(double geoLatitude,double geoLongitude,String devMac) {
		//设备存在时更新其地理经纬度
		String sql = "select * from " + table + " where mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
        boolean isExist = helper.queryExist(sql, devMac);
        if (isExist) {
			String sets = "";
			sets = DBStrHelper.addFeild(sets, "geoLatitude", Double.valueOf(geoLatitude), 6);
			sets = DBStrHelper.addFeild(sets, "geoLongitude", Double.valueOf(geoLongitude), 6);
			
			String sqlSet = "update " + table + " set " + sets + " where mac=?";
			helper.update(sqlSet, devMac);
        }
	}
	
	/**
	 * An exact, case-sensitive match against each entry; an empty macList matches nothing.
	 */
	private static boolean macInList(String mac,String [] macList) {
		for(int i=0;i<macList.length;i++) {
			if(mac.equals(macList[i])) {
				//用户拥有Mac
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A row whose deleted flag is not 0 gives null, and both callers leave such devices out.
	 */
	private static JSONObject oneDevice(Map<String, Object> map) {
		int deleted = DBDataType.intValue(map, "deleted");
		
		if (deleted == 0) {
			String mac = DBDataType.stringValue(map, "mac");
			String moduleType = DBDataType.stringValue(map, "moduleType");
			String version = DBDataType.stringValue(map, "version");
			int online = DBDataType.intValue(map, "online");
			String wanIp = DBDataType.stringValue(map, "wanIp");
			double longitude = DBDataType.doubleValue(map, "longitude");
			double latitude = DBDataType.doubleValue(map, "latitude");
			String upTime = DBDataType.stringValue(map, "upTime");
			String hostName = DBDataType.stringValue(map, "hostName");
			
			JSONObject jsonDev = new JSONObject();
			try {
				jsonDev.put("DevMac", mac);
				jsonDev.put("ModuleType", moduleType);
				jsonDev.put("Version", version);
				jsonDev.put("Online", online);
				jsonDev.put("WanIP", wanIp);
				jsonDev.put("Uptime", upTime);
				jsonDev.put("HostName", hostName);
				jsonDev.put("longitude", longitude);
				jsonDev.put("latitude", latitude);
				// Both coordinates within 0.0001 of zero count as unset, so the location is
				// resolved from the WAN address instead; for example (0.00005, 0) goes to the
				// address lookup and (0.0002, 0) to the coordinate lookup.
				if(longitude >= -0.0001 && longitude <= 0.0001 && latitude >= -0.0001 && latitude <= 0.0001) {
					DB_geo_location.getGeoLocation(jsonDev, wanIp);
				} else {
					DB_geo_location.getGeoLocation(jsonDev, longitude, latitude);
				}
				return jsonDev;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Matches owner and mac together, so null comes back both when the device is unknown and when
	 * it belongs to another user; a deleted device also gives null through oneDevice.
	 */
	public static JSONObject getJsonOneDev(String userId,String mac) {
		String sql = "select * from " + table + " where userKey=? and mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
		
		Map<String, Object> map = helper.queryItem(sql, allKeys, userId, mac);
		if(map == null || map.isEmpty()) {
			//此用户没有此设备
			return null;
		}
		
		return oneDevice(map);
	}
	
	/**
	 * A linear scan over the entries built so far; it keeps one entry per mac when several rows
	 * share a mac, and any JSON error ends the scan with null.
	 */
	private static JSONObject findJsonDev(String mac,JSONArray jsonDevList) {
		try {
			for (int i = 0; i < jsonDevList.length(); i++) {
				JSONObject jsonDev = jsonDevList.getJSONObject(i);
				String jsonMac = jsonDev.getString("DevMac");
				if (jsonMac.equals(mac)) {
					return jsonDev;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * A null macList returns every non-deleted device of the user, while a non-null list keeps
	 * only the macs in it, so an empty array gives an empty result.
	 */
	public static JSONArray  getJsonDevList(String userId,String [] macList) {
		String sql = "select * from " + table + " where userKey=?";
        DBHelper helper = DBHelper.sharedInstance();
		
        JSONArray jsonDevList = new JSONArray();
		List<Map<String, Object>> list = helper.queryList(sql, allKeys, userId);
		if(list == null || list.size() <= 0) return jsonDevList;
			
		for(int i=0;i<list.size();i++) {
			Map<String, Object> map = list.get(i);
			String mac = DBDataType.stringValue(map, "mac");
			
			if(macList==null || macInList(mac,macList)) {
				//用户拥有Mac
				
				JSONObject jsonDev = findJsonDev(mac, jsonDevList);
				if(jsonDev == null) {
					//没有此设备添加
					jsonDev = oneDevice(map);
					if(jsonDev!=null)
						jsonDevList.put(jsonDev);
				}
			}
		}
		
		return jsonDevList;
	}

	/**
	 * Reads the stored column, not the live session table; an unknown mac or a failed query gives
	 * false.
	 */
	public static boolean isOnline(String devMac) {
		String sql = "select * from " + table + " where mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
        String [] keys = {"online"};
		Map<String, Object> map  = helper.queryItem(sql,keys,devMac);
				
		if(map != null && map.containsKey("online") && DBDataType.intValue(map, "online") != 0)
			return true;
		return false;
	}
	
	/**
	 * With no macs it returns every mac owned by userId; otherwise it selects the given macs and
	 * keeps only those owned by userId. The result is null when the query finds no row at all, but
	 * an empty array when rows exist and none belong to the user.
	 */
	static public String[] getMacList(String userId,String [] macList) {
		ArrayList<String> macArray = new ArrayList<String>();
        DBHelper helper = DBHelper.sharedInstance();
        // 查询设备
        String sql = null;
        // The macs are the bound values, so the placeholders built below must match them one for
        // one; three macs give "mac=? or mac=? or mac=?".
        Object [] args = macList;
		if (macList == null || macList.length == 0) {
			sql = "select * from " + table + " where userKey=?";
			args = new Object[] {userId};
		}	
		else {
			sql = "select * from " + table + " where ";
			for(int i=0;i<macList.length;i++) {
				if(i == macList.length-1) {
					sql = sql + "mac=?";
				}	
				else {
					sql = sql + "mac=? or ";
				}
			}	
		}
			
		String [] keys = {"userKey","mac"};
		List<Map<String, Object>> list = helper.queryList(sql, keys, args);
		if(list == null || list.size() <= 0) {
			macList = null;
			return macList;
		}
			
		for(int i=0;i<list.size();i++) {
			Map<String, Object> map = list.get(i);
			String uid = DBDataType.stringValue(map, "userKey");
			
			if(uid!=null && uid.equals(userId)){
				String mac = DBDataType.stringValue(map, "mac");
				macArray.add(mac);
			}
		}
		
		macList = new String[macArray.size()];
		for(int i=0;i<macList.length;i++) {
			macList[i] = macArray.get(i);
		}
		return macList;
	}

	/**
	 * Claims devices that have no owner: each listed row whose userKey is empty is given userId,
	 * and only those macs are returned. A mac already owned by anyone, the same user included, is
	 * left alone and not returned, and null means no listed mac exists.
	 */
	static public String[] addMacList(String userId,String [] macList) {
		if(macList == null || macList.length == 0) return null;
		ArrayList<String> macArray = new ArrayList<String>();
		
		String sql = "select * from " + table + " where ";
		for(int j=0;j<macList.length;j++) {
			if(j == macList.length-1) {
				sql = sql + "mac=?";
			}	
			else {
				sql = sql + "mac=? or ";
			}
		}
		
        DBHelper helper = DBHelper.sharedInstance();
		String [] keys = {"userKey","mac"};
		List<Map<String, Object>> list = helper.queryList(sql, keys, macList);
		if(list == null || list.size() <= 0) {
			macList = null;
			return macList;
		}
			
		for(int i=0;i<list.size();i++) {
			Map<String, Object> map = list.get(i);
			String uid = DBDataType.stringValue(map, "userKey");
			
			// stringValue turns a null column into "", so the empty test is what catches unowned
			// rows.
			if(uid==null || uid.equals("")) {
				String mac = DBDataType.stringValue(map, "mac");
				macArray.add(mac);
				updateUserKey(userId,mac);
			}
		}
		
		macList = new String[macArray.size()];
		for(int i=0;i<macArray.size();i++) {
			macList[i] = macArray.get(i);
		}
		return macList;
	}
	
	/**
	 * Unbinds only the listed macs that userId owns, writing '' so that addMacList can claim them
	 * again; macs owned by others are left and not returned.
	 */
	static public String[] delMacList(String userId,String [] macList) {
		if(macList == null || macList.length == 0) return null;
		ArrayList<String> macArray = new ArrayList<String>();
		
		String sql = "select * from " + table + " where ";
		for(int j=0;j<macList.length;j++) {
			if(j == macList.length-1) {
				sql = sql + "mac=?";
			}	
			else {
				sql = sql + "mac=? or ";
			}
		}
		
        DBHelper helper = DBHelper.sharedInstance();
		String [] keys = {"userKey","mac"};
		List<Map<String, Object>> list = helper.queryList(sql, keys, macList);
		if(list == null || list.size() <= 0) {
			macList = null;
			return macList;
		}
			
		for(int i=0;i<list.size();i++) {
			Map<String, Object> map = list.get(i);
			String uid = DBDataType.stringValue(map, "userKey");
			
			if(!EUtil.isBlank(uid) && uid.equals(userId)) {
				String mac = DBDataType.stringValue(map, "mac");
				macArray.add(mac);
				updateUserKey("",mac);
			}
		}
		
		macList = new String[macArray.size()];
		for(int i=0;i<macArray.size();i++) {
			macList[i] = macArray.get(i);
		}
		return macList;
		
	}
	
	/**
	 * Gives "" both for an unknown device and for one without an owner.
	 */
	static public String getUserId(String mac) {
		String sql = "select * from " + table + " where mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
        String [] keys = {"userKey"};
		Map<String, Object> map  = helper.queryItem(sql,keys,mac);
		if(map == null || map.isEmpty()) {
			//没有此设备
			return "";
		}
		return DBDataType.stringValue(map, "userKey");
	}
	
	/**
	 * Resolves the device's moduleType and hands the lookup to DB_iot_firmware; an unknown device
	 * gives "".
	 */
	static public String getFirmwareUrl(String devMac,String fileType,String subType) {
		String sql = "select * from " + table + " where mac=? limit 1";
        DBHelper helper = DBHelper.sharedInstance();
        String [] keys = {"moduleType"};
		Map<String, Object> map  = helper.queryItem(sql,keys,devMac);
		if(map == null || map.isEmpty()) {
			//没有此设备
			return "";
		}
		String devType = DBDataType.stringValue(map, "moduleType");
		
		return DB_iot_firmware.getUrlByModuleType(devType, fileType, subType);
	}
	

	/**
	 * Returns the open result set with no row limit; each caller must close it through
	 * closeResultSet.
	 */
	private static ResultSet queryByDevMac(String devMac){
		ResultSet ret = null;
		String sql = "select * from "+table+" where mac=?";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql, devMac);
		return ret;
	}

	private static void closeResultSet(ResultSet rs){
		if(null != rs){
			DBHelper sharedInst = DBHelper.sharedInstance();
			sharedInst.closeResultSet(rs);
		}
	}

	/**
	 * 0 when a row with this mac exists, -10001 when none does or the query fails.
	 */
	public static int isExist(String devMac,String userId){
		ResultSet ret = queryByDevMac(devMac);
		try {
			if(null != ret){
				if(ret.next()){
					closeResultSet(ret);
					return 0;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -10001;
	}

	/**
	 * Uses the moduleType of the first matching row and the two-argument firmware lookup, which
	 * gives null rather than "" when the module type has no enabled file.
	 */
	public static String getFirmwareUrl(String devMac,String fileType) {
		ResultSet ret = queryByDevMac(devMac);
		try {
			if(null !=ret){
				if(ret.next()){
					String devType = ret.getString("moduleType");
					logger.info("APP::devType="+devType);
					String url = DB_iot_firmware.getUrlByModuleType(devType, fileType);
					logger.info("APP::url="+url);
					closeResultSet(ret);
					return url;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached when there is no row or reading it failed; closeResultSet accepts a null result
		// set.
		closeResultSet(ret);
		return "";
	}
}

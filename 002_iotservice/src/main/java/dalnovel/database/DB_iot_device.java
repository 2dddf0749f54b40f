package dalnovel.database;

import common.DBStrHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DB_iot_device {
	
	private static Logger logger = Logger.getLogger(DB_iot_device.class);
	
	private static String table = "iot_device";
	
	private static String escapeSql(String value){
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	private static boolean insert(String UserId,String DevMac,String WanIp,Integer WanPort,String LocalIp,Integer LocalPort,String ModuleType,String Version,
			Double Longitude,Double Latitude,String HostName,String CustID,Integer protoVer)
	{
		if(EUtil.isBlank(DevMac))
			return false;
		
		String fileds[] = new String[2];
		fileds[0]="";
		fileds[1]="";
		DBStrHelper.addKV(fileds,"deleted",0);
		DBStrHelper.addKV(fileds,"description",(String)null);
		DBStrHelper.addKV(fileds,"hostName",HostName);
		DBStrHelper.addKV(fileds,"latitude",Latitude);
		DBStrHelper.addKV(fileds,"localIp",LocalIp);
		DBStrHelper.addKV(fileds,"localPort",LocalPort);
		DBStrHelper.addKV(fileds,"longitude",Longitude);
		DBStrHelper.addKV(fileds,"mac",DevMac);
		DBStrHelper.addKV(fileds,"moduleType",ModuleType);
		DBStrHelper.addKV(fileds,"online",1);
		DBStrHelper.addKV(fileds,"time",EUtil.getTimeString(null));
		DBStrHelper.addKV(fileds,"upTime","");
		DBStrHelper.addKV(fileds,"userKey",UserId);
		DBStrHelper.addKV(fileds,"version",Version);
		DBStrHelper.addKV(fileds,"wanIp",WanIp);
		DBStrHelper.addKV(fileds,"wanPort",WanPort);
		DBStrHelper.addKV(fileds,"customModuleType",CustID);
		DBStrHelper.addKV(fileds,"protocol",protoVer);
		String sql = "insert into "+table+"("+fileds[0]+") values"+"("+fileds[1]+")";
		DBHelper sharedInst = DBHelper.sharedInstance();
		sharedInst.update(sql);
		return true;
	}
	
	private static boolean update(String UserId,String DevMac,String WanIp,Integer WanPort,
			String LocalIp,Integer LocalPort,String ModuleType,String Version,
			Double Longitude,Double Latitude,String HostName,String CustID,String descript,Integer online,Integer protoVer)
	{
		if(EUtil.isBlank(DevMac))
			return false;
		
		String fileds = "";
		fileds = DBStrHelper.addFeild(fileds,"description",descript);
		fileds = DBStrHelper.addFeild(fileds,"hostName",HostName);
		fileds = DBStrHelper.addFeild(fileds,"latitude",Latitude);
		fileds = DBStrHelper.addFeild(fileds,"localIp",LocalIp);
		fileds = DBStrHelper.addFeild(fileds,"localPort",LocalPort);
		fileds = DBStrHelper.addFeild(fileds,"longitude",Longitude);
		fileds = DBStrHelper.addFeild(fileds,"moduleType",ModuleType);
		fileds = DBStrHelper.addFeild(fileds,"online",online);
		fileds = DBStrHelper.addFeild(fileds,"userKey",UserId);
		fileds = DBStrHelper.addFeild(fileds,"version",Version);
		fileds = DBStrHelper.addFeild(fileds,"wanIp",WanIp);
		fileds = DBStrHelper.addFeild(fileds,"wanPort",WanPort);
		fileds = DBStrHelper.addFeild(fileds,"customModuleType",CustID);
		fileds = DBStrHelper.addFeild(fileds,"protocol",protoVer);
		String sql = "update "+table+" set "+fileds+" where mac='"+escapeSql(DevMac)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		sharedInst.update(sql);
		return true;
	}
	
	private static void updateUserKey(String UserId,String DevMac)
	{
		if(EUtil.isBlank(DevMac))
			return;
		
		String fileds = "";
		fileds = DBStrHelper.addFeild(fileds,"userKey",UserId);
		String sql = "update "+table+" set "+fileds+" where mac='"+escapeSql(DevMac)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		sharedInst.update(sql);
	}
	
	private static ResultSet queryByDevMac(String devMac){
		ResultSet ret = null;
		String sql = "select * from "+table+" where mac='"+escapeSql(devMac)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql);
		return ret;
	}
	
	private static ResultSet queryByUserId(String userId){
		ResultSet ret = null;
		String sql = "select * from "+table+" where userKey='"+escapeSql(userId)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql);
		return ret;
	}
	
	private static void closeResultSet(ResultSet rs){
		if(null != rs){
			DBHelper sharedInst = DBHelper.sharedInstance();
			sharedInst.closeResultSet(rs);
		}
	}
	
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
	
	public static void addUpdate(String UserId,String DevMac,String WanIp,Integer WanPort,String LocalIp,Integer LocalPort,String ModuleType,String Version,
			Double Longitude,Double Latitude,String HostName,String CustID,String descript,Integer online){
		ResultSet ret = queryByDevMac(DevMac);
		int deviceId =-1;
		try {
			if(null != ret){
				if(ret.next()){//if exist, update
					deviceId= ret.getInt("id");
					update(UserId,DevMac,WanIp,WanPort,LocalIp,LocalPort,ModuleType,
							Version,Longitude,Latitude,HostName,CustID,descript,online,2);
					closeResultSet(ret);
					setDeviceOnline(deviceId,online,DevMac);
					return;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		//else insert
		insert(UserId,DevMac,WanIp,WanPort,LocalIp,LocalPort,ModuleType,
				Version,Longitude,Latitude,HostName,CustID,2);
		setDeviceOnline(deviceId,online,DevMac);
	}
	
	private static void setDeviceOnline(int deviceId, int online, String DevMac){
		if(deviceId<0){
			ResultSet retr = queryByDevMac(DevMac);
			try {
				if(null != retr){
					if(retr.next()){
						deviceId= retr.getInt("id");
						closeResultSet(retr);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if(deviceId>=0)
			DB_iot_device_online.insert(deviceId,online);
	}
	
	public static void setAllDevOffline(){
		String sql = "update "+table+" set Online=0 where protocol=2";
		DBHelper sharedInst = DBHelper.sharedInstance();
		sharedInst.update(sql);
	}
	
	public static void updateGeoInfo(double geoLatitude,double geoLongitude,String devMac){
		ResultSet ret = queryByDevMac(devMac);
		try {
			if(null != ret){
				if(ret.next()){
					closeResultSet(ret);
					String fileds = "";
					fileds = DBStrHelper.addFeild(fileds,"geoLatitude",geoLatitude);
					fileds = DBStrHelper.addFeild(fileds,"geoLongitude",geoLongitude);
					String sql = "update "+table+" set "+fileds+" where mac='"+escapeSql(devMac)+"'";
					DBHelper sharedInst = DBHelper.sharedInstance();
					sharedInst.update(sql);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONArray getJsonDevList(String userId,String[] macList){
		JSONArray jsonDevList = new JSONArray();
		if(null != macList){
			for(int i=0;i<macList.length;i++){
				ResultSet ret = queryByDevMac(macList[i]);
				try {
					if(ret!=null){
						if(ret.next()){
							String uId = ret.getString("userKey");
							if(uId!=null && uId.equals(userId)){
								JSONObject jsonDev = oneDevice(ret);
								if(null != jsonDev)
	    							jsonDevList.put(oneDevice(ret));
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				closeResultSet(ret);
			}
		}else{
			ResultSet ret = queryByUserId(userId);
			try {
				while(ret!=null){
					if(ret.next()){
						JSONObject jsonDev = oneDevice(ret);
						if(null != jsonDev)
	    					jsonDevList.put(oneDevice(ret));
					}else{
						break;
					}
				}
				closeResultSet(ret);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return jsonDevList;
	}

	private static JSONObject oneDevice(ResultSet ret){
		try {
			int deleted = ret.getInt("deleted");
			if(deleted != 0)
				return null;
			String mac = ret.getString("mac");
			String moduleType = ret.getString("moduleType");
			String version = ret.getString("version");
			int online = ret.getInt("online");
			String wanIp = ret.getString("wanIp");
			double longitude= ret.getDouble("longitude");
			double latitude= ret.getDouble("latitude");
			String upTime = ret.getString("upTime");
			String hostName = ret.getString("hostName");
			
			JSONObject jsonDev = new JSONObject();
			jsonDev.put("DevMac",mac);
			jsonDev.put("ModuleType", moduleType);
			jsonDev.put("Version",version);
			jsonDev.put("Online",online);
			jsonDev.put("WanIP",wanIp);
			jsonDev.put("Uptime",upTime);
			jsonDev.put("HostName", hostName);
			if(longitude==0 && latitude==0){//如果未设备数据库中没有保存到位置信息，从geo_location表中获取
				DB_geo_location.getGeoLocation(jsonDev,wanIp);
			}else{ //如果已有坐标，计算地址信息
				DB_geo_location.getGeoLocation(jsonDev,longitude,latitude);
			}
			return jsonDev;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isOnline(String devMac) {
		ResultSet ret = queryByDevMac(devMac);
		try {
			if(null != ret){
				if(ret.next()){
					int online = ret.getInt("online");
					closeResultSet(ret);
					return (online!=0);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return false;
	}

	public static String[] getMacList(String userId,String[] macList) {
		ArrayList<String> macArray = new ArrayList<String>();
		if(null != macList){
			for(int i=0;i<macList.length;i++){
				ResultSet ret = queryByDevMac(macList[i]);
				try {
					if(ret != null){
						if(ret.next()){
							String uid = ret.getString("userKey");
							if(uid!=null && uid.equals(userId)){
								macArray.add(ret.getString("mac"));
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				closeResultSet(ret);
			}
		}else{
			ResultSet ret = queryByUserId(userId);
			try {
				while(ret!=null){
					if(ret.next()){
						macArray.add(ret.getString("mac"));
					}else{
						break;
					}
				}
				closeResultSet(ret);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		macList = new String[macArray.size()];
		for(int i=0;i<macList.length;i++)
			macList[i]=macArray.get(i);
		return macList;
	}
	
	public static String[] addMacList(String userId,String[] macList) {
		if(macList == null)
			return null;
		ArrayList<String> macArray = new ArrayList<String>();
		for(int i=0;i<macList.length;i++){
			ResultSet ret = queryByDevMac(macList[i]);
			try {
				if(ret != null){
					if(ret.next()){
						String uid = ret.getString("userKey");
						if(uid==null || uid.equals("")){//if not binded, bind device to user
							updateUserKey(userId,macList[i]);
							macArray.add(ret.getString("mac"));
						}else if(uid.equals(userId)){//if binded by same user, add it.
							macArray.add(ret.getString("mac"));
						}
					}
				}
				closeResultSet(ret);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		macList = new String[macArray.size()];
		for(int i=0;i<macList.length;i++)
			macList[i]=macArray.get(i);
		return macList;
	}
	
	public static String[] delMacList(String userId,String[] macList) {
		if(macList == null)
			return null;
		ArrayList<String> macArray = new ArrayList<String>();
		for(int i=0;i<macList.length;i++){
			ResultSet ret = queryByDevMac(macList[i]);
			try {
				if(ret != null){
					if(ret.next()){
						String uid = ret.getString("userKey");
						if(uid==null || uid.equals("")){//if not binded, skip
							macArray.add(ret.getString("mac"));
						}else{//else, set unbinnded
							updateUserKey("",macList[i]);
							macArray.add(ret.getString("mac"));
						}
					}
				}
				closeResultSet(ret);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		macList = new String[macArray.size()];
		for(int i=0;i<macList.length;i++)
			macList[i]=macArray.get(i);
		return macList;
	}

	public static String getUserId(String mac) {
		ResultSet ret = queryByDevMac(mac);
		try {
			if(null !=ret){
				if(ret.next()){
					String userId = ret.getString("userKey");
					closeResultSet(ret);
					return userId;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return "";
	}

	public static String getFirmwareUrl(String devMac,String fileType) {
		ResultSet ret = queryByDevMac(devMac);
		try {
			if(null !=ret){
				if(ret.next()){
					String devType = ret.getString("moduleType");
					logger.info("APP::devType="+devType);
					String url = DB_iot_firmware.getUrlByteModuleType(devType, fileType);
					logger.info("APP::url="+url);
					closeResultSet(ret);
					return url;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return "";
	}

}

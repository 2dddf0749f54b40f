/*
 * Records IoT service registrations in the iot_service table, keyed by the pair of service key and
 * serial id. addUpdate checks whether that pair already has a row and then either updates it or
 * inserts a new one. Both write paths stamp the current time string and set online to 1. Column
 * text is assembled through DBStrHelper and run through the shared DBHelper instance.
 */
package dalnovel.database;

import common.DBStrHelper;

import util.EUtil;

public class DB_iot_service {
	 private static String table = "iot_service";
	
	private static boolean insert(Double latitude,String localIp,Integer localPort,Double longitude,String serialId,String serviceKey,String serviceName,String wanIp,Integer wanPort) {
		// Both identifiers are required because lookups and updates match rows on this pair; false
		// means nothing was written.
		if(EUtil.isBlank(serviceKey) || EUtil.isBlank(serialId)) {
			//err
			return false;
		}
		
		String [] list = {"",""};
		
		DBStrHelper.addKV( list,"latitude", latitude,6);
		DBStrHelper.addKV( list,"localIp", localIp);
		DBStrHelper.addKV( list,"localPort", localPort);
		DBStrHelper.addKV( list,"longitude", longitude,6);
		DBStrHelper.addKV( list,"serialId", serialId);
		DBStrHelper.addKV( list,"serviceKey", serviceKey);
		DBStrHelper.addKV( list,"serviceName", serviceName);
		DBStrHelper.addKV( list,"wanIp", wanIp);
		DBStrHelper.addKV( list,"wanPort", wanPort);
		// A newly inserted row always starts online.
		DBStrHelper.addKV( list,"online", Integer.valueOf(1));
		DBStrHelper.addKV( list,"time", EUtil.getDateString(null));
		
		String sql = "insert into " + table + "(" + list[0] + ")" + " values" + "(" + list[1] + ")";
        
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql);
        
        return true;
	}
	
	private static boolean update(Double latitude,String localIp,Integer localPort,Double longitude,String serialId,String serviceKey,String serviceName,String wanIp,Integer wanPort,Integer online) {
		
		// Only serviceKey is checked here, although the where clause also binds serialId.
		if(EUtil.isBlank(serviceKey)) return false;
		
		String sets = "";
		
		sets = DBStrHelper.addFeild(sets, "latitude", latitude,6);
		sets = DBStrHelper.addFeild(sets, "localIp", localIp);
		sets = DBStrHelper.addFeild(sets, "localPort", localPort);
		sets = DBStrHelper.addFeild(sets, "longitude", longitude,6);
		sets = DBStrHelper.addFeild(sets, "serialId", serialId);
		sets = DBStrHelper.addFeild(sets, "serviceName", serviceName);
		sets = DBStrHelper.addFeild(sets, "wanIp", wanIp);
		sets = DBStrHelper.addFeild(sets, "wanPort", wanPort);
		sets = DBStrHelper.addFeild(sets, "time", EUtil.getDateString(null));
		sets = DBStrHelper.addFeild(sets, "online", online);
		
		// The key pair is bound as parameters, while the set clause is built as text by addFeild.
		String sql = "update " + table + " set " + sets + " where serviceKey=? and serialId=?";
        DBHelper helper = DBHelper.sharedInstance();
        helper.update(sql, serviceKey, serialId);
        
        return true;
	}
	
	/**
	 * Returns 0 when a matching row exists and -10004 otherwise, so callers compare with 0 instead
	 * of treating it as a boolean.
	 */
	public static int isExist(String servId,String serialId){
		
		String sql = "select * from " + table + " where serviceKey=? and serialId=?";
        DBHelper helper = DBHelper.sharedInstance();
        boolean isExist = helper.queryExist(sql, servId, serialId);
        
        if(isExist) {
        	return 0;
        }
        return -10004;
	}
	
	public static void addUpdate(String servId,String serialId,String strIp,Integer port,String localIp,Integer localPort,String servName,Double longitude,Double latitude){
		//判断此设备是否存在
		if(isExist(servId, serialId) == 0) {
			//更新设备状态
			update(latitude,localIp,localPort,longitude,serialId,servId,servName,strIp,port,1);
		}
		else {
			// Arguments are reordered to fit insert's signature: servId becomes serviceKey, and
			// strIp and port become wanIp and wanPort; the boolean results of insert and update
			// are discarded.
			insert(latitude,localIp,localPort,longitude,serialId,servId,servName,strIp,port);
		}
	}

}

/*
 * Looks up users in the iot_user table, where only rows with enabled equal to 1 count as active.
 */
package dalnovel.database;

import java.util.Map;

public class DB_iot_user {
	private static String table = "iot_user";
	/**
	 * Returns the userKey for this id, or null when no row is found or enabled is anything other
	 * than 1.
	 */
	public static String getUserKeyByUserId(int userId) {
		String sql = "select * from "+table+" where id="+userId;
		DBHelper helper = DBHelper.sharedInstance();
	    String [] keys = {"userKey","enabled"};
	    Map<String, Object> map  = helper.queryItem(sql,keys);
		if(map == null || map.isEmpty()) {
			//err
			return null;
		}
		int enabled = DBDataType.intValue(map, "enabled");
		if(enabled == 1){
			return DBDataType.stringValue(map, "userKey");
		}
		return null;
	}
	
	/**
	 * Returns 0 for an enabled user with this key and -10005 otherwise.
	 */
	public static int isExist(String userKey){
		
		String sql = "select * from " + table + " where userKey=? and enabled=1";
        DBHelper helper = DBHelper.sharedInstance();
        boolean isExist = helper.queryExist(sql, userKey);
        
        if(isExist) {
        	return 0;
        }
        return -10005;
	}
}

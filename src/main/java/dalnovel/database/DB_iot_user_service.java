/*
 * Looks up which user owns a service key in the iot_user_service table, returning that userId or 0
 * when nothing is found or the query fails.
 */
package dalnovel.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DB_iot_user_service{
	
	private static String table = "iot_user_service";
	
	/**
	 * Backslashes are doubled before quotes, so the backslashes added here are not doubled again;
	 * for example, it's becomes it''s.
	 */
	private static String escapeSql(String value){
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	private static void closeResultSet(ResultSet rs){
		if(null != rs){
			DBHelper sharedInst = DBHelper.sharedInstance();
			sharedInst.closeResultSet(rs);
		}
	}
	
	public static int getUserIdByServId(String servId){
		ResultSet ret = null;
		String sql = "select * from "+table+" where serviceKey='"+escapeSql(servId)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql);
			try {
				if(null != ret){
					if(ret.next()){
						int userId = ret.getInt("userId");
						// Closes here because the return skips the close below.
						closeResultSet(ret);
						return userId;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		closeResultSet(ret);
		return 0;
	}
	
}

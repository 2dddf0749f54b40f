/*
 * Records one online-status row for a device, stamped with the current time string, through the
 * shared database helper.
 */
package dalnovel.database;

import util.EUtil;

public class DB_iot_device_online {

	private static String table = "iot_device_online";
	
	public static boolean insert(int deviceId,int online)
	{
		String sql = "insert into "+table+"(deviceId,online,time) values"+"("+deviceId+","+online+",'"+EUtil.getTimeString(null)+"')";
		DBHelper sharedInst = DBHelper.sharedInstance();
		sharedInst.update(sql);
		// The update result is not inspected, so callers always receive true.
		return true;
	}
}

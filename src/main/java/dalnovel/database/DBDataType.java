package dalnovel.database;

import java.util.Map;

/**
 * Reads a column out of a row map of DBHelper.queryItem/queryList: a missing or null column gives
 * 0, 0.0 or "".
 */
public class DBDataType {

	public static int intValue(Map<String,Object> map,String key){
		Object value=map.get(key);
		return value instanceof Number?((Number)value).intValue():0;
	}

	public static double doubleValue(Map<String,Object> map,String key){
		Object value=map.get(key);
		return value instanceof Number?((Number)value).doubleValue():0.0;
	}

	public static String stringValue(Map<String,Object> map,String key){
		Object value=map.get(key);
		return value==null?"":value.toString();
	}
}

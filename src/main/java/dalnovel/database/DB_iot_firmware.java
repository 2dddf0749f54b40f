/*
 * Looks up firmware files in iot_firmware by module type. getVerByModuleType gathers the enabled
 * rows of one module type into a ModuleVer, type 0 as the application and any other type as a Web
 * or Guart file, and the three-argument getUrlByModuleType and getVerList both read that object.
 * The two-argument getUrlByModuleType queries the table directly and returns the first enabled URL
 * it finds, or null.
 */
package dalnovel.database;

import common.ModuleVer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DB_iot_firmware {	
	public static String getUrlByModuleType(String moduleType,String fileType,String subType) {
		ModuleVer mv = getVerByModuleType(moduleType);
		if(mv == null) {
			return "";
		}
		return mv.getUrl(fileType, subType);
	}
	
	/**
	 * Null only when the query finds no row; rows that exist but are all disabled give a ModuleVer
	 * with no app version. With several enabled type-0 rows the last one read wins, because
	 * putAppVer overwrites.
	 */
	private static ModuleVer getVerByModuleType(String moduleType)
	{
		String sql = "select * from " + table + " where moduleType=?";
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = { "id", "type", "version", "url", "enabled" };
		List<Map<String, Object>> list = helper.queryList(sql, keys, moduleType);
		if (list != null) {
			ModuleVer mv = new ModuleVer(moduleType);
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				int enable = DBDataType.intValue(map, "enabled");
				if(enable != 1) continue;//不可用的固件版本不再获取
				
				int id = DBDataType.intValue(map, "id");
				int type = DBDataType.intValue(map, "type");//类型 0=App|1=web|2=guard
				String ver = DBDataType.stringValue(map, "version");
				String url = DBDataType.stringValue(map, "url");
				if(type == 0){
					mv.putAppVer(id, ver, url);
				}
				else {
					// Any type that is not 0 or 2 is labelled Web.
					String strType = "Web";
					if(type == 2){
						strType = "Guart";
					}
					mv.addOtherVer(id, strType, ver, url);
				}
			}
			return mv;
		}

		return null;
	}
	
	/**
	 * Module types with no rows are skipped; the others are listed with Version "" when there is
	 * no enabled application file, and with Others only when some other file is enabled.
	 */
	public static JSONArray getVerList(String [] moduleTypeList){
		JSONArray jsonModuleVerList = new JSONArray();
		for (int i = 0; i < moduleTypeList.length; i++) {
			ModuleVer mv = getVerByModuleType(moduleTypeList[i]);
			if(mv == null) continue;
			
			JSONObject jsonModuleVer = new JSONObject();
			try {
				jsonModuleVer.put("ModuleType", mv.moduleType);
				//没有AppVer就传空
				jsonModuleVer.put("Version", EUtil.isBlank(mv.appVer)?"":mv.appVer);
				if(mv.otherVerList.size() > 0) {
					JSONArray jsonOthers = new JSONArray();
					jsonModuleVer.put("Others", jsonOthers);
					for (int j = 0; j < mv.otherVerList.size(); j++) {
						JSONObject other = new JSONObject();
						//类型 Web|Guart
						other.put("Type", mv.getOtherType(j));
						other.put("SubType", mv.getOtherSubType(j));
						other.put("Ver", mv.getOtherVer(j));
						jsonOthers.put(other);
					}
				}
				jsonModuleVerList.put(jsonModuleVer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
		return jsonModuleVerList;
	}

	private static String table = "iot_firmware";
	
	private static void closeResultSet(ResultSet rs){
		if(null != rs){
			DBHelper sharedInst = DBHelper.sharedInstance();
			sharedInst.closeResultSet(rs);
		}
	}
	
	
	/**
	 * fileType must not be null; "APP" in any case selects type 0 and anything else selects every
	 * other type, so Web and Guart files are mixed and the first enabled row in result order wins.
	 */
	public static String getUrlByModuleType(String moduleType,String fileType){
		ResultSet ret = null;
		String sql = "";
		if(fileType.equalsIgnoreCase("APP"))
			sql = "select * from "+table+" where moduleType=? and type=0";
		else
			sql = "select * from "+table+" where moduleType=? and type!=0";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql, moduleType);
			try {
				if(null != ret){
					while(ret.next()){
						if(ret.getInt("enabled") != 1) continue;//不可用的固件版本不再获取
						String url = ret.getString("url");
						closeResultSet(ret);
						return url;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		closeResultSet(ret);
		return null;
	}
}

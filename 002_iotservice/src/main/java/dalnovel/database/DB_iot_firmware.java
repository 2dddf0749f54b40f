package dalnovel.database;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DB_iot_firmware {
	
	private static String table = "iot_firmware";
	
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
	
	private static String getVerByteModuleType(String moduleType){
		ResultSet ret = null;
		String sql = "select * from "+table+" where moduleType='"+escapeSql(moduleType)+"'";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql);
			try {
				if(null != ret){
					if(ret.next()){
						String ver = ret.getString("version");
						closeResultSet(ret);
						return ver;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		closeResultSet(ret);
		return null;
	}
	
	
	public static String getUrlByteModuleType(String moduleType,String fileType){
		ResultSet ret = null;
		String sql = "";
		if(fileType.equalsIgnoreCase("APP"))
			sql = "select * from "+table+" where moduleType='"+escapeSql(moduleType)+"' and type=0";
		else
			sql = "select * from "+table+" where moduleType='"+escapeSql(moduleType)+"' and type!=0";
		DBHelper sharedInst = DBHelper.sharedInstance();
		ret = sharedInst.query(sql);
			try {
				if(null != ret){
					if(ret.next()){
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
	
	public static JSONArray getVerList(String[] moduleTypeList){
		JSONArray jsonModuleVerList = new JSONArray();
		for(int i=0;i<moduleTypeList.length;i++){
			String ver = getVerByteModuleType(moduleTypeList[i]);
			if(!EUtil.isBlank(ver)){
				JSONObject jsonModuleVer = new JSONObject();
				try {
					jsonModuleVer.put("ModuleType",moduleTypeList[i]);
					jsonModuleVer.put("Version", ver);
					jsonModuleVerList.put(jsonModuleVer);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonModuleVerList;
	}
	
}

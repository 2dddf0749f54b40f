/*
 * Caches geographic lookup results in the iot_geo_location table and reads them back as JSON,
 * keyed either by a client IP or by a queried coordinate pair. addUpdate is the only public write
 * path: it checks for an existing row with hasGeoLocation, then calls an update helper or insert,
 * and it uses the IP key whenever ip is non-blank. Coordinates are compared as decimal strings
 * rounded to six places, so writes and reads must round the same way for a lookup to hit. The two
 * getGeoLocation overloads fetch matching rows and attach at most one English and one zh-CN
 * address to the caller's JSON object under "Address". Every statement is built as SQL text and
 * run through the shared DBHelper instance.
 */
package dalnovel.database;

import common.DBStrHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import util.EUtil;

public class DB_geo_location {
    /**
     * Used only by the two getGeoLocation overloads, to log each address row they accept.
     */
    static private Logger logger = Logger.getLogger(DB_geo_location.class);
    /**
     * Every statement in this class reads or writes this one table.
     */
    private static String table="iot_geo_location";

    //escape a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // A null value yields null, and StringBuilder.append writes that as the text null, so a
        // null ip compares against the literal word null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are doubled, so the value cannot close the
        // surrounding quote; for example O'Brien becomes O''Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //insert
    private static boolean insert(String address//
                        , String city//
                        , String country//
                        , String district//
                        , String language//
                        , double latitude//
                        , double longitude//
                        , String province//
                        , String street//
                        , String town//
                        , double queryLatitude//
                        , double queryLongitude//
                        , String ip) {
        // These are two parallel buffers: index 0 becomes the insert's column list and index 1 its
        // values list, and both start empty before the addKV calls below fill them.
        String[] list=new String[2];
        list[0]="";
        list[1]="";

        // Discriminator records how the row was obtained: 2 when ip is blank (address found by
        // searching coordinates) and 1 when it came from an IP lookup; updateByIp and updateByGeo
        // write the same codes.
        int discriminator=1;
        if (EUtil.isBlank(ip)) {
            //搜索坐标得到的地址信息
            discriminator=2;
        } else {
            //根据IP获得的
            discriminator=1;
        }

        //time
        String time=EUtil.getTimeString(null);

        // Each call adds a column name and its value together, so the column order and the value
        // order stay aligned when fields are added or removed here. The coordinate calls pass 6,
        // the same scale the lookups round to.
        DBStrHelper.addKV(list, "discriminator", discriminator);
        DBStrHelper.addKV(list, "address", address);
        DBStrHelper.addKV(list, "city", city);
        DBStrHelper.addKV(list, "country", country);
        DBStrHelper.addKV(list, "district", district);
        DBStrHelper.addKV(list, "language", language);
        DBStrHelper.addKV(list, "latitude", latitude, 6);
        DBStrHelper.addKV(list, "longitude", longitude, 6);
        DBStrHelper.addKV(list, "province", province);
        DBStrHelper.addKV(list, "street", street);
        DBStrHelper.addKV(list, "time", time);
        DBStrHelper.addKV(list, "town", town);
        DBStrHelper.addKV(list, "queryLatitude", queryLatitude, 6);
        DBStrHelper.addKV(list, "queryLongitude", queryLongitude, 6);
        // For coordinate rows addUpdate passes ip as null, and for IP rows it passes query
        // coordinates of 0.
        DBStrHelper.addKV(list, "ip", ip);

        //sql
        String sql=new StringBuilder().append("insert into ")//
                .append(table)//
                .append("(")//
                .append(list[0])//
                .append(") values")//
                .append("(")//
                .append(list[1])//
                .append(")")//
                .toString();
        
        //insert
        DBHelper helper=DBHelper.sharedInstance();
        // Returns true once the statement has been handed to DBHelper; the result of update is not
        // inspected.
        helper.update(sql);
        return true;
    }//insert

    //update
    private static boolean updateByIp(String address//
                                    , String city//
                                    , String country//
                                    , String district//
                                    , String language//
                                    , Double latitude//
                                    , Double longitude//
                                    , String province//
                                    , String street//
                                    , String town//
                                    , String ip) {
        // Without an ip the where clause cannot identify the row, so nothing is written and false
        // is returned.
        if (EUtil.isBlank(ip)) {
            return false;
        }
        
        //update数据
        String sets="";
        int discriminator=1;
        String time=EUtil.getTimeString(null);
        sets=DBStrHelper.addFeild(sets, "discriminator", discriminator);
        sets=DBStrHelper.addFeild(sets, "address", address);
        sets=DBStrHelper.addFeild(sets, "city", city);
        sets=DBStrHelper.addFeild(sets, "country", country);
        sets=DBStrHelper.addFeild(sets, "district", district);
        sets=DBStrHelper.addFeild(sets, "language", language);
        sets=DBStrHelper.addFeild(sets, "latitude", latitude, 6);
        sets=DBStrHelper.addFeild(sets, "longitude", longitude, 6);
        sets=DBStrHelper.addFeild(sets, "province", province);
        sets=DBStrHelper.addFeild(sets, "street", street);
        sets=DBStrHelper.addFeild(sets, "time", time);
        sets=DBStrHelper.addFeild(sets, "town", town);
        // Zeroing the query coordinates gives an updated IP row the same 0,0 query coordinates
        // that insert gives a new one in addUpdate's IP branch.
        sets=DBStrHelper.addFeild(sets, "queryLatitude", 0);
        sets=DBStrHelper.addFeild(sets, "queryLongitude", 0);

        String sql=new StringBuilder().append("update ")//
                                .append(table)//
                                .append(" set ")//
                                .append(sets)//
                                .append(" where ip='")//
                                .append(escapeSql(ip))//
                                .append("'")
                                .toString();
        
        //update data
        DBHelper helper=DBHelper.sharedInstance();
        helper.update(sql);
        return true;
    }//update

    //byGeo
    private  static boolean updateByGeo(String address//
    								, String city//
    								, String country//
    								, String district//
    								, String language//
    								, Double latitude//
    								, Double longitude//
    								, String province//
    								, String street//
    								, String town//
    								, Double queryLatitude//
                                    , Double queryLongitude) {
    	
		// The update is skipped only when both query coordinates are missing or zero; for example
		// (0.0, 121.5) still goes on to update.
		if ((queryLatitude==null || queryLatitude==0)//
				&& (queryLongitude==null || queryLongitude==0)) {
			return false;
		}
		int discriminator=2;
        String time=EUtil.getTimeString(null);
        String sets="";
        sets=DBStrHelper.addFeild(sets, "discriminator", discriminator);
        sets=DBStrHelper.addFeild(sets, "address", address);
        sets=DBStrHelper.addFeild(sets, "city", city);
        sets=DBStrHelper.addFeild(sets, "country", country);
        sets=DBStrHelper.addFeild(sets, "district", district);
        sets=DBStrHelper.addFeild(sets, "language", language);
        sets=DBStrHelper.addFeild(sets, "latitude", latitude, 6);
        sets=DBStrHelper.addFeild(sets, "longitude", longitude, 6);
        sets=DBStrHelper.addFeild(sets, "province", province);
        sets=DBStrHelper.addFeild(sets, "street", street);
        sets=DBStrHelper.addFeild(sets, "time", time);
        sets=DBStrHelper.addFeild(sets, "town", town);
         
		// new BigDecimal(double) holds the exact binary value of the double, and setScale(6,
		// HALF_DOWN) cuts it to six decimals, so 10.5 becomes 10.500000. This must match the
		// rounding in hasGeoLocation, or the rows it found would not be the rows updated here.
		BigDecimal bigLong = new BigDecimal(queryLongitude);
		bigLong = bigLong.setScale(6, RoundingMode.HALF_DOWN);
		BigDecimal bigLat = new BigDecimal(queryLatitude);
		bigLat = bigLat.setScale(6, RoundingMode.HALF_DOWN);
     
        // The where clause lists latitude first, while hasGeoLocation lists longitude first; the
        // order does not change which rows match.
        String sql=new StringBuilder().append("update ")//
                .append(table)//
                .append(" set ")//
                .append(sets)//
                .append(" where queryLatitude=")
                .append(bigLat.toString())
                .append(" and queryLongitude=")
                .append(bigLong.toString())
                .toString();
 
        //update data
        DBHelper helper=DBHelper.sharedInstance();
        helper.update(sql);
        return true;
	}

    /**
     * Writes one lookup result and picks its key by priority. A non-blank ip wins even when query
     * coordinates are also given. Otherwise both query coordinates must be non-null, and if either
     * is null nothing is written. Address, district, street and town are always passed as null.
     */
    public static void addUpdate(String city//
                                , String country//
                                , String province//
                                , String language//
                                , Double latitude//
                                , Double longitude//
                                , Double queryLatitude//
                                , Double queryLongitude
                                , String ip) {
        if(!EUtil.isBlank(ip)){
            //Ip地址
            boolean exist=hasGeoLocation(ip);
            if(exist){
                updateByIp(null, city, country, null, language, latitude, longitude, province, null, null, ip);
            }else{
                // An IP row is stored with query coordinates 0 and 0.
                insert(null, city, country, null, language, latitude, longitude, province, null, null, 0, 0, ip);
            }
            
        }else if(queryLatitude!=null && queryLongitude!=null){
            //地址
            boolean exist=hasGeoLocation(queryLongitude, queryLatitude);
            if(exist){
                updateByGeo(null, city, country, null, language, latitude, longitude, province, null, null, queryLatitude, queryLongitude);
            }else{
                // Passing ip as null makes insert set discriminator to 2.
                insert(null, city, country, null, language, latitude, longitude, province, null, null, queryLatitude, queryLongitude, null);
            }
        }
    }

    /**
     * Returns whether any row has both query coordinates equal to the inputs after rounding to six
     * decimals; limit 1 stops the query at the first match.
     */
    public static boolean hasGeoLocation(double queryLongitude//
                                        ,double queryLatitude){
        DBHelper helper=DBHelper.sharedInstance();
        BigDecimal bigLong = new BigDecimal(queryLongitude);
        bigLong=bigLong.setScale(6,RoundingMode.HALF_DOWN);
        BigDecimal bigLat = new BigDecimal(queryLatitude);
        bigLat=bigLat.setScale(6,RoundingMode.HALF_DOWN);
        String sql = new StringBuilder()//
                .append("select * from ")//
                .append(table)//
                .append(" where queryLongitude=")//
                .append(bigLong.toString())//
                .append(" and queryLatitude=")//
                .append(bigLat.toString())//
                .append(" limit 1")
                .toString();
    
        return helper.queryExist(sql);
    }
    /**
     * Fills jsonDev with the cached address for a coordinate pair, rounded the same way as in
     * hasGeoLocation. Unlike that query, this one has no limit, so all matching rows are read and
     * then filtered below.
     */
    public static void getGeoLocation(JSONObject jsonDev//
                                    , double queryLongitude//
                                    , double queryLatitude) {
        BigDecimal bigLong = new BigDecimal(queryLongitude);
        bigLong=bigLong.setScale(6,RoundingMode.HALF_DOWN);
        BigDecimal bigLat = new BigDecimal(queryLatitude);
        bigLat=bigLat.setScale(6,RoundingMode.HALF_DOWN);
        
     // 查询本地数据库
        DBHelper helper=DBHelper.sharedInstance();
        String sql = new StringBuilder()//
                .append("select * from ")//
                .append(table)//
                .append(" where queryLongitude=")//
                .append(bigLong.toString())//
                .append(" and queryLatitude=")//
                .append(bigLat.toString())//
                .toString();
        JSONArray jsonAddrList=new JSONArray();
        // keys names the columns handed to queryList, and each returned map is read back by these
        // same names.
        String[] keys= { "country", "province", "city","language" };
        List<Map<String,Object>> list=helper.queryList(sql, keys);
        JSONObject jsonAddrCN=null;
        JSONObject jsonAddrEN=null;
        try{
            // With no rows, jsonDev gets no Address entry; with rows but none in en or zh-CN,
            // Address is set to an empty array.
            if(list != null && list.size() > 0){
                for(int i=0;i<list.size();i++){
                    Map<String,Object> map = list.get(i);
                    JSONObject jsonAddr = new JSONObject();//地址
                    String country = DBDataType.stringValue(map, "country");
                    jsonAddr.put("Country", DBDataType.stringValue(map, "country"));
                    jsonAddr.put("Province", DBDataType.stringValue(map, "province"));
                    String city = DBDataType.stringValue(map, "city");
                    jsonAddr.put("City", DBDataType.stringValue(map, "city"));
                    String lan = DBDataType.stringValue(map, "language");
                    jsonAddr.put("Language", lan);
                    // Only the first row of each language is kept, compared ignoring case, and
                    // entries follow the order the rows came back. For example, rows zh-CN, en, en
                    // give a two-element array, and the third row is never read because the loop
                    // breaks once both languages are found.
                    if(lan.equalsIgnoreCase("en") && jsonAddrEN==null){
                        jsonAddrEN=jsonAddr;
                        jsonAddrList.put(jsonAddr);
                        logger.info("getGeoLocation::language="+lan+",location="+country+'.'+city);
                    }else if(lan.equalsIgnoreCase("zh-CN") && jsonAddrCN==null){
                        jsonAddrCN=jsonAddr;
                        jsonAddrList.put(jsonAddr);
                        logger.info("getGeoLocation::language="+lan+",location="+country+'.'+city);
                    }
                    if(jsonAddrEN!=null && jsonAddrCN!=null){
                        break;
                    }
                }
                //将地址数据添加到返回值中
                jsonDev.put("Address", jsonAddrList);
            }
        }catch(Exception e){
            // Any exception while building the addresses is printed and swallowed; if it happens
            // before the put, jsonDev is left without an Address entry.
            e.printStackTrace();
        }
    }

    /**
     * Checks for any row stored under this ip, the key that updateByIp and addUpdate's IP branch
     * use.
     */
    public static boolean hasGeoLocation(String ip){
        String sql = new StringBuilder()//
                .append("select * from ")//
                .append(table)//
                .append(" where ip='")//
                .append(escapeSql(ip))//
                .append("' limit 1")
                .toString();

        DBHelper helper=DBHelper.sharedInstance();
        return helper.queryExist(sql);
    }

    /**
     * Filters the same way as the coordinate overload but selects rows by ip, so several rows
     * sharing one ip can supply both an English and a zh-CN address.
     */
    public static void getGeoLocation(JSONObject jsonDev//
                                    , String ip) {
        // 查询本地数据库
        String sql = new StringBuilder()//
                    .append("select * from ")//
                    .append(table)//
                    .append(" where ip='")//
                    .append(escapeSql(ip))//
                    .append("'")
                    .toString();
        DBHelper helper=DBHelper.sharedInstance();
        JSONArray jsonAddrList=new JSONArray();
        String[] keys= { "country", "province", "city","language" };
        List<Map<String,Object>> list=helper.queryList(sql, keys);
        JSONObject jsonAddrCN=null;
        JSONObject jsonAddrEN=null;
       try{
           if(list != null && list.size() > 0){
                for(int i=0;i<list.size();i++){
                    Map<String,Object> map = list.get(i);
                    JSONObject jsonAddr = new JSONObject();//地址
                    String country = DBDataType.stringValue(map, "country");
                    jsonAddr.put("Country", DBDataType.stringValue(map, "country"));
                    jsonAddr.put("Province", DBDataType.stringValue(map, "province"));
                    String city = DBDataType.stringValue(map, "city");
                    jsonAddr.put("City", DBDataType.stringValue(map, "city"));
                    String lan = DBDataType.stringValue(map, "language");
                    jsonAddr.put("Language", lan);
                    // As in the coordinate overload, only the first en row and the first zh-CN row
                    // are added, and the loop ends as soon as both exist.
                    if(lan.equalsIgnoreCase("en") && jsonAddrEN==null){
                        jsonAddrEN=jsonAddr;
                        jsonAddrList.put(jsonAddr);
                        logger.info("getGeoLocation::language="+lan+",location="+country+'.'+city);
                    }else if(lan.equalsIgnoreCase("zh-CN") && jsonAddrCN==null){
                        jsonAddrCN=jsonAddr;
                        jsonAddrList.put(jsonAddr);
                        logger.info("getGeoLocation::language="+lan+",location="+country+'.'+city);
                    }
                    if(jsonAddrEN!=null && jsonAddrCN!=null){
                        break;
                    }
                }
                //将地址数据添加到返回值中
                jsonDev.put("Address", jsonAddrList);
            }
       }catch(Exception e){
           e.printStackTrace();
       }
    }
}//DB_geo_location

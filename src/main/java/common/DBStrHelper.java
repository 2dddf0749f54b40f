package common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds the parts of the DB_* classes' SQL: addKV fills list[0] with the column names and list[1]
 * with the values of an insert, addFeild appends "column=value" to the set clause of an update.
 * A null value is left out; strings are quoted, a double is written with the scale given.
 */
public class DBStrHelper {

	private static String quote(String value){
		return "'"+value.replace("\\", "\\\\").replace("'", "''")+"'";
	}

	private static String scaled(Double value,int scale){
		return new BigDecimal(value.doubleValue()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	private static void add(String[] list,String key,String sqlValue){
		if(sqlValue==null)
			return;
		if(list[0].length()>0){
			list[0]+=",";
			list[1]+=",";
		}
		list[0]+=key;
		list[1]+=sqlValue;
	}

	private static String add(String sets,String key,String sqlValue){
		if(sqlValue==null)
			return sets;
		return (sets.length()>0?sets+",":"")+key+"="+sqlValue;
	}

	public static void addKV(String[] list,String key,String value){
		add(list,key,value==null?null:quote(value));
	}

	public static void addKV(String[] list,String key,Integer value){
		add(list,key,value==null?null:value.toString());
	}

	public static void addKV(String[] list,String key,Double value,int scale){
		add(list,key,value==null?null:scaled(value,scale));
	}

	public static String addFeild(String sets,String key,String value){
		return add(sets,key,value==null?null:quote(value));
	}

	public static String addFeild(String sets,String key,Integer value){
		return add(sets,key,value==null?null:value.toString());
	}

	public static String addFeild(String sets,String key,Double value,int scale){
		return add(sets,key,value==null?null:scaled(value,scale));
	}
}

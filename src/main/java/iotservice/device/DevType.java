/*
 * Answers static lookups that turn a device model string into capability flags, port and client
 * counts, image file names, timeouts and buffer sizes, and keeps a shared static map holding the
 * newest server version for each model. Each query compares its argument with the constants below.
 * Most queries use case-sensitive equals and throw NullPointerException on a null model;
 * maxSockClientNum checks for null, and the last three queries ignore case. isLegal gates the
 * version map, so setNewVersion must run for a model before getNowVersion returns anything but
 * null for it.
 */
package iotservice.device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备类型
 * 
 * 可以根据服务器下发的设备类型进行参数调整 所有兼容的硬件版本
 */
public class DevType {
	/** 硬件分类 */
	public final static String TYPE_G10 = "G10";
	/**
	 * Model strings as sent by devices; every query matches them exactly, so a new model must be
	 * added to each query that should know it.
	 */
	public final static String TYPE_G11 = "G11";
	public final static String TYPE_G12 = "G12";
	public final static String TYPE_E10 = "E10";
	public final static String TYPE_EE10 = "EE10";
	public final static String TYPE_EE11 = "EE11";
	public final static String TYPE_E20 = "E20";
	public final static String TYPE_E20_PIN = "E20-PIN";
	public final static String TYPE_EP10 = "EP10";
	public final static String TYPE_E30 = "E30";
	public final static String TYPE_EP20 = "EP20";
	public final static String TYPE_EP20_PIN = "EP20-PIN";
	public final static String TYPE_HF5111A = "HF5111A";
	public final static String TYPE_HF5111B = "HF5111B";
	public final static String TYPE_HF2211 = "HF2211";
	public final static String TYPE_EW10 = "EW10";
	public final static String TYPE_EW11 = "EW11";
	public final static String TYPE_HF2111 = "HF2111";
	public final static String TYPE_EG10 = "EG10";
	public final static String TYPE_EG11 = "EG11";
	public final static String TYPE_HF2411 = "HF2411";
	public final static String TYPE_HF2421 = "HF2421";
	public final static String TYPE_HF2421G = "HF2421G";
	public final static String TYPE_HF8104 = "HF8104";
	public final static String TYPE_HF8104W = "HF8104W";
	public final static String TYPE_HF2321 = "HF2321";
	public final static String TYPE_HF9111 = "HF9111";
	public final static String TYPE_HF5122 = "HF5122";
	public final static String TYPE_HF2221 = "HF2221";
	public final static String TYPE_HF5142A = "HF5142A";
	public final static String TYPE_HF5142B = "HF5142B";
	public final static String TYPE_HF5182 = "HF5182";
	//客户产品
	public final static String TYPE_CUST6108 = "6108";
	public final static String TYPE_CUST6208 = "6208";
	public final static String TYPE_CUST6508 = "6508";
	public final static String TYPE_CUST6008 = "6008";
	
	/**
	 * Compared with case-sensitive equals in getUpgradeTime, so "app" counts as a non-APP file.
	 */
	public final static String FILETYPE_APP = "APP"; //app
	public final static String FILETYPE_WEB = "Web";  //Web
	
	/** 设备最新版本存储 */
	public static HashMap<String,String> newVersions = new HashMap<String,String>();	
	
	/**
	 * 设备是否是485接口
	 * @param devType
	 * @return
	 */
	public static boolean is485(String devType){
		// Only EG11 returns true, while EG10 does not, although both count as GSM in isGPort.
		if(devType.equals(TYPE_EG11))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否支持GPIO
	 * @param devType
	 * @return
	 */
	public static boolean gpioSupport(String devType){
		// Uses the same three models as twoLANSupport; each method keeps its own copy of the list,
		// so a change to one does not change the other.
		if(devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G) || devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否支持双网络
	 * @param devType
	 * @return
	 */
	public static boolean twoLANSupport(String devType){
		if(devType.equals(TYPE_HF2421)|| devType.equals(TYPE_HF2421G) || devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否支持gps
	 * @param devType
	 * @return
	 */
	public static boolean gpsSupport(String devType){
		// G12 is the only G-series model counted here; the other matches are models from the
		// HF24xx, HF8104 and HF2321 line.
		if(devType.equals(TYPE_G12)||devType.equals(TYPE_HF2421)|| devType.equals(TYPE_HF2421G)|| devType.equals(TYPE_HF8104)|| devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否是GSM
	 * @param devType
	 * @return
	 */
	public static boolean isGPort(String devType){
		// Five models match: the three G models and the two EG models.
		if(devType.equals(TYPE_G10)||devType.equals(TYPE_G11)||devType.equals(TYPE_G12)||devType.equals(TYPE_EG10)||devType.equals(TYPE_EG11))
			return true;
		else
			return false;
	}
	
	/**
	 * 最大tcp client个数
	 * @param devType
	 * @return
	 */
	public static int maxSockClientNum(String devType){
		// This is the only model query that accepts null, and it gives null the same limit of 5 as
		// the smaller models.
		if(devType==null)
			return 5;
		
		// Seven models get 5 clients; this is the same set that getUpgradeTime treats as fast for
		// APP files.
		if(devType.equals(TYPE_HF5111B) || devType.equals(TYPE_E10)|| devType.equals(TYPE_EE10) ||
				devType.equals(TYPE_EE11) || devType.equals(TYPE_E20) || devType.equals(TYPE_E30) ||
				devType.equals(TYPE_E20_PIN)){
			return 5;
		}
		else if(devType.equals(TYPE_HF2211) || devType.equals(TYPE_HF2221)){
			// HF2211 and HF2221 allow 32 clients, the largest value returned here.
			return 32;
		}else{
			// Any other string gets 20, including unknown ones, so "HF2421" and "XYZ" both give
			// 20.
			return 20;
		}
	}
	
	/**
	 * 是否支持输入输出
	 * @param devType
	 * @param customerId
	 * @return
	 */
	public static boolean isDevIO(String devType,String customerId){
		// devType is never read; the answer depends only on whether the customer id contains one
		// of the four codes anywhere, so "A6208B" gives true. A null customerId throws.
		if(customerId.indexOf(TYPE_CUST6108) >= 0 || customerId.indexOf(TYPE_CUST6208) >= 0||
				customerId.indexOf(TYPE_CUST6508) >= 0 || customerId.indexOf(TYPE_CUST6008) >= 0)
			return true;
		else
			return false;
	}
	




	/**
	 * 设备是否支持Roaming
	 * @param devType
	 * @return
	 */
	public static boolean isSupportRoaming(String devType){
		// Same two models as isSupportAPSTA.
		if(devType.equals(TYPE_HF2211) ||devType.equals(TYPE_HF2221))
			return true;
		else
			return false;
	}

	/**
	 * 设备是否支持支持Modbus
	 * @param devType
	 * @return
	 */
	public static boolean isSupportModbus(String devType){
		// Eight models match: HF2211, HF2221, HF2411, both HF2421 models, both HF8104 models and
		// HF2321.
		if(devType.equals(TYPE_HF2211) ||devType.equals(TYPE_HF2221) || devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G)
			|| devType.equals(TYPE_HF8104) || devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321) || devType.equals(TYPE_HF2411))
			return true;
		return false;
	}

	/**
	 * 设备是否支持支持Mqtt
	 * @param devType
	 * @return
	 */
	public static boolean isSupportMqtt(String devType){
		// The Modbus set without HF2211 and HF2221, which leaves six models.
		if(devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G)
				|| devType.equals(TYPE_HF8104) || devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321) || devType.equals(TYPE_HF2411))
				return true;
			return false;
	}
	
	/**
	 * 设备是否支持3G/2G网络信息读取
	 * @param devType
	 * @return
	 */
	public static boolean isSupportMobileNet(String devType){
		// Covers all five isGPort models plus HF2421, HF2421G, HF8104 and HF2321; HF8104W is not
		// included.
		if(devType.equals(TYPE_HF2421)|| devType.equals(TYPE_HF2421G) || devType.equals(TYPE_G10) || devType.equals(TYPE_G11)
			|| devType.equals(TYPE_G12) || devType.equals(TYPE_EG10) || devType.equals(TYPE_EG11) || devType.equals(TYPE_HF8104)|| devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
		
	/**
	 * 设备是否支持无线LAN
	 * @param devType
	 * @return
	 */
	public static boolean isSupportWifi(String devType){
		// Nine models match; isSupportSTA and isSupportAPSTA accept only models from this set.
		if(devType.equals(TYPE_HF2211) ||devType.equals(TYPE_EW10) || devType.equals(TYPE_EW11) || devType.equals(TYPE_HF2221)
			|| devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G)  || devType.equals(TYPE_HF8104) || devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321))
			return true;
		else
			return false;		
	}
	/**
	 * 设备是否支持STA
	 * @param devType
	 * @return
	 */
	public static boolean isSupportSTA(String devType){
		// Four models match, all of them also in isSupportWifi.
		if(devType.equals(TYPE_HF2211)||devType.equals(TYPE_EW10) || devType.equals(TYPE_EW11) || devType.equals(TYPE_HF2221))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否支持APSTA
	 * @param devType
	 * @return
	 */
	public static boolean isSupportAPSTA(String devType){
		// Only HF2211 and HF2221 match; they also take the 32-client, 60-second local timeout and
		// 8192-byte buffer branches.
		if(devType.equals(TYPE_HF2211) || devType.equals(TYPE_HF2221))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否支持桥接
	 * @param devType
	 * @return
	 */
	public static boolean isSupportBridge(String devType){
		// Matches the same seven models as isSupportETHWan.
		if(devType.equals(TYPE_HF2211)||devType.equals(TYPE_HF2221)|| devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G)
				 || devType.equals(TYPE_HF8104) || devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
	
	/**
	 * 设备是否有网口
	 * @param devType
	 * @return
	 */
	public static boolean isSupportETHWan(String devType){
		if(devType.equals(TYPE_HF2211) || devType.equals(TYPE_HF2221) || devType.equals(TYPE_HF2421) || devType.equals(TYPE_HF2421G)
				 || devType.equals(TYPE_HF8104)|| devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321))
			return true;
		else
			return false;
	}
	
	/**
	 * 获取设备串口个数
	 * @param devType
	 * @return
	 */
	public static int getUartNumber(String devType){
		// Nine models get 2 ports and HF5182 gets 8. The explicit one-port branch returns the same
		// value as the default, so any other string, known or not, gives 1.
		if(devType.equals(TYPE_HF5122) || devType.equals(TYPE_HF2221) || devType.equals(TYPE_HF2421)|| devType.equals(TYPE_HF2421G)
				 || devType.equals(TYPE_HF8104)|| devType.equals(TYPE_HF8104W) || devType.equals(TYPE_HF2321) || devType.equals(TYPE_G10) || devType.equals(TYPE_G11))
			return 2;
		else if(devType.equals(TYPE_HF5142A) ||devType.equals(TYPE_HF5142B) || devType.equals(TYPE_G12) ||
				devType.equals(TYPE_EG10)||devType.equals(TYPE_EG11))
			return 1;
		else if (devType.equals(TYPE_HF5182))
			return 8;
		else
			return 1;
	}
	
	/**
	 * 设备是否运行FreeRTOS
	 * @param devType
	 * @return
	 */
	public static boolean isFreeRTOS(String devType){
		// Eight models match: the seven models that getUpgradeTime treats as fast, plus HF5142B.
		if(devType.equals(TYPE_E10) || devType.equals(TYPE_EE10) || devType.equals(TYPE_EE11)||devType.equals(TYPE_E20)
				|| devType.equals(TYPE_E20_PIN)|| devType.equals(TYPE_E30) || devType.equals(TYPE_HF5111B) || devType.equals(TYPE_HF5142B))
			return true;
		else
			return false;		
	}
	
	/**
	 * 获取该产品型号图片文件
	 * 
	 * @param devType
	 * @param custId
	 * @return
	 */
	public static String pictureFile(String devType,String custId) {
		// Starting value, kept for unknown models and for HF5142A or HF5142B when the customer id
		// holds no variant suffix.
		String img=TYPE_E10 +".png";

		// Customer codes are tested before the model, so a customer id holding "6108" gives
		// HF6108.png whatever the model. If an id holds two codes, the first one in this order
		// wins. Code 6008 is not tested here, so those customers fall through to the model checks.
		if(custId.indexOf(TYPE_CUST6108) >= 0){
			img="HF"+TYPE_CUST6108+".png";
		}else if(custId.indexOf(TYPE_CUST6208) >= 0){
			img="HF"+TYPE_CUST6208+".png";
		} else if(custId.indexOf(TYPE_CUST6508) >= 0){
			img="HF"+TYPE_CUST6508+".png";
		}  else if (devType.equals(TYPE_G10)) {
			img = TYPE_G10+".png";
		} else if (devType.equals(TYPE_EG10)) {
			img =TYPE_EG10+".png";
		}else if (devType.equals(TYPE_EG11)) {
			img =TYPE_EG11+".png";
		} else if (devType.equals(TYPE_G11)) {
			img =TYPE_G11+".png";
		}  else if (devType.equals(TYPE_G12)) {
			img = TYPE_G12+".png";
		} else if (devType.equals(TYPE_E10)) {
			img = TYPE_E10+".png";
		}  else if (devType.equals(TYPE_EE10)) {
			img = TYPE_EE10+".png";
		}  else if (devType.equals(TYPE_EE11)) {
			img = TYPE_EE11+".png";
		} else if (devType.equals(TYPE_E20)) {
			img = TYPE_E20+".png";
		}  else if (devType.equals(TYPE_E20_PIN)) {
			img = TYPE_E20_PIN+".png";
		}  else if (devType.equals(TYPE_EP10)) {
			img = TYPE_EP10+".png";
		} else if (devType.equals(TYPE_E30)) {
			img = TYPE_E30+".png";
		}  else if (devType.equals(TYPE_EP20)) {
			img = TYPE_EP20+".png";
		} else if (devType.equals(TYPE_EP20_PIN)) {
			img = TYPE_EP20_PIN+".png";
		}   else if (devType.equals(TYPE_HF5111A)) {
			img =TYPE_HF5111A+".png";
		}  else if (devType.equals(TYPE_HF5111B)) {
			img =TYPE_HF5111B+".png";
		}  else if (devType.equals(TYPE_HF2211)) {
			img =TYPE_HF2211+".png";
		}else if (devType.equals(TYPE_EW10)) {
			img = TYPE_EW10+".png";
		}else if (devType.equals(TYPE_EW11)) {
			img = TYPE_EW11+".png";
		}  else if (devType.equals(TYPE_HF2111)) {
			img =TYPE_HF2111+".png";
		}  else if (devType.equals(TYPE_HF2411)) {
			img =TYPE_HF2411+".png";
		}  else if (devType.equals(TYPE_HF2421G)) {
			img =TYPE_HF2421G+".png";
		}else if (devType.equals(TYPE_HF2421)) {
			img =TYPE_HF2421+".png";
		} else if (devType.equals(TYPE_HF2321)) {
			img =TYPE_HF2421+".png";
		}
		else if (devType.equals(TYPE_HF8104)) {
			img =TYPE_HF8104+".png";
		}else if (devType.equals(TYPE_HF8104W)) {
			img =TYPE_HF8104W+".png";
		}else if (devType.equals(TYPE_HF9111)) {
			img =TYPE_HF9111+".png";
		}else if (devType.equals(TYPE_HF5122)) {
			img =TYPE_HF5122+".png";
		}else if (devType.equals(TYPE_HF2221)) {
			img =TYPE_HF2221+".png";
		}else if (devType.equals(TYPE_HF5142A)||devType.equals(TYPE_HF5142B)) {
			// Picks the variant from the first suffix found in the order -1, -2, -3, -4, so "X-3"
			// gives HF5142A_3.png and "X-12" gives HF5142A_1.png. Both models use the HF5142A file
			// name.
			if (custId.indexOf("-1")>=0)
				img =TYPE_HF5142A+"_1.png";
			else if (custId.indexOf("-2")>=0)
				img =TYPE_HF5142A+"_2.png";
			else if (custId.indexOf("-3")>=0)
				img =TYPE_HF5142A+"_3.png";
			else if (custId.indexOf("-4")>=0)
				img =TYPE_HF5142A+"_4.png";
		}else if (devType.equals(TYPE_HF5182)) {
			img =TYPE_HF5182+".png";
		}
		
		return img;
	}
	
	/**
	 * 是否是合法产品
	 * @param devType
	 * @return
	 */
	public static boolean isLegal(String devType){
		// Accepts exactly the 32 model strings with case-sensitive matching; customer codes and
		// file types are not accepted.
		if(devType.equals(TYPE_G10)|| devType.equals(TYPE_EG10)|| devType.equals(TYPE_EG11)|| devType.equals(TYPE_G11)|| devType.equals(TYPE_G12)
				||devType.equals(TYPE_E10)|| devType.equals(TYPE_EE10)|| devType.equals(TYPE_EE11)|| devType.equals(TYPE_E20) || devType.equals(TYPE_E20_PIN)
				||devType.equals(TYPE_EP10)|| devType.equals(TYPE_E30)|| devType.equals(TYPE_EP20)|| devType.equals(TYPE_EP20_PIN)
				||devType.equals(TYPE_HF5111A)|| devType.equals(TYPE_HF5111B)|| devType.equals(TYPE_HF2211)|| devType.equals(TYPE_EW10) || devType.equals(TYPE_EW11)
				||devType.equals(TYPE_HF2111)|| devType.equals(TYPE_HF2411)|| devType.equals(TYPE_HF2421)|| devType.equals(TYPE_HF2421G) 
				||devType.equals(TYPE_HF8104)|| devType.equals(TYPE_HF8104W)|| devType.equals(TYPE_HF2321)|| devType.equals(TYPE_HF9111) 
				||devType.equals(TYPE_HF5122)|| devType.equals(TYPE_HF2221)|| devType.equals(TYPE_HF5142A)|| devType.equals(TYPE_HF5142B)
				||devType.equals(TYPE_HF5182))
			return true;
		return false;
	}
	
	/**
	 * 获取合法产品型号列表
	 * @return
	 */
	public static ArrayList<String> getModuleTypeList(){
		// These are the same 32 types that isLegal accepts, and a new type has to be added to
		// both places. A new list is built on each call, so a caller that changes it does not
		// affect others.
		ArrayList<String> list=new ArrayList<>();
		// Items are added in the same order as the terms in isLegal's condition, so the UI list
		// and the check can be compared side by side.
		list.add(TYPE_G10);
		list.add(TYPE_EG10);
		list.add(TYPE_EG11);
		list.add(TYPE_G11);
		list.add(TYPE_G12);
		list.add(TYPE_E10);
		list.add(TYPE_EE10);
		list.add(TYPE_EE11);
		list.add(TYPE_E20);
		list.add(TYPE_E20_PIN);
		list.add(TYPE_EP10);
		list.add(TYPE_E30);
		list.add(TYPE_EP20);
		list.add(TYPE_EP20_PIN);
		list.add(TYPE_HF5111A);
		list.add(TYPE_HF5111B);
		list.add(TYPE_HF2211);
		list.add(TYPE_EW10);
		list.add(TYPE_EW11);
		list.add(TYPE_HF2111);
		list.add(TYPE_HF2411);
		list.add(TYPE_HF2421);
		list.add(TYPE_HF2421G);
		list.add(TYPE_HF8104);
		list.add(TYPE_HF8104W);
		list.add(TYPE_HF2321);
		list.add(TYPE_HF9111);
		list.add(TYPE_HF5122);
		list.add(TYPE_HF2221);
		list.add(TYPE_HF5142A);
		list.add(TYPE_HF5142B);
		list.add(TYPE_HF5182);
		return list;
	}
	
	/**
	 * 如果系统中有该产品型号，则返回服务器的最新版本，否则返回null
	 * @param devType
	 * @return
	 */
	public static String getNowVersion(String devType){
		// Returns null for models that isLegal rejects and also for accepted models that
		// setNewVersion has not stored yet; a null devType throws inside isLegal.
		if(isLegal(devType)){
			return newVersions.get(devType);
		}else
			return null;
	}
	
	/**
	 * 设置最新的服务器版本
	 * @param devType
	 * @param version
	 */
	public static void setNewVersion(String devType,String version) {
		// Models that isLegal rejects are dropped without notice; an accepted model overwrites any
		// earlier value in the shared static map.
		if(isLegal(devType)){
			newVersions.put(devType, version);
			// The log goes to standard output only.
			System.out.println("SetVersion:" + devType + "/" +version);
		}
	}
	
	/**
	 * 获取升级时间
	 * @param devType
	 * @param fileType
	 * @return
	 */
	public static int getUpgradeTime(String devType,String fileType){
		// Values are milliseconds. An APP file on one of the seven listed models gives 15000, and
		// an APP file on any other model gives 30000. Every other file type, including "Web" and
		// unknown strings, gives 20000.
		if(fileType.equals(FILETYPE_APP)){
			if(devType.equals(TYPE_E10) || devType.equals(TYPE_EE10) || devType.equals(TYPE_EE11)||devType.equals(TYPE_E20)
					|| devType.equals(TYPE_E20_PIN)|| devType.equals(TYPE_E30) || devType.equals(TYPE_HF5111B))
				return 1000*15;
			else
				return 1000*30;
		}else
			return 1000*20;
	}


	/**
	 * 获取配置超时时间(毫秒)
	 * @param dev
	 * @return
	 */
	public static int getConfigTimeout(String dev){
		// Matching ignores case, so "hf2211" gives 10000. Only the five G and EG models get 20000;
		// every other branch, and the default, returns 10000.
		if (dev.equalsIgnoreCase(TYPE_HF2211) || dev.equalsIgnoreCase(TYPE_HF2221))
			return 10000;
		else if (dev.equalsIgnoreCase(TYPE_EP10))
			return 10000;
		else if (dev.equalsIgnoreCase(TYPE_HF5111A))
			return 10000;
		else if(dev.equalsIgnoreCase(TYPE_G10) || dev.equalsIgnoreCase(TYPE_EG10) || dev.equalsIgnoreCase(TYPE_EG11)
				|| dev.equalsIgnoreCase(TYPE_G11) || dev.equalsIgnoreCase(TYPE_G12))
			return 20000;
		else
			return 10000;
	}

	/**
	 * 获取缓冲区大小(字节)
	 * @param dev
	 * @return
	 */
	public static int getBufferSize(String dev){
		// Size in bytes, ignoring case: seven models get 8192 and everything else, unknown strings
		// included, gets 1400.
		if (dev.equalsIgnoreCase(TYPE_HF2211) || dev.equalsIgnoreCase(TYPE_HF2221))
			return 8192;
		else if (dev.equalsIgnoreCase(TYPE_EP10))
			return 8192;
		else if (dev.equalsIgnoreCase(TYPE_HF5111A))
			return 8192;
		else if(dev.equalsIgnoreCase(TYPE_HF2421) || dev.equalsIgnoreCase(TYPE_HF2421G)
				|| dev.equalsIgnoreCase(TYPE_HF8104) || dev.equalsIgnoreCase(TYPE_HF8104W))
			return 8192;
		else
			return 1400;
	}

	/**
	 * 获取本地超时时间(毫秒)
	 * @param dev
	 * @return
	 */
	public static int getLocalTimeout(String dev){
		// Milliseconds, ignoring case: HF2211 and HF2221 get 60000 and every other string gets
		// 40000.
		if (dev.equalsIgnoreCase(TYPE_HF2211) || dev.equalsIgnoreCase(TYPE_HF2221))
			return 60000;
		else
			return 40000;
	}

}

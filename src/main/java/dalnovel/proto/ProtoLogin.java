/*
 * Handles three logins: devices by DevMac, HTTP clients by UserKey, and services by ServId and
 * SerialId. Each one checks or registers the caller in the database. A connection still at
 * SID_NONE then reuses a stored session id or gets a new one and binds the caller's identity to
 * the session. On success the session is stored in DBLite_SID and a reply carrying the sid is
 * queued with Proto.packRplSuccess. A device or service login on a session bound to another
 * identity gets -10003, and a failed sid creation gives -1.
 */
package dalnovel.proto;

import common.LowProto;

import delayTask.DelayTask;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_service;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;
import dalnovel.session.Session;

import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class ProtoLogin {

	public static ProtoInfo parseDev(ProtoInfo info,JSONObject json)throws JSONException {
		String devMac=EUtil.jsonGetString(json, "DevMac");
		JSONObject jsonPL=json.getJSONObject("PL");
		String userId=EUtil.jsonGetString(jsonPL, "UserId");
		String localIp=EUtil.jsonGetString(jsonPL, "LocalIp");
		Integer localPort=EUtil.jsonGetInteger(jsonPL, "LocalPort");
		String moduleType=EUtil.jsonGetString(jsonPL, "ModuleType");
		String version=EUtil.jsonGetString(jsonPL, "Version");
		Double longitude=EUtil.jsonGetDouble(jsonPL, "Longitude");
		Double latitude=EUtil.jsonGetDouble(jsonPL, "Latitude");
		String hostName=EUtil.jsonGetString(jsonPL, "HostName");
		String custId=EUtil.jsonGetString(jsonPL, "CustID");
		
		// -10001 (unknown device) is accepted so a new device gets registered by addUpdate; any
		// other nonzero code ends the login with no reply.
		info.rc=DB_iot_device.isExist(devMac,userId);
		if(info.rc==-10001){
			info.rc=0;
		}
		if(info.rc==0){
			// A blank UserId is stored as null rather than as an empty string.
			if(EUtil.isBlank(userId)){
				userId=null;
			}
			DB_iot_device.addUpdate(userId, devMac, info.session.strIp, info.session.port, localIp, localPort,
					moduleType, version, longitude, latitude, hostName, custId, null, 1);
			
			// A device logging in without a UserId keeps the owner already stored for its MAC.
			if(EUtil.isBlank(userId)){//reget userId if it exist in db
				userId=DB_iot_device.getUserId(devMac);
			}
			
			DBLite_SID.iotServiceIndicate(userId, devMac);//inform iotservice this devmac was logined
			
			// Identity is bound only on a connection without a sid; an existing session keeps its
			// devMac, so a different DevMac is rejected just below.
			if(info.session.sid.equals(LowProto.SID_NONE)){//regetsid
				Session session=DBLite_SID.getByDevMac(devMac);
				if(session!=null){
					info.session.sid=session.sid;
				}else{
					info.session.sid=DBLite_SID.createSid();
					if(EUtil.isBlank(info.session.sid)){
						info.rc=-1;
					}
				}
				
				info.session.devMac=devMac;
				info.session.localIp=localIp;
				info.session.localPort=localPort;
				info.session.userId=userId;
			}
			// When a new sid is created here, devMac has just been bound, so this check can only
			// fail on a reused session.
			if(!devMac.equals(info.session.devMac)){
				info.rc=-10003;
			}
			if(info.rc==0){
				DBLite_SID.addUpdateDevice(info.session.sid, userId, devMac, 
						info.session.strIp, info.session.port,
						localIp, localPort, 
						info.session.encryFlag, info.session.itfType);
				info=packDev(info);
			}
			
			// Location lookup runs whenever the device check passed, even if sid creation or the
			// MAC check failed.
			DelayTask dt=DelayTask.sharedInstance();
			if(longitude!=null && latitude!=null && hasGpsInfo(longitude, latitude)){
				dt.putTaskGpsLocate(userId, devMac, longitude, latitude);
			}else{
				dt.putTaskIpLocate(userId,devMac, info.session.strIp);
			}
		}	
		return info;
	}
	
	/**
	 * Both coordinates must lie within 0.0001 of zero to count as absent: (0.00005, -0.00003)
	 * falls back to IP location, but (0, 30) is treated as GPS.
	 */
	private static boolean hasGpsInfo(double lon,double lat){
		if(lon>=-0.0001 && lon<=0.0001 && lat>=-0.0001 && lat<=0.0001){
			return false;
		}
		return true;
	}
	
	
	/**
	 * The UserKey doubles as the session's userId; a blank key gives -10005 without touching the
	 * database.
	 */
	public static ProtoInfo parseHttp(ProtoInfo info,JSONObject json) throws JSONException{
		String userKey=EUtil.jsonGetString(json, "UserKey");
		if(!EUtil.isBlank(userKey)){
			info.rc=DB_iot_user.isExist(userKey);
			// Any nonzero code from isExist skips sid binding and the reply.
			if(info.rc==0 && info.session.sid.equals(LowProto.SID_NONE)){//regetsid
				Session session=DBLite_SID.getHttpSession(userKey);
				if(session!=null){
					info.session.sid=session.sid;
				}else{
					info.session.sid=DBLite_SID.createSid();
					if(EUtil.isBlank(info.session.sid)){
						info.rc=-1;
					}
				}
				info.session.userId=userKey;
			}			
			if(info.rc==0){
				// HTTP clients have no service id, serial id or local address, so empty strings
				// and port 0 are stored.
				DBLite_SID.addUpdateServ(info.session.sid, userKey,"", "", 
						info.session.strIp, info.session.port,
						"", 0, 
						info.session.encryFlag, info.session.itfType);
				info=packHttp(info);
			}
		}else{
			info.rc=-10005;
		}
		return info;
	}
	
	
	
	public static ProtoInfo parseServ(ProtoInfo info,JSONObject json)throws JSONException {
		String servId=EUtil.jsonGetString(json, "ServId");
		String serialId=EUtil.jsonGetString(json, "SerialId");
		JSONObject jsonPL=json.getJSONObject("PL");
		String localIp=EUtil.jsonGetString(jsonPL, "LocalIp");
		Integer localPort=EUtil.jsonGetInteger(jsonPL, "LocalPort");
		String servName=EUtil.jsonGetString(jsonPL, "ServName");
		Double longitude=EUtil.jsonGetDouble(jsonPL, "Longitude");
		Double latitude=EUtil.jsonGetDouble(jsonPL, "Latitude");
		
		// Both lookups run before the service check, so a servId that maps to no user leaves
		// userKey blank.
		int userId=DB_iot_user_service.getUserIdByServId(servId);//the servId associated a userId
		String userKey=DB_iot_user.getUserKeyByUserId(userId);//if userKey not null means customer registed
		info.rc=DB_iot_service.isExist(servId,serialId);
		// An unknown service (-10004) is registered only when its servId maps to a registered
		// user, and a fresh serialId replaces the one sent, which packServ returns to it; other
		// nonzero codes end the login.
		if(info.rc==-10004 && !EUtil.isBlank(userKey)){//user should be regist before service login
			serialId=EUtil.createUUID();
			DB_iot_service.addUpdate(servId, serialId, info.session.strIp, info.session.port
					, localIp, localPort, servName, longitude, latitude);
			info.rc=0;
		}
		if(info.rc==0){//Service found
			if(info.session.sid.equals(LowProto.SID_NONE)){//regetsession
				Session session=DBLite_SID.getByServId(servId, serialId);
				if(session!=null){
					info.session.sid=session.sid;
				}else{
					info.session.sid=DBLite_SID.createSid();
					if(EUtil.isBlank(info.session.sid)){
						info.rc=-1;
					}
				}
				info.session.servId=servId;
				info.session.serialId=serialId;
				info.session.localIp=localIp;
				info.session.localPort=localPort;
				info.session.userId=userKey;
			}
			// The comparison uses the possibly regenerated serialId, so a newly registered service
			// on an already bound session fails with -10003.
			if((!servId.equals(info.session.servId))||(!serialId.equals(info.session.serialId))){
				info.rc=-10003;
			}
			if(info.rc==0){
				DBLite_SID.addUpdateServ(info.session.sid, userKey,servId, serialId, 
						info.session.strIp, info.session.port,
						localIp, localPort, 
						info.session.encryFlag, info.session.itfType);
				info=packServ(info);
			}
		}	
		return info;
	}

	
	
	private static ProtoInfo packDev(ProtoInfo info)throws JSONException{
		JSONObject jsonPL=new JSONObject();
		jsonPL.put("WanIP", info.session.strIp);
		jsonPL.put("WanPort", info.session.port);
		jsonPL.put("SID", info.session.sid);
		// Now is getNowMillis divided by 1000 and cast to int.
		jsonPL.put("Now", (int)(EUtil.getNowMillis()/1000));
		info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
		return info;
	}
	
	private static ProtoInfo packServ(ProtoInfo info) throws JSONException{
		JSONObject jsonPL=new JSONObject();
		jsonPL.put("WanIP", info.session.strIp);
		jsonPL.put("WanPort", info.session.port);
		jsonPL.put("SID", info.session.sid);
		jsonPL.put("SerialId", info.session.serialId);//a new service's serialId is made here, it must learn it
		jsonPL.put("Now", (int)(EUtil.getNowMillis()/1000));
		info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
		return info;
	}
	
	private static ProtoInfo packHttp(ProtoInfo info)throws JSONException{
		JSONObject jsonPL=new JSONObject();
		jsonPL.put("SID", info.session.sid);
		info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
		return info;
	}
}

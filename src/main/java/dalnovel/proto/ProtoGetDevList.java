/*
 * Answers a device-list request and queues the replies on the ProtoInfo through
 * Proto.packRplSuccess. It first checks that the caller matches its session, then reads an
 * optional MacList or MacListExcept from "PL" and resolves the user key. It then looks up that
 * user's devices and packs them. HTTP callers get one reply holding every device, and other
 * callers get replies of at most three devices each. The result codes are -10003 for an identity
 * mismatch, -10002 for no user key and -10001 for no devices.
 */
package dalnovel.proto;

import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user;
import dalnovel.database.DB_iot_user_service;
import dalnovel.itf.ItfManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class ProtoGetDevList{
	public static ProtoInfo parse(ProtoInfo info,JSONObject json)throws JSONException{
		String servId=EUtil.jsonGetString(json, "ServId");
		String serialId=EUtil.jsonGetString(json, "SerialId");
		String userKey=EUtil.jsonGetString(json, "UserKey");
		// A blank UserKey marks a non-HTTP caller, which must match the session's servId and
		// serialId; an HTTP caller's UserKey must instead equal the session's userId.
		if(EUtil.isBlank(userKey)){//NOT HTTP
			if((!servId.equals(info.session.servId))||(!serialId.equals(info.session.serialId))){
				info.rc=-10003;
				return info;
			}
		}else{//HTTP
			if(!userKey.equals(info.session.userId)){
				info.rc=-10003;
				return info;
			}
		}
		
		String[] macList=null,macListExcept=null;
		// Only one filter is read: when both keys are present, MacListExcept is ignored.
		if(json.has("PL")){
			JSONObject jsonPL=json.getJSONObject("PL");
			if(jsonPL.has("MacList")){
				JSONArray jsonMacList=jsonPL.getJSONArray("MacList");
				macList=new String[jsonMacList.length()];
				for(int i=0;i<macList.length;i++){
					macList[i]=jsonMacList.getString(i);
				}
			}else if(jsonPL.has("MacListExcept")){
				JSONArray jsonMacListExcept=jsonPL.getJSONArray("MacListExcept");
				macListExcept=new String[jsonMacListExcept.length()];
				for(int i=0;i<macListExcept.length;i++){
					macListExcept[i]=jsonMacListExcept.getString(i);
				}
			}
		}
		
		// Non-HTTP requests carry no user key, so it is found by going from servId to the user id
		// to the key.
		if(EUtil.isBlank(userKey)){//NOT HTTP
			int userId=DB_iot_user_service.getUserIdByServId(servId);
			userKey=DB_iot_user.getUserKeyByUserId(userId);
		}
		if(!EUtil.isBlank(userKey)){
			macList=DB_iot_device.getMacList(userKey, macList);//get the user's device MAC list
			// Exclusion is applied to the looked-up list, e.g. user devices {A,B,C} with except
			// {B} leaves {A,C}.
			if(macList!=null && macListExcept!=null){//except some MACs
				macList=removeExcept(macList, macListExcept);
			}
		}else{
			info.rc=-10002;
		}
		// The rc check stops packing after a -10002 or an identity mismatch, and an empty result
		// becomes -10001 instead of an empty reply.
		if(info.rc==0){
			if(macList!=null && macList.length>0){//null: none of the user's devices
				info=pack(info,userKey,macList);
			}else{
				info.rc=-10001;
			}
		}
		return info;
	}
	
	
	/**
	 * Keeps macList order and drops each entry equal to any except entry; cost is the product of
	 * the two lengths, and the result may be empty.
	 */
	private static String[] removeExcept(String[] macList,String[] macListExcept){
		ArrayList<String> list=new ArrayList<String>();
		for(int i=0;i<macList.length;i++){
			if(inExceptList(macList[i],macListExcept)==false){
				list.add(macList[i]);
			}
		}
		String[] ret=new String[list.size()];
		for(int i=0;i<list.size();i++){
			ret[i]=list.get(i);
		}
		return ret;
	}
	
	private static boolean inExceptList(String mac,String[] listExcept){
		for(int i=0;i<listExcept.length;i++){
			if(listExcept[i].equals(mac)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the device JSON for the given MACs and appends one or more success replies with CID
	 * cid+1, each repeating TotalNum.
	 */
	public static ProtoInfo pack(ProtoInfo info, String userKey, String[] macList) throws JSONException{
		JSONArray jsonDevList=DB_iot_device.getJsonDevList(userKey,macList);
		int num=jsonDevList.length();
		int splitNum=0;
		JSONArray jsonDevListSplit=new JSONArray();
		if(info.session.itfType==ItfManager.ITF_HTTP){//HTTP
			for(int i=0;i<num;i++){
				jsonDevListSplit.put(jsonDevList.get(i));
			}
			JSONObject jsonPL=new JSONObject();
			jsonPL.put("TotalNum", num);
			jsonPL.put("DeviceList", jsonDevListSplit);
			info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
		}else{//NOT HTTP: send the list in chunks of 3 devices
			// With 7 devices, replies go out at i=2 (NowNum 3) and i=5 (NowNum 6), and the
			// leftover device is flushed below with NowNum 7.
			for(int i=0;i<num;i++){
				jsonDevListSplit.put(jsonDevList.get(i));
				splitNum++;
				if(splitNum>=3){
					JSONObject jsonPL=new JSONObject();
					jsonPL.put("TotalNum", num);
					jsonPL.put("NowNum", (i+1));
					jsonPL.put("DeviceList", jsonDevListSplit);
					info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
					splitNum=0;
					jsonDevListSplit=new JSONArray();
				}
			}
			// The remainder reply is skipped when num is a multiple of 3, because the last full
			// chunk already carried NowNum equal to num.
			if(splitNum>0){
				JSONObject jsonPL=new JSONObject();
				jsonPL.put("TotalNum", num);
				jsonPL.put("NowNum", num);
				jsonPL.put("DeviceList", jsonDevListSplit);
				info=Proto.packRplSuccess(info, jsonPL, info.cid+1);
			}
		}
		
		return info;
	}

}

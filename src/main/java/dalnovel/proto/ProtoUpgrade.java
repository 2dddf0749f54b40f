/*
 * Handles a firmware upgrade request. The requested MACs are reduced to those owned by the
 * session's user. Each of those devices that has a live session is queued a CID 20024 command with
 * its firmware URL and file type. A reply listing only the MACs actually sent a command is queued
 * last. Every message goes on info.sendList, device commands first, for the caller to send.
 */
package dalnovel.proto;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.session.Session;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class ProtoUpgrade {
	
	private static Logger logger=Logger.getLogger(ProtoUpgrade.class);
	
	public static ProtoInfo parse(ProtoInfo info,JSONObject json) throws JSONException{
		JSONObject jsonPL=json.getJSONObject("PL");
		JSONArray jsonMacList=jsonPL.getJSONArray("MacList");
		ArrayList<String> macList=new ArrayList<String>();
		
		String fileType=EUtil.jsonGetString(jsonPL, "Type");
		// Any Type other than "Web" in any letter case, including a missing one, becomes "APP"; a
		// matching value keeps its own casing, e.g. "WEB" stays "WEB".
		if(EUtil.isBlank(fileType) || !fileType.equalsIgnoreCase("Web")){
			fileType="APP";
		}
		
		String[] requestMacs=new String[jsonMacList.length()];
		for(int i=0;i<requestMacs.length;i++){
			requestMacs[i]=jsonMacList.getString(i);
		}
		String userKey=info.session.userId;
		String[] userMacs=null;
		if(!EUtil.isBlank(userKey)){
			userMacs=DB_iot_device.getMacList(userKey, requestMacs);//only the user's own devices
		}
		// A session without a user key, or no owned devices, gives an empty list; the reply is
		// still sent with an empty MacList.
		if(userMacs==null){
			userMacs=new String[0];
		}
		
		for(int i=0;i<userMacs.length;i++){
			String devMac=userMacs[i];
			String url=DB_iot_device.getFirmwareUrl(devMac,fileType);
			// A device is sent a command only if its sid resolves to a session; otherwise it is
			// left out of the reply.
			String transSid=DBLite_SID.getSidByDevMac(devMac);
			Session transSession=DBLite_SID.getBySid(transSid);
			if(transSession!=null){
				JSONObject jsonTrans=packTrans(info, devMac, url, fileType);
				String cmd=jsonTrans.toString();
				try {
					logger.info(new StringBuilder("Upgrade APP::").append(cmd).toString());
					info.addSendInfo(cmd.getBytes("utf-8"), transSession.strIp, transSession.port, transSession.itfType, transSession.sid,transSession.encryFlag);
					// The MAC is recorded only after its command was queued, so the reply lists
					// exactly the devices that were sent a command.
					macList.add(devMac);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		JSONObject jsonRpl=packRsp(info,macList);
		String cmd=jsonRpl.toString();
		try {
			info.addSendInfo(cmd.getBytes("utf-8"), 
				info.session.strIp, info.session.port, info.session.itfType, info.session.sid,info.session.encryFlag);
			logger.info(new StringBuilder("Upgrade APP::send Num=").append(info.sendList.size()).toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	private static JSONObject packTrans(ProtoInfo info,String devMac,String url,String fileType)throws JSONException{
		JSONObject json=new JSONObject();
		JSONObject jsonPL=new JSONObject();
		jsonPL.put("URL", url);
		jsonPL.put("Type", fileType);
		
		json.put("CID", 20024);
		// The device command reuses the request's SN, and its CID 20024 is fixed.
		json.put("SN", info.sn);
		json.put("DevMac", devMac);
		json.put("PL", jsonPL);
		return json;
	}
	
	/**
	 * Reply CID is the request's CID plus one and names the caller by the session's servId and
	 * serialId.
	 */
	private static JSONObject packRsp(ProtoInfo info,ArrayList<String> macList) throws JSONException{
		JSONObject json=new JSONObject();
		json.put("CID", info.cid+1);
		json.put("SN", info.sn);
		json.put("ServId", info.session.servId);
		json.put("SerialId", info.session.serialId);
		
		JSONObject jsonPL=new JSONObject();
		JSONArray jsonMacList=new JSONArray();
		for(int i=0;i<macList.size();i++){
			jsonMacList.put(macList.get(i));
		}
		jsonPL.put("MacList", jsonMacList);
		
		json.put("PL", jsonPL);
		return json;
	}
}

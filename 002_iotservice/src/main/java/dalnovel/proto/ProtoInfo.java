package dalnovel.proto;

import common.LowProto;

import dalnovel.itf.ItfManager;
import dalnovel.session.Session;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ProtoInfo {
	private static Logger logger = Logger.getLogger(ProtoInfo.class);

	public int cid;
	public int sn;
	public Session session;
	public ArrayList<SendInfo> sendList = new ArrayList<SendInfo>();
	public int rc = 0;

	public void addSendInfo(byte[] bSend, String strIp, int port,
			int itfType, String sid,int encryFlag) {
		SendInfo info = new SendInfo(bSend, strIp, port, itfType, sid,encryFlag);

		sendList.add(info);
	}

	public void addSendInfo(byte[] bSend, String strIp, int port,
			int itfType, String sid, String desMac,int encryFlg) {
		SendInfo info = new SendInfo(bSend, strIp, port, itfType, sid, desMac,encryFlg);

		sendList.add(info);
	}

	public void doSend(int dataType, int channelType)// TO MANAGER
	{
		for (int i = 0; i < sendList.size(); i++) {
			SendInfo info = sendList.get(i);
			ItfManager itfMan = ItfManager.sharedInstance();

			if (channelType == 1) {
				try {
					logger.info(new StringBuilder("Send (").append(info.bSend.length).append(")")
						.append(" Jcmd:").append(info.sid)
						.append(", desMac:").append(info.desMac)
						.append(",str:").append(new String(info.bSend,"utf-8")).toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] b = LowProto.pack(dataType, channelType,info.encryFlag, info.sid, info.desMac,info.bSend);

				if (info.itfType == 2)
					itfMan.send(info.bSend, info.itfType, info.strIp, info.port, info.sid);
				else
					itfMan.send(b, info.itfType, info.strIp, info.port);
			} else {
				if(channelType==0){
				try {
					logger.info(new StringBuilder("Send (").append(info.bSend.length).append(")")
							.append(" serv:").append(info.sid)
							.append(",str:").append(new String(info.bSend,"utf-8")).toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				}
				byte[] b = LowProto.pack(dataType,channelType,info.encryFlag, info.sid,info.bSend);
				if (info.itfType == 2){
					logger.info("Send to HTTP");
					itfMan.send(info.bSend, info.itfType, info.strIp, info.port,info.sid);
				}
				else{
					logger.info("Send to other than HTTP");
					itfMan.send(b, info.itfType, info.strIp, info.port);
				}
			}
		}
	}

	public void doSendBeat(String sid, int itfType, String strIp, int port,int encryFlag){
		ItfManager itfMan = ItfManager.sharedInstance();
		byte[] b = LowProto.pack(0,0,encryFlag, sid,null);
		itfMan.send(b,itfType,strIp,port);
	}
}

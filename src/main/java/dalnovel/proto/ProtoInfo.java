/*
 * Carries one request through parsing and replying: its command id and sequence number, the
 * session, a result code that stays 0 unless a handler sets an error, and a queue of outgoing
 * SendInfo entries. Handlers append to the queue with addSendInfo. doSend then walks it in order,
 * framing each entry with LowProto.pack and handing it to the shared ItfManager. doSendBeat sends
 * a payload-less frame, and doSendDelay sends only the first queued entry.
 */
package dalnovel.proto;

import common.LowProto;

import dalnovel.itf.ItfManager;
import dalnovel.session.Session;
import dalnovel.thread.vpath.VPathSendDelayFrame;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;

public class ProtoInfo {
	private static Logger logger = Logger.getLogger(ProtoInfo.class);

	public int cid;
	public int sn;
	public Session session;
	/**
	 * Kept in insertion order; doSend does not clear it, so a second call resends every entry.
	 */
	public ArrayList<SendInfo> sendList = new ArrayList<SendInfo>();
	public int rc = 0;
	/** Set by VPathThread for relayed virtual-path data, which goes out through doSendDelay. */
	public boolean isVPath = false;

	public void addSendInfo(byte[] bSend, String strIp, int port,
			int itfType, String sid,int encryFlag) {
		SendInfo info = new SendInfo(bSend, strIp, port, itfType, sid,encryFlag);

		sendList.add(info);
	}

	/**
	 * The destination MAC is read only on the JCMD channel in doSend.
	 */
	public void addSendInfo(byte[] bSend, String strIp, int port,
			int itfType, String sid, String desMac,int encryFlag) {
		SendInfo info = new SendInfo(bSend, strIp, port, itfType, sid, desMac,encryFlag);

		sendList.add(info);
	}

	public void doSend(int dataType, int channelType)// TO MANAGER
	{
		// Each entry is routed by its own itfType, address and port, not by the session's.
		for (int i = 0; i < sendList.size(); i++) {
			SendInfo info = sendList.get(i);
			ItfManager itfMan = ItfManager.sharedInstance();

			if (channelType == LowProto.TYPE_CHANNEL_JCMD) {
				try {
					logger.info(new StringBuilder("Send (").append(info.bSend.length).append(")")
						.append(" Jcmd:").append(info.sid)
						.append(", desMac:").append(info.desMac)
						.append(",str:").append(new String(info.bSend,"utf-8")).toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// JCMD frames carry desMac, while the other channels below are packed without it.
				byte[] b = LowProto.pack(dataType, channelType,info.encryFlag, info.sid, info.desMac,info.bSend);

				// For HTTP targets the packed frame b is not sent; the raw JSON bytes go out
				// together with the sid.
				if (info.itfType == ItfManager.ITF_HTTP)
					itfMan.send(info.bSend, info.itfType, info.strIp, info.port, info.sid);
				else
					itfMan.send(b, info.itfType, info.strIp, info.port);
			} else {
				// Only server-channel sends are logged with their content; other non-JCMD channels
				// are sent without that log line.
				if(channelType==LowProto.TYPE_CHANNEL_SERV){
				try {
					logger.info(new StringBuilder("Send (").append(info.bSend.length).append(")")
							.append(" serv:").append(info.sid)
							.append(",str:").append(new String(info.bSend,"utf-8")).toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				}
				byte[] b = LowProto.pack(dataType,channelType,info.encryFlag, info.sid,info.bSend);
				if (info.itfType == ItfManager.ITF_HTTP){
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

	/**
	 * Heartbeat frame: string data type on the server channel with a null payload.
	 */
	public void doSendBeat(String sid, int itfType, String strIp, int port,int encryFlag){
		ItfManager itfMan = ItfManager.sharedInstance();
		byte[] b = LowProto.pack(LowProto.TYPE_DATA_STRING,LowProto.TYPE_CHANNEL_SERV,encryFlag, sid,null);
		itfMan.send(b,itfType,strIp,port);
	}

	/**
	 * Sends the relayed virtual-path data (the one SendInfo that Proto.parseVpath adds) with the sn
	 * its sender gave it, which the receiver's ACK or NAK names, and returns the frame for
	 * VPathThread to keep until it is acknowledged.
	 */
	public VPathSendDelayFrame doSendDelay(int dataType, int channelType) {
		// Precondition: sendList must hold at least one entry, or this throws
		// IndexOutOfBoundsException; any further entries are ignored.
		SendInfo info = sendList.get(0);
		byte[] b = LowProto.pack(dataType, channelType, info.encryFlag, info.sid, info.bSend);
		// Written after packing so the frame carries the sender's sn; only the low 8 bits fit,
		// e.g. sn 300 becomes 44.
		b[3] = (byte) sn;// LowProto's sequence byte
		ItfManager.sharedInstance().send(b, info.itfType, info.strIp, info.port);
		// The returned frame keeps the exact bytes and the send time for VPathThread.
		return new VPathSendDelayFrame(b, info.itfType, info.strIp, info.port, sn, EUtil.getNowMillis());
	}
}

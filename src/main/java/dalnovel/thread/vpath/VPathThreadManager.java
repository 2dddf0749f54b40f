/*
 * A singleton that routes VPath packets, acks and nacks to one VPathThread per key, formed as sid
 * followed by channel type. addLowInfo drops a sn already seen for that key within 10 s; otherwise
 * it gets or starts a worker and queues the packet. ack_sn and nak_sn only reach an existing
 * worker. Up to 25 recent sns are kept per key, and checkFinishedSnTime drops keys whose newest
 * entry is over 10 minutes old. Every method touching the two maps holds the instance lock.
 */
package dalnovel.thread.vpath;

import common.LowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import util.EUtil;

public class VPathThreadManager {

	private static Logger logger = Logger.getLogger(VPathThreadManager.class);

	private static VPathThreadManager instance = new VPathThreadManager();

	private HashMap<String, VPathThread> sidVPathBusinessMap = new HashMap<String, VPathThread>();
	private HashMap<String, ArrayList<FinishedSn>> sidFinishedSnMap = new HashMap<String, ArrayList<FinishedSn>>();

	private static final int SN_LOG_NUM = 25;

	private VPathThreadManager(){}

	public static VPathThreadManager sharedInstance(){
		return instance;
	}

	/**
	 * A new worker replaces the map entry when none exists or the current one is about to finish.
	 * Clearing its idle count keeps an existing worker alive.
	 */
	private synchronized VPathThread getCreateVPathThread(String sid_dir){
		VPathThread vpth = sidVPathBusinessMap.get(sid_dir);
		if(vpth == null || vpth.waitingFinish() == true){
			vpth = new VPathThread(sid_dir);
			addVPathThread(sid_dir,vpth);
			Thread th = new Thread(vpth);
			th.start();
		}
		vpth.clearIdleCount();
		return vpth;
	}

	private synchronized VPathThread getVPathThread(String sid_dir){
		return sidVPathBusinessMap.get(sid_dir);
	}

	private synchronized void addVPathThread(String sid_dir, VPathThread vpTh){
		sidVPathBusinessMap.put(sid_dir, vpTh);
	}

	public synchronized void delVPathThread(String sid_dir){
		sidVPathBusinessMap.remove(sid_dir);
	}

	/**
	 * Returns true for a sn recorded for this key less than 10 s ago. Otherwise the sn is
	 * appended, and the oldest entry is dropped past SN_LOG_NUM. A repeat older than 10 s is
	 * appended again and passes.
	 */
	private synchronized boolean finished(String sid_dir, LowInfo li){
		try{
			ArrayList<FinishedSn> snList = sidFinishedSnMap.get(sid_dir);
			if(snList == null){
				snList = new ArrayList<FinishedSn>();
				snList.add(new FinishedSn(li.sn,EUtil.getNowMillis()));
				sidFinishedSnMap.put(sid_dir, snList);
				return false;
			}else{
				for(int i=0;i<snList.size();i++){
					FinishedSn fs = snList.get(i);
					long now = EUtil.getNowMillis();
					if(fs.sn == li.sn && now < (fs.time + 10 * 1000)){
						return true;
					}
				}
				snList.add(new FinishedSn(li.sn, EUtil.getNowMillis()));
				if(snList.size() > SN_LOG_NUM){
					snList.remove(0);
				}
			}
		}catch(Exception e){
			logger.error("err",e);
		}
		return false;
	}

	private synchronized void removeFinishedSn(ArrayList<String> removeList){
		try{
			for(int i=0;i<removeList.size();i++){
				String rmKey = removeList.get(i);
				sidFinishedSnMap.remove(rmKey);
			}
		}catch(Exception e){
			logger.error("err",e);
		}
	}

	public synchronized void checkFinishedSnTime(){
		try{
			logger.error("checkFinishedSnTime");
			// Keys are collected first and removed afterwards, because removing from the HashMap
			// while iterating its entry set would throw ConcurrentModificationException.
			ArrayList<String> removeList = new ArrayList<String>();
			long now = EUtil.getNowMillis();
			for(Map.Entry<String, ArrayList<FinishedSn>> entry : sidFinishedSnMap.entrySet()){
				String key = entry.getKey();
				ArrayList<FinishedSn> finishedSn = entry.getValue();
				if(finishedSn.size() > 0){
					FinishedSn sn = finishedSn.get(finishedSn.size()-1);
					// Only the last entry is checked, since entries are appended in time order.
					if((now - sn.time) > 10 * 60 * 1000){
						removeList.add(key);
					}
				}else{
					removeList.add(key);
				}
			}
			removeFinishedSn(removeList);
		}catch(Exception e){
			logger.error("err",e);
		}
	}

	public void addLowInfo(LowInfo li, long startTime, String fromIp, int fromPort, boolean newProto){
		// The key joins sid and channel type as strings, so each channel of a session gets its own
		// worker and sn history.
		String sid_dir = li.sid+""+li.channelType;
		if(finished(sid_dir,li)) return;
		VPathThread vpThread = getCreateVPathThread(sid_dir);
		if(vpThread == null){
			logger.error("Get VPathThread failed!");
			return;
		}

		VPathLowInfo vpli = new VPathLowInfo(li,startTime, fromIp, fromPort, newProto);
		vpThread.addLowInfo(vpli);
	}

	public void ack_sn(LowInfo li, int sn){
		String sid_dir = li.sid + "" + li.channelType;
		VPathThread vpThread = getVPathThread(sid_dir);
		if(vpThread == null){
			return;
		}else{
			vpThread.ackSendFrame(sn);
		}
	}

	public void nak_sn(LowInfo li, int sn){
		String sid_dir = li.sid + "" + li.channelType;
		VPathThread vpThread = getVPathThread(sid_dir);
		if(vpThread == null){
			return;
		}else{
			vpThread.setNackSendFrame(sn);
		}
	}
}

/*
 * Reorders incoming VPath packets for one session-and-channel key by sequence number and hands
 * them, mostly in order, to protocol parsing, while keeping the reply frames that parsing produces
 * so they can be sent again. Producers call addLowInfo, which inserts into a sorted list and
 * releases sem_waitSignal. run() takes the head of that list, and doProcess briefly waits for a
 * missing predecessor before parsing. Acks trim the frame list from the front, and a nack marks a
 * frame from which it and later frames are resent. After waitingFinishTime idle loops the thread
 * removes itself from VPathThreadManager and returns.
 */
package dalnovel.thread.vpath;

import common.LowInfo;
import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.itf.ItfManager;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

import util.EUtil;

public class VPathThread implements Runnable{

	private static Logger logger = Logger.getLogger(VPathThread.class);

	private ArrayList<VPathLowInfo> lowInfoList = new ArrayList<VPathLowInfo>();

	private int idleCount = 0;
	private String sid_dir;

	private String mac = "";
	public String tid = EUtil.createUUID();

	/**
	 * Each idle loop includes a timed wait of 100 ms on sem_waitSignal, so this count sets how
	 * long the thread lives without data.
	 */
	private final int waitingFinishTime = 600; //idle loop count before the thread finishes

	/**
	 * In resendFrame, frames at least this many milliseconds old are removed instead of resent.
	 */
	private static final int RESENDFRAME_TIMEOUT = 20000;

	private ArrayList<VPathSendDelayFrame> sendFrameList = new ArrayList<VPathSendDelayFrame>();

	/**
	 * -1 means no nack is pending.
	 */
	private int nack_sn = -1;
	private Semaphore sem_nack = new Semaphore(1);
	private Semaphore sem_sendFram = new Semaphore(1);
	private Semaphore sem_waitSignal;
	private Semaphore sem_wait_tmp = new Semaphore(1);

	public VPathThread(String sid_dir){
		// The permit is taken at once so the first synLock in run blocks until addLowInfo releases
		// it.
		sem_waitSignal = new Semaphore(1);
		EUtil.lock(sem_waitSignal);
		this.sid_dir = sid_dir;
	}

	private boolean isWaitingFinish = false;
	public boolean waitingFinish(){
		return isWaitingFinish;
	}

	/**
	 * Wrap-aware ordering: p1 precedes p2 if it is smaller, or if p1 is near the top of the range
	 * and p2 has just wrapped. For example, isLess(252, 1, false) is true because 252 > 250 and 1
	 * < 5, while isLess(100, 1, false) is false.
	 */
	private boolean isLess(int p1, int p2, boolean newProto){
		if(newProto == false){
			if(p1 > 250 && p2 < 5 ) return true;
			if(p1 < p2) return true;
			return false;
		}else{
			if(p1 > 65530 && p2 < 5 ) return true;
			if(p1 < p2) return true;
			return false;
		}
	}

	private boolean synLocking = false;
	/**
	 * synLocking tells synUnlock that run is blocked in a wait, under sem_wait_tmp so both sides
	 * see a consistent flag.
	 */
	private boolean synLock(Semaphore sem, int ms){
		EUtil.lock(sem_wait_tmp);
		synLocking = true;
		EUtil.unlock(sem_wait_tmp);
		boolean state = EUtil.lock(sem, ms);
		synLocking = false;

		return state;
	}

	/**
	 * While the worker is waiting, the release is retried up to 11 times with 10 ms pauses until
	 * EUtil.unlock reports success; otherwise it is released once.
	 */
	private void synUnlock(Semaphore sem){
		EUtil.lock(sem_wait_tmp);
		if(this.synLocking == true){
			int times = 0;
			while(true){
				if(EUtil.unlock(sem)){
					break;
				}
				EUtil.sleep(10);
				times ++;
				if(times > 10){
					logger.warn("synUnlock ERROR!!!");
					break;
				}
			}
		}else{
			EUtil.unlock(sem);
		}
		EUtil.unlock(sem_wait_tmp);
	}

	/**
	 * Scans from the tail for the last entry that precedes the new sn and inserts after it,
	 * keeping the list ascending. For example, with [3,5] and a new 4, 5 is not less, 3 is, so the
	 * result is [3,4,5]. If nothing precedes it, the packet goes to the front.
	 */
	public synchronized void addLowInfo(VPathLowInfo vpli){
		boolean isSignaled = false;
		for(int i=lowInfoList.size()-1;i>=0;i--){
			VPathLowInfo tmp = lowInfoList.get(i);
			// A duplicate is dropped without releasing the worker; isSignaled only skips the front
			// insert.
			if(tmp.lowInfo.sn == vpli.lowInfo.sn){//ignore same packet
				isSignaled = true;
				break;
			}
			if(isLess(tmp.lowInfo.sn , vpli.lowInfo.sn, vpli.newProto)){
				lowInfoList.add(i+1,vpli);
				synUnlock(sem_waitSignal);
				isSignaled = true;
				break;
			}
		}
		if(!isSignaled){
			lowInfoList.add(0, vpli);
			synUnlock(sem_waitSignal);
		}
	}

	public synchronized VPathLowInfo getLowInfo(int idx){
		if(lowInfoList.size()>idx){
			VPathLowInfo vpli = lowInfoList.get(idx);
			lowInfoList.remove(idx);
			return vpli;
		}
		return null;
	}

	/**
	 * If the list head precedes vpli, they swap: vpli goes back to the head and the earlier packet
	 * is returned, so doProcess switches to it while waiting.
	 */
	private synchronized VPathLowInfo checkFirst(VPathLowInfo vpli){
		if(lowInfoList.size() > 0){
			VPathLowInfo tmp = lowInfoList.get(0);
			if(isLess(tmp.lowInfo.sn, vpli.lowInfo.sn, vpli.newProto)){
				lowInfoList.remove(0);
				lowInfoList.add(0, vpli);
				return tmp;
			}
		}
		return vpli;
	}

	/**
	 * Uses the same tail insert as addLowInfo, always with the 8-bit comparison.
	 */
	private void addSendFrame(VPathSendDelayFrame sendFrame){
		EUtil.lock(sem_sendFram);
		boolean isFinded = false;
		for(int i=sendFrameList.size()-1; i >=0; i--){
			VPathSendDelayFrame tmp = sendFrameList.get(i);
			if(isLess(tmp.sn,sendFrame.sn,false)){
				sendFrameList.add(i+1, sendFrame);
				isFinded = true;
				break;
			}
		}
		if(!isFinded){
			sendFrameList.add(0, sendFrame);
		}
		EUtil.unlock(sem_sendFram);
	}

	/**
	 * Acks are cumulative: the matching frame and every frame before it are removed. For example,
	 * [7,8,9] acked with 8 leaves [9]. An unknown sn leaves the list unchanged.
	 */
	public void ackSendFrame(int sn){
		EUtil.lock(sem_sendFram);
		for(int i=0;i<sendFrameList.size();i++){
			VPathSendDelayFrame tmp = sendFrameList.get(i);
			if(tmp.sn == sn){
				for(int j=0;j<=i;j++){
					sendFrameList.remove(0);
				}
				break;
			}
		}
		EUtil.unlock(sem_sendFram);
	}

	private int getSendFrameIdx(int sn){
		EUtil.lock(sem_sendFram);
		for(int i=sendFrameList.size()-1;i>=0;i--){
			VPathSendDelayFrame tmp = sendFrameList.get(i);
			if(tmp.sn == sn){
				EUtil.unlock(sem_sendFram);
				return i;
			}
		}
		EUtil.unlock(sem_sendFram);
		return -1;
	}

	/**
	 * i-- compensates for the shift after a removal so no frame is skipped.
	 */
	private void resendFrame(int idx){
		EUtil.lock(sem_sendFram);
		long now = EUtil.getNowMillis();
		int i=idx;
		for(; i<this.sendFrameList.size();i++){
			VPathSendDelayFrame sf = this.sendFrameList.get(i);
			if(now - sf.time >= RESENDFRAME_TIMEOUT ){
				sendFrameList.remove(i);
				i--;
			}else{
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.send(sf.b, sf.itfType, sf.strIp, sf.port);
			}
		}
		EUtil.unlock(sem_sendFram);
	}

	/**
	 * The first nack is kept until run clears it with -1; nacks arriving meanwhile are ignored.
	 */
	public void setNackSendFrame(int sn){
		EUtil.lock(sem_nack);
		if(sn == -1){
			nack_sn = -1;
		}else{
			if(nack_sn == -1){
				nack_sn = sn;
			}
		}
		EUtil.unlock(sem_nack);
	}

	public int getNackSendFrame(){
		EUtil.lock(sem_nack);
		int ret = nack_sn;
		EUtil.unlock(sem_nack);
		return ret;
	}

	/**
	 * Parsing and frame recording need a session, but a VPATHM packet updates the sid's source
	 * address even without one.
	 */
	private void doLowInfoProcess(VPathLowInfo vpli){
		LowInfo lowInfo = vpli.lowInfo;
		Session session = DBLite_SID.getBySid(lowInfo.sid);
		if(session != null){
			ProtoInfo info = Proto.parseVpath(lowInfo.data, session, lowInfo.channelType);
			if(info != null){
				info.sn = vpli.lowInfo.sn;
				info.isVPath = true;
				VPathSendDelayFrame sendFrame = info.doSendDelay(lowInfo.dataType, lowInfo.channelType);
				addSendFrame(sendFrame);
			}
			// mac is captured once, for log lines.
			if(EUtil.isBlank(mac)){
				mac = session.desMac;
			}
			logger.warn("VPathThread("+tid +":"+sid_dir+")::("+session.desMac +") sn:"+(lowInfo.sn&0xFFFF) +":"+(lowInfo.sn&0xFF));
		}
		if(lowInfo.channelType == LowProto.TYPE_CHANNEL_VPATHM){
			DBLite_SID.updateSidIp(lowInfo.sid, vpli.fromIp, vpli.fromPort);
		}
	}

	public synchronized void clearIdleCount(){
		idleCount = 0;
	}

	/**
	 * isWaitingFinish is set two counts before exit so getCreateVPathThread starts a fresh worker
	 * rather than feeding one about to return.
	 */
	private synchronized void incIdleCount(){
		idleCount ++;
		if(idleCount >= (waitingFinishTime-2)){
			isWaitingFinish = true;
		}
	}

	private synchronized int getIdleCount(){
		return idleCount;
	}

	int lastsn = -1;

	@Override
	public void run() {
		try{
			EUtil.sleep(10);
			// Counts consecutive waits without a signal. At 3, 6 and 9 all frames are resent;
			// after 9 no more resends happen until data arrives.
			int hasNoAck = 0;

	    	while(true){
	    		int sn = getNackSendFrame();
	    		if(sn != -1){
	    			logger.warn("VPathThread("+tid +":"+sid_dir+")::getNakSN:"+sn);
	    			int idx = getSendFrameIdx(sn);
	    			logger.warn("VPathThread("+tid +":"+sid_dir+")::getSendFrameIdx:idx="+idx);
	    			if(idx >= 0){
	    				resendFrame(idx);
	    			}
	    			// Cleared even when the frame was not found, so a later nack can be accepted.
	    			setNackSendFrame(-1);
	    		}

	    		VPathLowInfo vpli = getLowInfo(0);
	    		if(vpli == null){
					incIdleCount();
					if(getIdleCount() >= waitingFinishTime) { //no data for a while, release this thread
						VPathThreadManager vpthMan = VPathThreadManager.sharedInstance();
						vpthMan.delVPathThread(sid_dir);
						logger.warn("VPathThread("+tid +":"+sid_dir+":"+this.mac+")::Finished!!");
						return;
					}else{
						if(synLock(sem_waitSignal, 100)){
							clearIdleCount();
							hasNoAck = 0;
							continue;
						}else{
							hasNoAck ++;
							if(hasNoAck > 9) continue;
							if(hasNoAck % 3 == 0){
								resendFrame(0);
							}
						}
					}
				}else{
					hasNoAck = 0;
					clearIdleCount();
					doProcess(vpli);
					EUtil.sleep(1);
				}
	    	}
		}catch(Exception e){
			logger.error("VPathThread ERROR:",e);
			VPathThreadManager.sharedInstance().delVPathThread(sid_dir);
		}
	}

	/**
	 * Returns the remaining wait budget, 500 ms for the new protocol and 50 ms otherwise, measured
	 * from startTime. For example, old protocol at 30 ms elapsed gives -(30-50) = 20, still
	 * waiting.
	 */
	private long waitTime(VPathLowInfo vpli){
		long now = EUtil.getNowMillis();
		long ms = 0;
		if(vpli.newProto){
			ms = now - vpli.startTime - 500;
		}else{
			ms = now - vpli.startTime - 50;
		}
		return -ms;
	}

	private void doProcess(VPathLowInfo vpli){
		// When sn is not lastsn+1, polls every 5 ms for an earlier packet via checkFirst until the
		// gap closes, the number wraps or the budget runs out, then processes whatever packet it
		// holds. With lastsn -1, the first packet goes straight through.
		while(lastsn != -1 && (lastsn+1) != vpli.lowInfo.sn){ //wait
			if(vpli.newProto == false){
				if(lastsn == 255 && vpli.lowInfo.sn == 0){ // sequence number wrapped
					break;
				}
			}else{
				if(lastsn == 65535 && vpli.lowInfo.sn == 0){ // sequence number wrapped
					break;
				}
			}
			long ms = waitTime(vpli);
			if(ms <= 0){
				break;
			}
			EUtil.sleep(5); //wait
			vpli = checkFirst(vpli);
		}
		lastsn = vpli.lowInfo.sn;
		doLowInfoProcess(vpli);
	}
}

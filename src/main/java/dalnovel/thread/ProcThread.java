/*
 * Handles one received packet on a pool thread. It parses the raw frame, checks a real session id
 * against the online table in DBLite_SID, then sends the payload down one of three branches by
 * channel type: Jcmd, Serv or VPath. Each branch looks up the Session, asks Proto to parse the
 * payload, and lets the resulting ProtoInfo send the answer. Along the way DBLite_SID is refreshed
 * with the sender's address, so this run both reads and writes that shared store.
 */
package dalnovel.thread;

import common.LowInfo;
import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * One instance is built per received payload. It keeps the interface type and the sender's IP and
 * port so run can build a session or record where the packet came from.
 */
public class ProcThread implements  Runnable{
    private static Logger logger=Logger.getLogger(ProcThread.class);
    private int itfType;
    private byte []bRecv;
    private String fromIp;
    private int fromPort;
    public ProcThread(int _itfType,byte []_bVal,String strIp,int port) {
        itfType=_itfType;
        bRecv=_bVal;

        fromIp=strIp;
        fromPort=port;
    }
    @Override
    public void run() {
        // The id only tags this run's log lines, so lines from handlers running at the same time
        // can be told apart.
        String tid=EUtil.createUUID();
        // If the frame cannot be parsed, lowInfo is null and the run ends without logging
        // anything.
        LowInfo lowInfo=LowProto.parse(bRecv);
        if(lowInfo!=null){
            // A blank sid or SID_NONE skips this check. Any other sid must already be online, and
            // each of its packets refreshes the session time.
            if((!EUtil.isBlank(lowInfo.sid))&&
                    (!lowInfo.sid.equals(LowProto.SID_NONE))){
                if (DBLite_SID.isOnline(lowInfo.sid)){
                    DBLite_SID.updateTime(lowInfo.sid);
                }
                else {
                    // An offline sid on the Serv channel with no data is dropped without a log
                    // line; every other offline packet is logged as an error. Both cases end the
                    // run here.
                    if(lowInfo.channelType==LowProto.TYPE_CHANNEL_SERV && lowInfo.data==null){
                        //do nothing!
                    }
                    else{
                        logger.error("Thread("+tid+") end (Error)!");
                    }
                    return;
                }
            }

            if(lowInfo.channelType==LowProto.TYPE_CHANNEL_JCMD && lowInfo.data!=null) {
                if (lowInfo.data != null)
                    logger.info("Thread(" + tid + ") Recv (" + lowInfo.data.length + ") Jcmd:" +
                            lowInfo.sid + "," + lowInfo.desMac + ",from:" + fromIp + "/" + fromPort);
                else
                    logger.info("Thread(" + tid + ") Recv (" + 0 + ") Jcmd:" +
                            lowInfo.sid + "," + lowInfo.desMac + ",from:" + fromIp + "/" + fromPort);
                // A Jcmd packet with no stored session is ignored. The sender address is saved
                // only after parseJcmd yields a result and doSend has run.
                Session session = DBLite_SID.getBySid(lowInfo.sid);
                if(session!=null) {
                    ProtoInfo info = Proto.parseJcmd(lowInfo.data, session, lowInfo.desMac);
                    if (info != null) {
                        info.doSend(lowInfo.dataType, lowInfo.channelType);
                        DBLite_SID.updateSidIp(lowInfo.sid,fromIp,fromPort);
                    }
                }
            }
            else if(lowInfo.channelType==LowProto.TYPE_CHANNEL_SERV){
                if (lowInfo.data != null)
                    logger.info("Thread(" + tid + ") Recv (" + lowInfo.data.length + ") Serv:" + lowInfo.sid + ",from:" + fromIp + "/" + fromPort);
                else
                    logger.info("Thread(" + tid + ") Recv (" + 0 + ") Serv:" + lowInfo.sid + ",from:" + fromIp + "/" + fromPort);
                ProtoInfo info = null;
                Session session = DBLite_SID.getBySid(lowInfo.sid);
                if (EUtil.isBlank(lowInfo.sid)) {
                    logger.error("Thread(" + tid + ") SID is Empty!!!");
                }
                else
                {
                    // For SID_NONE with no stored session, a Session is built from this packet's
                    // address, itfType and encryFlag so that parse has one to work with. A known
                    // session has its address refreshed before parsing. Any other unknown sid is
                    // parsed with a null session.
                    if (session == null &&lowInfo.sid.equals(LowProto.SID_NONE)) {
                        session=new Session(LowProto.SID_NONE,fromIp,fromPort,itfType,EUtil.getNowMillis(),lowInfo.encryFlag);
                    }else if(session!=null)
                        DBLite_SID.updateSidIp(lowInfo.sid,fromIp,fromPort);

                    info = Proto.parse(lowInfo.data, session);
                }
                if (info != null) {
                    // A heartbeat that has a session goes to doSendBeat with the sid, interface
                    // and address. Every other result goes to doSend.
                    if(info.cid==Proto.CID_BEAT && session!=null){
                        info.doSendBeat(lowInfo.sid,itfType,fromIp,fromPort,lowInfo.encryFlag);
                    }else {
                        info.doSend(lowInfo.dataType, lowInfo.channelType);
                    }
                }
            }
            else if((lowInfo.channelType==LowProto.TYPE_CHANNEL_VPATHM || lowInfo.channelType==LowProto.TYPE_CHANNEL_VPATHS) && lowInfo.data!=null){//from vpath
                if (lowInfo.data != null)
                    logger.info("Thread(" + tid + ") Recv (" + lowInfo.data.length + ") VPath:" + lowInfo.sid + ",from:" + fromIp + "/" + fromPort);
                else
                    logger.info("Thread(" + tid + ") Recv (" + 0 + ") VPath:" + lowInfo.sid + ",from:" + fromIp + "/" + fromPort);
                Session session = DBLite_SID.getBySid(lowInfo.sid);
                if(session!=null) {
                    ProtoInfo info = Proto.parseVpath(lowInfo.data, session,lowInfo.channelType);
                    if (info != null)
                        info.doSend(lowInfo.dataType, lowInfo.channelType);
                }

                // On VPATHM the address is refreshed even when no session was found or parsing
                // failed; VPATHS never refreshes it.
                if(lowInfo.channelType==LowProto.TYPE_CHANNEL_VPATHM){
                    DBLite_SID.updateSidIp(lowInfo.sid,fromIp,fromPort);
                }
            }

        }
    }

}

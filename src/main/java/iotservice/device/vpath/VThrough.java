/*
 * Runs one pass-through virtual path that joins a device's virtual serial socket to a
 * platform-side VThSock. A remote path starts in STATE_DISCONNECT, and checkTimeout calls
 * doConnect. didConfirmed then sends a hello and keeps resending it in STATE_TRYHELLO, and a reply
 * carrying 22028 moves the path to STATE_CONNECTED. A local path starts in STATE_CONNECTED. There
 * heartbeats go to the module, and the first module confirm moves the path to STATE_CONNECTED2 and
 * opens vthSock. After that, module data is forwarded to the socket. Every transition stamps
 * lastTime, and checkTimeout measures each timeout from it.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.vthsock.VThSock;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.protocol.BridgeProto;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import util.EUtil;

//***************************************************************
//VThrough类
//***************************************************************
public class VThrough extends VPath 
{
	private static Logger logger = Logger.getLogger(VThrough.class);
	
	/**
	 * Values for connType, which the constructor hands to VThSock.create to pick the socket kind.
	 */
	public static final int CONNTYPE_TCP_SERVER       = 0;
	public static final int CONNTYPE_TCP_CLIENT       = 1;
	public static final int CONNTYPE_UDP              = 2;
	
	
	/**
	 * These four fields are passed to VThSock.create when the path is constructed.
	 */
	public int connType;
	public String servAddr;     
	public int servPort;        
	public int localPort;  
	
	/**
	 * socket连接实例
	 */
	private VThSock vthSock = null;
	
	/**
	 * 设备主动连接到平台时，构造函数
	 * @param connType	 透传连接方式
	 * @param destAddr   透传服务器地址
	 * @param destPort	 透传服务器端口
	 * @param localPort  透传本地接口
	 */
	public VThrough(String devMac,String sockName,int connType,String destAddr,int destPort,
                   int localPort,String srcAddr,int srcPort,boolean isLocal, String rout,int vpIdx) 
	{
        this.type = TYPE_VTH;
		this.devMac = devMac;
		this.sockName = sockName;
		this.connType = connType;
		this.servAddr = destAddr;
		this.servPort = destPort;
		this.localPort= localPort;
		this.peerIp = srcAddr;
		this.peerPort = srcPort;
		this.isLocal = isLocal;
		this.rout = rout;
		this.vpIdx = vpIdx;
	    
		// A local path starts connected, so checkTimeout begins sending module heartbeats rather
		// than calling doConnect.
		if(isLocal)
	    {
	    	this.state = STATE_CONNECTED;
	    }
	    else
	    {
	    	this.state = STATE_DISCONNECT;
	    }
		
        // The socket built here is kept for the life of the path: didDisconnect calls its
        // doDisconnect, and a later first confirm calls its doConnect.
        vthSock = VThSock.create(this.connType,
        		                        this.servAddr,
        		                        this.servPort,
        		                        this.localPort,
        		                        this);       
	}	
	
	
    @Override
    public void doVPathAdd(Device dev,String sockName,JcmdCB cb)
    {
        Prof prof = Prof.sharedInstance();
    	
        // The device's existing setup for sockName is reused, so only the fields set below change.
        // A fresh setup is created only when none exists.
        SockSetup sock = dev.findSockSetup(sockName);
        if(sock == null)
        {
        	sock = new SockSetup(sockName,dev.status.productID);
        }
        
        // Prefers the device's local IP and falls back to the reported address when localIp is
        // null or empty.
        String servIp = EUtil.getServerIp((dev.localIp == null || dev.localIp.equals(""))?dev.status.ipAddress:dev.localIp);
        if(servIp == null || !dev.isLocal)
        {
        	servIp = "0.0.0.0";
        }

        // The device socket is set up as a UDP client sending to the platform's vcomDataUdpPort
        // from peerPort.
        sock.protocol = "UDP-CLIENT";

       	sock.servAddress = servIp;
        	
        sock.servPort = prof.vcomDataUdpPort;
        	
        sock.bufSize = 1400;
        sock.vcomEn = 1;
        // peerPort, taken from the constructor's srcPort, becomes the device-side local port of
        // the UDP client.
        sock.localPort = peerPort;
        sock.rout = rout;
        
        dev.doAddSock(5000,cb,sock);
    }
	@Override
	public void setCallback(VPathCB cb)
	{
		callback = cb;
	}
	
    // 平台主动发起连接请求
	@Override
	public void doConnect()
	{
		// 如果状态超过if条件，则不会再主动连接了
		if(state < STATE_CONNECTED && !isLocal)
		{
		   
           // If DevManager does not know the MAC, state stays below STATE_CONNECTED and the next
           // checkTimeout tries again.
           DevManager devMan = DevManager.sharedInstance();
           Device dev = devMan.findDeviceByMac(devMac);
           
           
           if(dev != null)
           {
              DalnoVelHelper.doVpathConnect(devMac,sockName,null);
              
              state = STATE_CONNECTING;
              // This stamp starts the connect timeout that checkTimeout compares with
              // VPath.getConnectTimeout.
              lastTime = EUtil.getNowMillis();
           }
		}
	}
	
	@Override
	public void didConfirmed()
	{
		logger.info("VTh SID:" + sid + ",Confirmed!");
		// 发送hello确认
        String cmd = BridgeProto.packVpathHello(sockName);
        
        ItfManager itfMan = ItfManager.sharedInstance();
        itfMan.sendVPath(isLocal,EUtil.stringToByte(cmd, "utf-8"),this);
        
        // In STATE_TRYHELLO, checkTimeout resends the hello on each pass until HELLO_TIMEOUT
        // passes since this stamp.
        state = STATE_TRYHELLO;
        lastTime = EUtil.getNowMillis();
	}
	
	@Override
	public void didConnected()
    {
		logger.info("VTh SID:" + sid + ",connected!");
		state = STATE_CONNECTED;
		// Resetting lastTime restarts the heartbeat timeout, which a remote path in
		// STATE_CONNECTED must beat by getting a module confirm.
		lastTime = EUtil.getNowMillis();
	}


	@Override
    public void didDisconnect()
    {
       // The socket is closed before the state changes, so a later confirm reopens it through the
       // STATE_CONNECTED2 transition.
       if(vthSock != null)
       {
          vthSock.doDisconnect();
       }
       logger.info("VTh SID:" + sid + ",disconnected!");
       
       // Local paths drop back to 3 so heartbeats resume. Remote paths drop to 0 so checkTimeout
       // reconnects.
       if(isLocal)
       {
           state = STATE_CONNECTED;
           if(callback != null)
           {
               callback.cb(STATE_DISCONNECT,null);
           }           
       }
       else
       {
    	   state = STATE_DISCONNECT;
           if(callback != null)
           {
               callback.cb(STATE_DISCONNECT,null);
           }    
       }
    }
	@Override
	public void doSend(byte[] data)
	{	
        ItfManager itfMan = ItfManager.sharedInstance();
        // The bytes go out unchanged, and isLocal picks the local or remote route in ItfManager.
        itfMan.sendVPath(isLocal,data,this);
	}
	
	@Override
	public void didRecv(byte[] data)
    {
        // Replies are matched by substring, not parsed. The 22026 test runs first, so text
        // containing both codes only triggers the hello-ok reply. A string with neither code falls
        // through to module parsing.
        String str = EUtil.byteToString(data, "utf-8");
        if(str != null 
        		&& str.indexOf("\"CID\"") >= 0
        		&& str.indexOf("22026") >= 0
        		&& str.indexOf("\"SN\"") >= 0
        		)
        {
            String cmd = BridgeProto.packVpathHelloOk(sockName);
            ItfManager itfMan = ItfManager.sharedInstance();
            itfMan.sendVPath(isLocal,EUtil.stringToByte(cmd, "utf-8"),this);
        }
        else if(str != null 
        		&& str.indexOf("\"CID\"") >= 0
        		&& str.indexOf("22028") >= 0
        		&& str.indexOf("\"SN\"") >= 0
        		)
        {
        	didConnected();
        }
        else
        {
		    // comNo 0 is only used for the wrapper. The original bytes, not proto.dataSend, are
		    // forwarded to vthSock.
		    VPathProto proto = VPathProto.dataFromModule(ByteBuffer.wrap(data),0);
		    if(proto != null)
		    {
		        // A non-empty dataSend means the bytes were not a valid 10-byte confirm frame, so
		        // they count as serial data for the socket.
		        if(proto.dataSend != null && proto.dataSend.length > 0)
		        {
		        	if(this.vthSock != null)
		        	{
		        		this.vthSock.doSend(data);
		        	}
		        }
		        else
		        {
		        	// method is always set here, because dataFromModule returns only confirm or
		        	// data protos.
		        	if(proto.method.equals(VPathProto.MODULE_CONFIRM))
		        	{
		        		// Only the first confirm opens vthSock and reports state 4. Later confirms
		        		// act as heartbeats that refresh lastTime.
		        		if(state == STATE_CONNECTED2)
		        		{
		        			logger.info("VTh SID:" + sid + ",Recv HeartBeat!");
			        		lastTime = EUtil.getNowMillis();
		        		}
		        		else
		        		{
		        			logger.info("VTh SID:" + sid + ",connected_2!");
			                state = STATE_CONNECTED2;
			        		if(this.vthSock != null)
			        		{
			        			this.vthSock.doConnect();
			        		}
			        		lastTime = EUtil.getNowMillis();
			        		if(callback != null)
			        		{
			        			callback.cb(STATE_CONNECTED2,null);
			        		}
		        		}
		        	}
		        }
		    }
        }
    }
	
	@Override
	public void checkTimeout()
	{
        // Branch order matters: each state's timeout is checked before its resend or heartbeat, so
        // an expired path disconnects instead of sending again.
        long now = EUtil.getNowMillis();

        // Local paths are exempt from the timeouts in states 1..3 but not from the one in state 4.
        if(state == STATE_CONNECTING && now - lastTime > VPath.getConnectTimeout(this.devMac) && !isLocal)
        {
            didDisconnect();
        }
        else if(state == STATE_TRYHELLO && now - lastTime > HELLO_TIMEOUT && !isLocal)
        {
            didDisconnect();
        }
        else if(state == STATE_CONNECTED && now - lastTime > VPath.getHeartBeatTimeout(this.devMac) && !isLocal)
        {
        	// 连接后如果超时未经过hello确认，则断开
            didDisconnect();
        }
        else if(state == STATE_CONNECTED2 && now - lastTime > VPath.getHeartBeatTimeout(this.devMac))
        {
            didDisconnect();
        }
        else if(state == STATE_TRYHELLO && now - lastTime < HELLO_TIMEOUT)
        {
            // hello未确认，重发
            String cmd = BridgeProto.packVpathHello(sockName);
            ItfManager itfMan = ItfManager.sharedInstance();
            itfMan.sendVPath(isLocal,EUtil.stringToByte(cmd,"utf-8"),this);
        }
        else if(state == STATE_CONNECTED || (state == STATE_CONNECTED2 &&  now - lastTime > HEARTBEAT_INTERVAL))
        {
            // 入网以后，向设备发心跳
            VPathProto proto = VPathProto.dataForHeartBeat(false,vpIdx);
            ItfManager itfMan = ItfManager.sharedInstance();
            // dataForHeartBeat(false, ...) always fills dataSend with the 10-byte A8 frame whose
            // low bits carry vpIdx.
            itfMan.sendVPath(isLocal,proto.dataSend,this);
        }
        else if(state == STATE_DISCONNECT)
        {
        	// vth 适宜于主动发起连接
        	doConnect();
        }
	}
	

}

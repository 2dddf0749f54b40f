/*
 * Singleton client that logs in to a main server through ItfMain, reports its NAT type and opens a
 * peer link to a device through StunNode, with KCP optionally layered on that link. The
 * constructor settles the client id and starts ItfMain on its own thread. doStart launches a timer
 * that logs in while loginOK is false, sends peer and STUN heartbeats while connected, and drops
 * the link when no peer beat arrives within beatTimeout. doConnect replaces any previous StunNode
 * and KCP module, and its listener separates "@"+secret heartbeats from data. Incoming data goes
 * to KCP when it is running, otherwise to the ToolClientListenning callback.
 */
package iotservice.itf.stun.client;

import iotservice.itf.kcp.KcpModule;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class ToolClient {
	/**
	 * Static, but the constructor overwrites it from ClientProf.kcpEnable, so the initial false
	 * holds only until the singleton is built.
	 */
	private static boolean kcpEnable = false;
	private static Logger logger = Logger.getLogger(ToolClient.class);
	/**
	 * Built eagerly at class load, so loading this class already reads ClientProf and starts the
	 * ItfMain thread.
	 */
	private static ToolClient instance = new ToolClient();
	
	//由ClientProf确定的参数
	private int clientType;
	private String clientId; 		//本系统中使用的id
	private ItfMain itfMain;		//主侦听器
	/**
	 * Averaged login round trip in ms; 0 means no sample yet, which makes calRplTime return its
	 * 1000 ms floor.
	 */
	private int mainServRplTime=0;	//主服应答时间
	/**
	 * Set on the first successful login and cleared by doRelogin or after five failed logins;
	 * while false the timer retries doLogin every tick.
	 */
	private boolean loginOK = false;//侦听登陆成功
	/**
	 * Starts true so nothing runs before doStart; setting it makes the timer cancel itself on its
	 * next tick.
	 */
	private boolean stopped = true;	//停止
	
    //由NatCheck确定
	public int ipType;
	public int natType;
	
    //Connect状态变量
	private StunNode stunNode; 	//StunNode实例
	private String secret;		//连接密钥
	/**
	 * Set when StunNode reports state 4; gates doSend and both heartbeats in the timer.
	 */
	private boolean connectOK = false; //连接成功
	/**
	 * Set on the first valid peer heartbeat; showState reports a connection only when this is
	 * true.
	 */
	private boolean connect2OK = false; //收到对端心跳
	private long lastBeatTime = 0;
	private ToolClientListenning toolClientlisten;
	
	public String devNatType;
	public boolean devCanScan;
	
    private ToolClient() {
    	this.setIdToProf(); //id放入prof
        ClientProf clientProf = ClientProf.sharedInstance();
        kcpEnable = clientProf.kcpEnable; //开启KCP
        this.clientType = clientProf.type;
        this.clientId = clientProf.id;
        
        this.itfMain = ItfMain.sharedInstance();
        // Handles replies that doSendWait was not waiting for: a late login reply whose natType is
        // 0 triggers a NAT report with a fixed 500 ms wait.
        this.itfMain.init(new ItfMain.ItfMainListenning(){
        	@Override
        	public void didRecvUnwaitingCmd(KVList kvl) {
        		int cid = kvl.getIntValue("cid");
        		if (cid == ClientMsg.CID_LOGIN + 1) {
        			int nt = kvl.getIntValue("natType");
        			if (nt == 0) {
        		    	ClientProf prof = ClientProf.sharedInstance();
        		    	String cmd = ClientMsg.cmdNatReport(prof.id, ipType, natType);
        		        itfMain.doSendWait(ClientMsg.CID_NAT_REPORT + 1, cmd, 
        		        		prof.mainServIp, prof.mainServPort, 500);
        		        logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
        			}
        		}
        	}
        });
        
        // init must come before the thread starts, so the listener is in place for the first
        // reply.
        new Thread(this.itfMain).start();
    }
    
    public static ToolClient sharedInstance() {
        return instance;
    }
    
    /**
     * Keeps the stored id if it contains any physical MAC of this machine; otherwise it saves
     * "TOOLID" plus the first MAC as the new id.
     */
    private void setIdToProf() {
    	ArrayList<String> macList = EUtil.getPhysicalMac();
    	//测试程序ID在列表中
    	ClientProf prof = ClientProf.sharedInstance();
    	for (int i=0; i<macList.size(); i++) {
    		if (prof.id.indexOf(macList.get(i)) >= 0) {
    			return;
    		}
    	}
    	//保存第一个MAC作为ID
    	prof.id = "TOOLID"+macList.get(0);
    	prof.save();
    }
    
    public void setListen(ToolClientListenning listen) {
    	this.toolClientlisten = listen;
    }
    
    public boolean isLoginOK() {
    	return this.loginOK;
    }
    
    public String getSecret() {
    	return this.secret;
    }

    /**
     * ipType 3 is the only branch that consults natType; a natType outside 1..4 there, or any
     * other ipType, yields UNKNOWN.
     */
    public String getNatState() {
        if (this.ipType == 4) {
            return "IP_TYPE_PUBLIC";
        }
        else if (this.ipType == 2) {
            return "IP_TYPE_FIREWALL";
        }
        else if (this.ipType == 1) {
            return "IP_TYPE_UDPBLOCKED";
        }
        else if (this.ipType == 3) {
            if (this.natType == 1) {
                return "NAT_TYPE_FULLCONE";
            }
            else if (this.natType == 2) {
                return "NAT_TYPE_IPRESTRICTCONE";
            }
            else if (this.natType == 3) {
                return "NAT_TYPE_PORTRESTRICTCONE";
            }
            else if (this.natType == 4) {
                return "NAT_TYPE_SYMMETRICNAT";
            }
        }
    	return "UNKNOWN";
    }
    
    //启动侦听
    public void doStart() {
    	// Cleared before the timer is created so its first tick does not cancel it.
    	this.stopped = false;
        this.heartBeatTimer();
    }
    
    public void doStop() {
    	this.stopped = true;
    	if (this.stunNode != null) {
    		this.stunNode.doStop();
    	}
		this.doKcpClose();
    }

    //连接一个设备
    public void doConnect(String devId) {
    	// Clearing both flags first stops the timer's heartbeats and makes doSend drop data until
    	// the new node reports state 4.
    	this.connectOK = false;
    	this.connect2OK = false;
    	// the node and KCP of a connection before this one end first, as in doStop
    	if (this.stunNode != null) {
    		this.stunNode.doStop();
    	}
		this.doKcpClose();
		this.stunNode = new StunNode(
			new StunNode.NodeListenning() {
				@Override
				public void didNatRecv(byte[] bRecv) {
		    		// A peer beat is "@" plus the secret, one byte longer than the secret; a
		    		// payload of that length with other content still falls through to didRecv.
		    		if (bRecv.length == (secret.length()+1)) {
		                String str = EUtil.byteToString(bRecv, "utf-8");
		    			logger.info("Recv Client2Client heartBeat:"+str);
		    			if (str.equals("@"+secret)) {	    				
		    				//这个连接测试OK
		    				if (!connect2OK && toolClientlisten != null) {
		    					connect2OK = true;
		    					toolClientlisten.didStateUpdate("Connected2");
		    				}
		    				
		    				//保存beat时间, 三倍超时则断开
		    				ClientProf prof = ClientProf.sharedInstance();	
		    				lastBeatTime = EUtil.getNowMillis();
		    				// After the first peer beat the window shrinks from 4 minutes to three
		    				// heartbeat periods, e.g. heartBeatTime 10000 gives 30000 ms.
		    				beatTimeout = prof.heartBeatTime*3;
		    				return;
		    			}
		    		}
		    		//收到其他数据类型
		    		didRecv(bRecv);
				}
				@Override
				public void didStateUpdate(int state) {
					// State 4 means the link is up; the 240000 ms grace gives the peer time to
					// send its first "@"+secret beat.
					if (state == 4) {
		    			lastBeatTime = EUtil.getNowMillis();
		    			beatTimeout = 60000*4;
		    			connectOK = true;

						if (toolClientlisten != null)
							toolClientlisten.didStateUpdate("Connected1");
						
						//启动KCP
						if (kcpEnable) {
			                // The fixed conv must match the peer's, since didRecv discards KCP
			                // packets whose first four bytes carry another value.
			                startKcp(0x11223344, stunNode.getPeerAddress(), stunNode.getThisAddress());
						}
					}
					else if (state == 0) {
						if (toolClientlisten != null)
							toolClientlisten.didStateUpdate("Start Connect");
					}
					else if (state == 2) {
						if (toolClientlisten != null)
							toolClientlisten.didStateUpdate("Recv Hello");
					}
					else if (state == 1) {
						if (toolClientlisten != null)
							toolClientlisten.didStateUpdate("Send Hello");
					}
					else if (state == -1) {
						if (toolClientlisten != null)
							toolClientlisten.didStateUpdate("Disconnect");
					}
				}
		    });
		// Passes the results of doNatCheck; if it never succeeded both values are still 0.
		this.stunNode.setClientNatType(this.ipType, this.natType);
    	this.stunNode.setMainServRplTime(this.mainServRplTime);
    	// A fresh 16-character secret per connection, set before doConnect so the node's callbacks
    	// compare against it.
    	this.secret = EUtil.createUUID(16);
		this.stunNode.doConnect(devId, secret);
    }
	    
    //发送消息
    public void doSend(byte[] bSend) {
    	// Data is dropped silently while not connected; once KCP runs, all sends go through it.
    	if (this.connectOK && this.stunNode != null) {
    		if (this.kcpModule != null && this.kcpModule.isRunning()) {
    			this.doKcpSend(bSend);
    		}
    		else {
    			this.stunNode.doSend(bSend);
    		}
    	}
    }
    
    public String showState() {
    	if (this.connect2OK && this.stunNode != null) {
    		String str = "Connected\r\n";
    		str += this.stunNode.getPeerInfo();
    		return str;
    	}
    	else {
    		return "DisConnect";
    	}    	
    }
    
    private void didRecv(byte[] bRecv) {
		//KCP, 前4个字节为会话id
		if (this.kcpModule != null && this.kcpModule.isRunning()) {
            // Reads the first four bytes little-endian, so bytes 44 33 22 11 give 0x11223344.
            int conv = (int) (bRecv[0] & 0xFF | (bRecv[1] << 8) & 0xFF00 | (bRecv[2] << 16) & 0xFF0000 | (bRecv[3] << 24) & 0xFF000000L);
            if (conv == this.kcpModule.getConv()) {
            	this.kcpModule.onReceive(bRecv);
            }
    	}
    	else if (this.toolClientlisten != null) {
			this.toolClientlisten.didRecv(bRecv);
		}
    }
    
    /**
     * Returns false unless logged in and the check succeeds; on success it stores both types and
     * reports them, waiting calRplTime ms for a reply.
     */
    public boolean doNatCheck() {
    	if (this.loginOK == false) {
    		return false;
    	}
    	StunCheck stunCheck = new StunCheck(this.clientType, this.clientId);
        if (!stunCheck.doNatCheck()) {
        	return false;
        }
    	this.ipType = stunCheck.getIpType();
    	this.natType = stunCheck.getNatType();
    	ClientProf prof = ClientProf.sharedInstance();
    	String cmd = ClientMsg.cmdNatReport(this.clientId, this.ipType, this.natType);
        this.itfMain.doSendWait(
        	ClientMsg.CID_NAT_REPORT + 1, cmd, 
        	prof.mainServIp, prof.mainServPort, 
        	this.calRplTime());
        logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
        return true;
    }
    
    /////////////////////////////////////////////////////////////////////
    private void doLogin() {
    	// Each call sends one login and waits up to 5000 ms; a reply updates the reply-time
    	// average, and the first one also stores the assist server address.
    	ClientProf prof = ClientProf.sharedInstance();
    	String cmd = ClientMsg.cmdLogin(this.clientId, prof.type);
		long sendTime = EUtil.getNowMillis();
    	KVList kvlRsp = this.itfMain.doSendWait(
        	ClientMsg.CID_LOGIN + 1, cmd, 
        	prof.mainServIp, prof.mainServPort, 
        	5000);
    	if (kvlRsp != null) {
    		// E.g. sent at 1000 ms and answered at 1080 ms gives an 80 ms sample.
    		int rplTime = (int)(EUtil.getNowMillis() - sendTime);
    		this.updateRplTime(rplTime);
    		
    		//正常收到登陆信息
        	this.hbFailedTimes = 0;
            if (this.loginOK == false) {
            	this.loginOK = true;
                prof.assiServIp = kvlRsp.getStringValue("ip");
                prof.assiServPort = kvlRsp.getIntValue("port");
                logger.info("StunClient Login OK!");
            }
            //检查测试结果
            int hasNatType = kvlRsp.getIntValue("natType");
            // natType 0 in the reply means the server holds no NAT result for this id, so the
            // stored one is sent again.
            if (hasNatType == 0) {
            	cmd = ClientMsg.cmdNatReport(this.clientId, this.ipType, this.natType);
                this.itfMain.doSendWait(
                	ClientMsg.CID_NAT_REPORT + 1, cmd, 
                	prof.mainServIp, prof.mainServPort, 
                	this.calRplTime());
                logger.info("StunClient::doNatReport:ipType="+ipType+",natType"+natType);
            }
		}
		else {
			//没有正常登陆信息
			this.hbFailedTimes ++;
			// Five consecutive failures are needed; any successful reply resets the count.
			if (this.hbFailedTimes >= 5) {
				logger.info("HeartBeat Failed 5 Times!!");
				this.loginOK = false;
			}
		} 
    }
    
    /**
     * Clearing loginOK first makes doLogin also re-read the assist server address from the reply.
     */
    public void doRelogin() {
    	this.loginOK = false;
    	doLogin();
    }

    //HEARTBEAT服务
    private int hbFailedTimes = 0;
    private int beatTimeout;
    KcpModule kcpModule;
    private InetSocketAddress remoteAddr;
    /**
     * First tick after 500 ms, then every heartBeatTime ms; each tick runs stop check, login,
     * heartbeats and timeout check in that order.
     */
    private void heartBeatTimer() {
    	ClientProf prof = ClientProf.sharedInstance();	
    	final Timer timer = new Timer();
    	this.beatTimeout = prof.heartBeatTime *3;//三倍超时
    	timer.schedule(new TimerTask() {
	        public void run() {
		    	if (stopped) {
		    		timer.cancel();
			    	return;
		    	}
		    	if (loginOK == false) {
		    		doLogin();
		    	}
		    	//处理连接心跳
		    	if (connectOK) {
		    		//发送HB
		    		// straight over the STUN link, not through KCP: the peer looks for it there
		    		String strHB = "@"+secret;
		    		stunNode.doSend(strHB.getBytes());
		    	}
		    	if (connectOK && stunNode != null) {
		    		stunNode.doHeartBeat();
		    	}
		    	long now = EUtil.getNowMillis();
		    	// A timeout clears both flags and reports Disconnect but keeps the StunNode; a new
		    	// doConnect replaces it.
		    	if (connectOK && (now-lastBeatTime) > beatTimeout) {
		    		connectOK = false;
		    		connect2OK = false;
		    		if (toolClientlisten != null) {
		    			toolClientlisten.didStateUpdate("Disconnect");
		    		}
		    		logger.info("***Client2Client HeartBeat Timeout***");
		    	}
	        }
    	}, 500, prof.heartBeatTime);
    }
        
    private int calRplTime() {
        // E.g. an average of 0 gives 1000, 150 gives 1500, and 400 gives 3000.
        int ret = this.mainServRplTime*10; //应答时间的10倍, 限制在1000到3000之间
        if (ret > 3000) {
        	return 3000;
        }
        if (ret < 1000) {
        	return 1000;
        }
        return ret;
    }

    private void updateRplTime(int rplTime) {
    	// Non-positive samples are ignored; each new sample gets half the weight, e.g. 100 then
    	// 200 gives 150.
    	if (rplTime > 0) {
    		if (this.mainServRplTime <= 0) {
    			this.mainServRplTime = rplTime;
    		}
    		else {
    			this.mainServRplTime = (this.mainServRplTime+rplTime)/2;
    		}
    	}
    }
    
    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    //KCP属性
    private void doKcpSend(byte[] bSend) {
		System.out.println("Kcp Send:"+EUtil.printByte(bSend));
    	this.kcpModule.send(bSend);
    }
    
    /**
     * remoteAddr is only set by startKcp, so this sends nothing before KCP has started; the bytes
     * still travel over the StunNode link.
     */
    private void doUdpSend(byte[] bSend) {
        if (bSend != null && this.remoteAddr != null) {
        	this.stunNode.doSend(bSend);
        }
    }
    
    /**
     * Nulling the module makes doSend and didRecv fall back to the plain STUN path.
     */
    private void doKcpClose() {
		if (this.kcpModule != null) {
	    	this.kcpModule.close();
	    	this.kcpModule = null;
		}
    }
    
    //KCP接口
    KcpModule.KcpModuleItf moduleItf = new KcpModule.KcpModuleItf() {
		@Override
		public void lowOutput(byte[] bSend) {
			doUdpSend(bSend);
		}

		@Override
		public void handleClose() {
			doKcpClose();
		}

		@Override
		public void didRecv(byte[] bRecv) {
	    	if (toolClientlisten != null) {
	    		toolClientlisten.didRecv(bRecv);
	    	}
		}
    };
    
    private void startKcp(int conv, InetSocketAddress remoteAddr, InetSocketAddress localAddr) {
       	// Without both addresses KCP is skipped and the connection keeps using raw StunNode sends.
       	if (remoteAddr == null || localAddr == null) {
    		return;
    	}

        this.kcpModule = new KcpModule();
        this.kcpModule.noDelay(1, 20, 2, 1);
        this.kcpModule.setMinRto(10);
        this.kcpModule.setTimeout(10*1000);
        this.kcpModule.setStream(false); //普通模式
        // A conv of 0 leaves the module's own default in place.
        if (conv != 0) {
        	this.kcpModule.setConv(conv);
        }
        this.remoteAddr = remoteAddr;//for udp send
        this.kcpModule.start(moduleItf, remoteAddr, localAddr);
    }
 
    //callback listenning
    public interface ToolClientListenning {
    	void didRecv(byte[] bRecv);
    	void didStateUpdate(String state);
    }    
}

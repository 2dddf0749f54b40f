/*
 * Keeps every virtual path of the process in one shared list and saves it to vcoms.xml under
 * Resource.resFold. The first sharedInstance call loads that file, reruns doVcomSetup for each
 * VCom with its stored com number, and starts a timer that calls checkTimeout on every path.
 * Lookups match on MAC plus socket name, peer IP and port, sid, MAC alone, or COM number. save
 * rewrites the file from the list: paths of type TYPE_VCOM become VCOM elements, and every other
 * path is handled as a VThrough. add rejects a second path with the same MAC and socket name.
 */
package iotservice.device.vpath;

import iotservice.main.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.EUtil;

public class VPathManager {

	/**
	 * Created lazily by sharedInstance; no locking guards its creation.
	 */
	private static VPathManager instance = null;
	
	/**
	 * Writes copy the backing array, so a timer pass sees a fixed snapshot. removeAll swaps in a
	 * new list object instead of clearing this one.
	 */
	private CopyOnWriteArrayList<VPath> vpathList = new CopyOnWriteArrayList<VPath>();
	
	
	/**
	 * The file is parsed before the VCom setup loop and before the timer starts, so setup and the
	 * first checkTimeout pass both see the loaded paths; a missing file leaves the list empty.
	 */
	private VPathManager(){ 
		parserXml(Resource.resFold + "vcoms.xml");		
		// 更新虚拟串口号
		for (int i=0; i<vpathList.size(); i++){
			VPath vp = vpathList.get(i);
			if (vp.type == VPath.TYPE_VCOM){
				VCom vcom = (VCom)vp;
				vcom.doVcomSetup(vcom.comNo);
			}			
		}		
		startTimer();
	}
	
	/**
	 * Only the first call pays for the file load and timer start; later calls return the same
	 * object.
	 */
	public static VPathManager sharedInstance() {
		if (instance == null) {
			instance = new VPathManager();
		}
		return instance;
	}
	
	/**
	 * Duplicate key (devMac, sockName) is ignored and the first path wins, e.g. two saved VCOM
	 * entries for one MAC and socket name load only the first.
	 */
	public void add(VPath vp){
		VPath tmp = find(vp.devMac, vp.sockName);
		if (tmp == null){
			vpathList.add(vp);
		}
	}
	
	/**
	 * Exact, case-sensitive match on both fields; returns the first hit in list order.
	 */
	public VPath find(String mac, String sockName){
		for (int i=0; i<vpathList.size(); i++){
			VPath vp = vpathList.get(i);
			if (vp.devMac.equals(mac) && vp.sockName.equals(sockName))
				return vp;
		}
		return null;
	}
	
	/**
	 * Matches the peer address a path talks to; paths with no peer set hold "" and 0 and match
	 * only find("", 0).
	 */
	public VPath find(String strIp, int port){
		for (int i = 0; i < vpathList.size(); i++) {
			VPath vp = vpathList.get(i);
			if (vp.peerIp.equals(strIp) && vp.peerPort == port) {
				return vp;
			}
		}
		return null;
	}
	
	public VPath findBySid(String sid){
		for(int i=0; i<vpathList.size(); i++){
			VPath vp = vpathList.get(i);
			if (vp.sid.equals(sid)){
				return vp;
			}
		}
		return null;
	}
	
	/**
	 * A blank MAC, by EUtil.isBlank, returns every path; otherwise only that device's paths.
	 * Always a new list, empty when nothing matches.
	 */
	public ArrayList<VPath> find(String mac){
		ArrayList<VPath> vpList = new ArrayList<VPath>();
		for (int i=0; i<vpathList.size(); i++){
			VPath vp = vpathList.get(i);
			if (EUtil.isBlank(mac)){
				vpList.add(vp);
			} else if (vp.devMac.equals(mac)){
				vpList.add(vp);
			}			
		}
		return vpList;
	}
	
	/**
	 * Zero or negative numbers return null at once; only TYPE_VCOM paths are compared, so a
	 * VThrough never matches.
	 */
	public VPath find(int comNo){
		if (comNo <= 0){
			return null;
		}
		for (int i=0; i<vpathList.size(); i++){
			VPath vp = vpathList.get(i);
			
			if (vp.type == VPath.TYPE_VCOM){
				VCom vcom = (VCom)vp;
				if (vcom.comNo == comNo){
					return vp;
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only from memory: it neither calls doStop nor saves, so the path returns on the next
	 * load unless save follows.
	 */
	public void del(VPath vp) {
		vpathList.remove(vp);
	}	
	
	/**
	 * Each call creates another java.util.Timer with its own non-daemon thread; the first pass
	 * runs 1000 ms after start, then every 2000 ms.
	 */
	public void startTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// over a snapshot: other threads add and delete paths meanwhile
				for (VPath vp : vpathList) {
					vp.checkTimeout();
				}
			}
		}, 1000, 2000);
	}
	
	/**
	 * Paths are dropped without doStop, and the file is rewritten with an empty VCOMS root.
	 */
	public void removeAll(){
		vpathList = new CopyOnWriteArrayList<VPath>();
		save();
	}
	
	public void save(){
		createXml(Resource.resFold + "vcoms.xml");
	}

	/**
	 * Builds a DOM tree with root VCOMS, one child per path, then serialises it; each failure is
	 * printed and leaves the file either untouched or partly written.
	 */
	private void createXml(String fileName) { 
		/** 
		 * 创建一个DocumentBuilderFactory对象 
		 */  
		try {  
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		  
		    /** 
		     * 创建一个DocumentBuilder对象 
		     */  
		    DocumentBuilder builder = factory.newDocumentBuilder();  
		  
		    /** 
		     * 创建一个Document对象 
		     */  
		    Document document = builder.newDocument();  
		  
		    Element root = document.createElement("VCOMS");  
		    document.appendChild(root);  
		  
		    for(int i=0; i<vpathList.size(); i++){ 
		        VPath vpTmp = vpathList.get(i);
		        
		        if (vpTmp.type == VPath.TYPE_VCOM){
		        	VCom vcomTmp = (VCom)vpTmp;
		        	
		        	Element vcom = document.createElement("VCOM");  
		            
		            Element com = document.createElement("device");  
		            // Written as "COM" plus the number, e.g. comNo 3 gives "COM3", which the VCom
		            // addNew turns back into 3 through substring(3).
		            com.appendChild(document.createTextNode("COM" + vcomTmp.comNo));  
		            vcom.appendChild(com);
		            
		            Element mac = document.createElement("devMac");  
		            mac.appendChild(document.createTextNode(vcomTmp.devMac));  
		            vcom.appendChild(mac); 
		            
		            Element sockType = document.createElement("sockType");  
		            // Always "UDP" for a VCom; parserXml ignores this element's text and sets
		            // "UDP" itself.
		            sockType.appendChild(document.createTextNode("UDP"));  
		            vcom.appendChild(sockType);
		            
		            Element devIp = document.createElement("devIp");  
		            devIp.appendChild(document.createTextNode(vcomTmp.peerIp));  
		            vcom.appendChild(devIp); 
		            
		            Element devPort = document.createElement("devPort");  
		            devPort.appendChild(document.createTextNode(vcomTmp.peerPort + ""));  
		            vcom.appendChild(devPort); 
		            
		            Element rout = document.createElement("rout");  
		            rout.appendChild(document.createTextNode(vcomTmp.rout));  
		            vcom.appendChild(rout); 
		            
		            Element isLocal = document.createElement("isLocal");  
		            isLocal.appendChild(document.createTextNode(vcomTmp.isLocal?"true":"false"));  
		            vcom.appendChild(isLocal); 
		            
		            Element sockName = document.createElement("sockName");  
		            sockName.appendChild(document.createTextNode(vcomTmp.sockName));  
		            vcom.appendChild(sockName); 
		            
		            Element vpIdx = document.createElement("vpIdx");  
		            vpIdx.appendChild(document.createTextNode(vcomTmp.vpIdx + ""));  
		            vcom.appendChild(vpIdx); 
		            
		            root.appendChild(vcom);  
		        } 
		        else{
		        	// Any type other than TYPE_VCOM is cast here, so this branch assumes every
		        	// such path is a VThrough.
		        	VThrough vthTmp = (VThrough)vpTmp;
		        	
		        	Element vth = document.createElement("VThrough");  
		        	
		        	Element mac = document.createElement("devMac");  
		            mac.appendChild(document.createTextNode(vthTmp.devMac));  
		            vth.appendChild(mac);
		            
		            Element sockType = document.createElement("sockType");  
		            // Maps connType to text; any value other than the two TCP constants is written
		            // as "UDP", and parserXml maps unknown text back to UDP.
		            String strConnType = "UDP";
		            if (vthTmp.connType == VThrough.CONNTYPE_TCP_CLIENT){
		            	strConnType = "TCP_CLIENT";
		            } else if (vthTmp.connType == VThrough.CONNTYPE_TCP_SERVER){
		            	strConnType = "TCP_SERVER";
		            } 
		            sockType.appendChild(document.createTextNode(strConnType));
		            vth.appendChild(sockType);
		            
		            // destAddr is written for every type (empty for a TCP_SERVER, which addNew
		            // would drop without one), and localPort only for 2.
		            if (vthTmp.servAddr != null){
		            	Element destAddr = document.createElement("destAddr");  
			            destAddr.appendChild(document.createTextNode(vthTmp.servAddr));  
			            vth.appendChild(destAddr);
		            }
		            
		            Element destPort = document.createElement("destPort");  
		            // Written for every type; on reload a destPort of 0 makes addNew drop the
		            // entry.
		            destPort.appendChild(document.createTextNode(vthTmp.servPort + ""));  
		            vth.appendChild(destPort); 
		            
		            // Only UDP paths store localPort; other types reload with localPort 0.
		            if (vthTmp.connType == VThrough.CONNTYPE_UDP){
		            	Element localPort = document.createElement("localPort");  
			            localPort.appendChild(document.createTextNode(vthTmp.localPort+""));  
			            vth.appendChild(localPort);
		            }
		                       
		            Element srcAddr = document.createElement("devAddr");  
		            srcAddr.appendChild(document.createTextNode(vthTmp.peerIp));  
		            vth.appendChild(srcAddr);
		            
		            Element srcPort = document.createElement("devPort");  
		            srcPort.appendChild(document.createTextNode(vthTmp.peerPort + ""));  
		            vth.appendChild(srcPort);
		            
		            Element rout = document.createElement("rout");  
		            rout.appendChild(document.createTextNode(vthTmp.rout));  
		            vth.appendChild(rout);
		            
		            Element isLocal = document.createElement("isLocal");  
		            isLocal.appendChild(document.createTextNode(vthTmp.isLocal?"true":"false"));  
		            vth.appendChild(isLocal); 
		            
		            Element sockName = document.createElement("sockName");  
		            sockName.appendChild(document.createTextNode(vthTmp.sockName));  
		            vth.appendChild(sockName);
		            
		            Element vpIdx = document.createElement("vpIdx");  
		            vpIdx.appendChild(document.createTextNode(vthTmp.vpIdx + ""));  
		            vth.appendChild(vpIdx); 
		            
		            root.appendChild(vth);
		        }
		    }
		    
		    // 将document中的数据写入到文件中  
		  
		    TransformerFactory tf = TransformerFactory.newInstance();  
		    Transformer transformer = tf.newTransformer();  
		    DOMSource source = new DOMSource(document);  
		  
		    // The XML header declares gb2312, and the file is written in it. The file is
		    // overwritten in full.
		    transformer.setOutputProperty(OutputKeys.ENCODING, "gb2312");  
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");  
		    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), Charset.forName("gb2312")));  
		  
		    StreamResult result = new StreamResult(pw);  
		    transformer.transform(source, result);  
		    pw.close();
		} catch (ParserConfigurationException e) {  
		    e.printStackTrace();  
		} catch (TransformerConfigurationException e) {  
		    e.printStackTrace();  
		} catch (TransformerException e) {  
		    e.printStackTrace();  
		} catch (FileNotFoundException e) {  
		    e.printStackTrace();  
		}
	}
	
	/**
	 * Reads vcoms.xml and passes each VCOM or VThrough element's fields to the matching addNew. A
	 * missing or malformed file is printed and adds nothing, because the whole document is parsed
	 * before any entry is added.
	 */
	private void parserXml(String fileName) {  

		 /** 
		 * 创建一个DocumentBuilderFactory对象 
		 */  
		try {  
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		    // 禁止DOCTYPE声明，防止外部实体注入
		    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		  
		    /** 
		     * 创建DocumentBuilder对象 
		     */  
		    DocumentBuilder db = dbf.newDocumentBuilder();  
		  
		    /** 
		     * 通过DocumentBuilder对象的parse方法加载配置文件 
		     */  
		    Document document = db.parse(new File(fileName));  
		  
		    /** 
		     * 获取所有顶层节点的集合 
		     */  
		    NodeList vcoms = document.getChildNodes();
		    for (int i = 0; i < vcoms.getLength(); i++) {
		    	Node vcomsNode = vcoms.item(i);
		    	String nodeName =  vcomsNode.getNodeName();
		    	
		    	if (nodeName.equals("VCOMS")){ 
		    		NodeList vcomList = vcomsNode.getChildNodes(); 
			    	for (int m=0; m<vcomList.getLength(); m++){
			    		Node vpath = vcomList.item(m); 
			    		String pathName = vpath.getNodeName();
			    		if (pathName.equals("VCOM")){
				    		NodeList vcomInfo = vpath.getChildNodes(); 
				    		
				    		// Fields default to null or 0 when their element is absent; the VCom
				    		// addNew drops an entry lacking device or devMac.
				    		String com = null, devMac = null, devSockType = null, devIp = null, rout=null;
				    		String sockName = "";
				    		boolean isLocal = false;
				    		int devPort = 0, vpIdx=0;
				    		for (int j = 0; j < vcomInfo.getLength(); j++) { 
		                        //通过item(j)方法获取一个Node的信息  
		                        String name = vcomInfo.item(j).getNodeName();  
		                        String content = vcomInfo.item(j).getTextContent();   
		                        
		                        if (name.equals("device")) { 
		                        	com = content;  
		                        } else if (name.equals("devMac")) {  
		                            devMac = content;  
		                        }  else if (name.equals("sockType")) { 
		                        	devSockType = "UDP";  
		                        } else if (name.equals("devIp")) {  
		                        	devIp = content;  
		                        } else if (name.equals("devPort")) {  
		                        	devPort = EUtil.strToInt(content);  
		                        }  else if (name.equals("rout")) {  
		                        	rout = content;  
		                        }else if (name.equals("isLocal")){
		                        	// Only the exact text "true" sets isLocal; "TRUE" or "1" read
		                        	// as false.
		                        	isLocal = content.equals("true");
		                        }  else if (name.equals("sockName")){
		                        	sockName = content;
		                        }  else if (name.equals("vpIdx")){
		                        	// Non-numeric text makes Integer.parseInt throw
		                        	// NumberFormatException, which none of the catch clauses
		                        	// handle, so it leaves parserXml and the constructor.
		                        	vpIdx = Integer.parseInt(content);
		                        }
				    		}
				    		addNew(com, devMac, devSockType, devIp, devPort, rout, isLocal, sockName, vpIdx);
			    		}
			    		else if (pathName.equals("VThrough")){
			    			NodeList vthInfo = vpath.getChildNodes();
			    			
			    			String devMac = null, destAddr = null, srcAddr = null, rout = null;
			    			String sockName = "";
			    			// connType defaults to UDP when sockType is absent, matching what
			    			// createXml writes for UDP paths.
			    			int connType = VThrough.CONNTYPE_UDP, destPort = 0, localPort = 0, srcPort = 0, vpIdx = 0;
			    			boolean isLocal = false;
			    			for(int j=0; j<vthInfo.getLength(); j++){
			    				String name = vthInfo.item(j).getNodeName();
			    				String content = vthInfo.item(j).getTextContent();
			    				
		                         if (name.equals("sockType")) { 
		                        	 // Compared without case, so "tcp_client" also maps; unknown
		                        	 // text falls back to UDP.
		                        	 if (content.equalsIgnoreCase("TCP_CLIENT")){
		                        		 connType = VThrough.CONNTYPE_TCP_CLIENT;
		                        	 } else if (content.equalsIgnoreCase("TCP_SERVER")){
		                        		 connType = VThrough.CONNTYPE_TCP_SERVER;
		                        	 } else{
		                        		 connType = VThrough.CONNTYPE_UDP;
		                        	 }
		                        }else if (name.equals("devMac")) {  
		                            devMac = content;  
		                        }  else if (name.equals("destAddr")) {  
		                        	destAddr = content;  
		                        }  else if (name.equals("destPort")) {  
		                        	destPort = EUtil.strToInt(content);  
		                        }  else if (name.equals("localPort")) {  
		                        	localPort = EUtil.strToInt(content);  
		                        }  else if (name.equals("devAddr")) {  
		                        	srcAddr = content;  
		                        }  else if (name.equals("devPort")) {  
		                        	srcPort = EUtil.strToInt(content);  
		                        }  else if (name.equals("rout")) {  
		                        	rout = content;  
		                        } else if (name.equals("isLocal")){
		                        	isLocal = content.equals("true");
		                        }  else if (name.equals("sockName")){
		                        	sockName = content;
		                        }  else if (name.equals("vpIdx")){
		                        	vpIdx = Integer.parseInt(content);
		                        }
			    			}
			    			addNew(devMac, connType, destAddr, destPort, localPort, srcAddr, srcPort, rout, isLocal, sockName, vpIdx);
			    		}
			    	}
		    	}		    	
		    }
		} catch (ParserConfigurationException e) {  
		    e.printStackTrace();  
		} catch (SAXException e) {  
		    e.printStackTrace();  
		} catch (IOException e) {  
		    e.printStackTrace();  
		}  	
	}
	
	/**
	 * Rebuilds a VCom from parsed fields. The entry is dropped when com or devMac is null, when
	 * the key already exists, or when com does not start with "COM". "COM12" gives comNo 12, while
	 * "COMx" throws NumberFormatException. The duplicate check runs before the number is parsed.
	 */
	private void addNew(String com, String devMac, String devSockType, String devIp, int devPort, String rout, boolean isLocal, String sockName, int vpIdx){
		if (com == null || devMac == null){
			return;
		}
		
		VPath vp = find(devMac, sockName);
		if (vp == null){
			int comNo = 0;
			if (com.indexOf("COM") == 0){
				comNo = Integer.parseInt(com.substring(3));
			} else{
				return;
			}
			VCom vcom = new VCom(comNo, devMac, sockName, devIp, devPort, isLocal, rout, vpIdx);
			add(vcom);
		}
	}
	
	/**
	 * Drops the entry when devMac is null, destPort is 0, or destAddr is missing on a local path;
	 * e.g. a non-local TCP_SERVER with no destAddr is still added, with a null address. Duplicate
	 * keys are skipped as in add.
	 */
	private void addNew(String devMac, int connType, String destAddr, int destPort, int localPort, String srcAddr, int srcPort, String rout, boolean isLocal, String sockName, int vpIdx){
		if (devMac == null || (destAddr == null && isLocal) || destPort == 0){
			return;
		}
		
		VPath vp = find(devMac, sockName);
		if (vp == null){
			VThrough vth = new VThrough(devMac, sockName, connType, destAddr, destPort, localPort, srcAddr, srcPort, isLocal, rout, vpIdx);
			vth.rout = rout;
			add(vth);
		}		
	}
}

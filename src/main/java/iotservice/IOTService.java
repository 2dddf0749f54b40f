/*
 * Starts the desktop service. It records the screen bounds, loads the profile, language and
 * service IP, then starts the interface manager, device manager, virtual COM driver, VPath manager
 * and tool client in that order, and finally builds the main window and tray. If ItfManager or
 * VComDriverService fails to initialise, the process exits before anything later starts. When a
 * terminal is attached, a console thread toggles scan logging.
 */
package iotservice;

import iotservice.device.DevManager;
import iotservice.device.vpath.VComDriverService;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.ItfManager;
import iotservice.itf.stun.client.ToolClient;
import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.ui.FrameMain;
import iotservice.ui.Tray;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Console;

import org.apache.log4j.Logger;

import util.EUtil;
import util.Lang;

public class IOTService {
	public static String version="2.3.05g";
	public static final String title_pic="iot_title.png";
	public static final String iotServiceSid="IOTService";
	private static Logger logger=Logger.getLogger(IOTService.class);
	public static Rectangle screenBound;
	public static boolean toolShowing=false;
	/**
	 * The device password last entered and found right (VpnPasswordCallback).
	 */
	public static String devEditKey;
	public static void main(String[] args) { 
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width; 
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		screenBound=new Rectangle(0,0,screenWidth,screenHeight);
		logger.info("***************************");
		logger.info("***IOT Service V "+version+" Start...****");
		logger.info("***************************");
		// The resource folder under the work home is set first, so later steps that read
		// Resource.resFold see it.
		Resource.resFold=EUtil.getWorkHome()+"/res/";
		
		Prof prof=Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		// Only when the profile gives no IP is one found through getServerIp(null), and it is
		// printed to stdout.
		if(EUtil.isBlank(prof.iotServiceIp)){
			prof.iotServiceIp=EUtil.getServerIp(null);
			System.out.println("ServiceIp:"+prof.iotServiceIp);
		}
		logger.info("To init properties...OK");
		
		ItfManager itfMan=ItfManager.sharedInstance();
		if(itfMan.init()==false){
			logger.error("To init ItfManager...Failed!");
			// The process exits with status 0 even though init failed.
			System.exit(0);
		}
		logger.info("To init ItfManager...OK");
		
		DevManager.sharedInstance();
		logger.info("To init DevManager...OK");
		
		VComDriverService vcomDriver=VComDriverService.sharedInstance();
		if(vcomDriver.init()==false){
			logger.error("To init VComDriverService...Failed!");
			System.exit(0);
		}
		// The driver runs on its own thread so main can go on starting the other managers.
		Thread th=new Thread(vcomDriver);
		th.start();
		logger.info("To init VComDriverService...OK");
		
		VPathManager.sharedInstance();
		logger.info("To init VPathManager...OK");
		
		ToolClient toolClient=ToolClient.sharedInstance();
		toolClient.doStart();
		// The NAT check waits for the login that the heartbeat timer makes.
		new Thread(()->{ while(!toolClient.doNatCheck()) EUtil.sleep(1000); }).start();
		logger.info("To init ToolClient...OK");
		
		FrameMain frame=new FrameMain(screenBound);
		// With closeToTray set, the window is built but stays hidden, reachable through the tray.
		if(prof.closeToTray==false){
			frame.setVisible(true);
		}
		Tray.sharedInstance(frame);
		// System.console() is null when there is no interactive terminal, for example when output
		// is redirected, and then no console thread starts.
		if(System.console()!=null){
			new Thread(IOTService::startConsole,"console").start();
		}
	}
	
	public static void startConsole(){
		Console c = System.console();
		while(true){
			String cmd=c.readLine("IOTSevice>");
			// Each "log" command, in any case, flips ItfManager.logScan; any other input is
			// ignored.
			if(cmd.equalsIgnoreCase("log")){
				ItfManager.logScan=!ItfManager.logScan;
			}
		}
	}
	
	/**
	 * Logs the exit and ends the JVM with status 0.
	 */
	public static void iotExit(){
		logger.info("IOTManager Exit!!!");
		System.exit(0);
	}
}

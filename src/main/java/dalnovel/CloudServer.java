package dalnovel;

import dalnovel.database.DB_iot_device;
import dalnovel.itf.ItfManager;
import dalnovel.thread.ThreadPool;
import dalnovel.thread.vpath.VPathThreadManager;

import delayTask.DelayTask;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Starts the cloud server with the settings of ServerProf; it serves until the process is stopped.
 */
public class CloudServer {
	private static Logger logger = Logger.getLogger(CloudServer.class);

	public static void main(String[] args) throws IOException {
		ServerProf.sharedInstance();
		DB_iot_device.setAllDevOffline();// no device session outlives a restart
		ThreadPool.SharedInstance().Init(8, 64, 1000);
		DelayTask.sharedInstance();
		VPathThreadManager vpm = VPathThreadManager.sharedInstance();
		new Timer("FinishedSn", true).schedule(new TimerTask() {
			@Override
			public void run() {
				vpm.checkFinishedSnTime();
			}
		}, 60000, 60000);
		ItfManager.sharedInstance().init();
		logger.info("Cloud server started");
	}
}

/*
 * Queues location lookups for devices and works them off on one background thread. putTaskIpLocate
 * and putTaskGpsLocate append to a synchronized list and release a semaphore; run waits on that
 * semaphore, then takes entries from the head of the list one at a time and sends each to the IP
 * or GPS lookup. Each lookup skips places already stored in DB_geo_location, otherwise queries
 * IpLocate and writes every returned address and the device coordinates to the database.
 */
package delayTask;

import dalnovel.database.DB_geo_location;
import dalnovel.database.DB_iot_device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.IpLocate;

public class DelayTask implements Runnable{
	private static Logger logger = Logger.getLogger(DelayTask.class);
	private static DelayTask instance=null;
	private List<DelayTaskInfo> delayTaskList;
	/**
	 * Serves only as a wake-up signal; each put adds a permit, so permits can outnumber queued
	 * tasks, and a spare permit just causes an extra pass over an empty list.
	 */
	private Semaphore semaphore;

	private DelayTask(){
		// callers put on their own threads while the worker reads and removes
		delayTaskList=Collections.synchronizedList(new ArrayList<DelayTaskInfo>());
		semaphore=new Semaphore(1);
		// The worker thread starts as soon as the first instance is built and loops for the life
		// of the process.
		Thread thread=new Thread(this);
		thread.start();
	}

	/**
	 * The first call creates the instance and its worker; later calls return the same one.
	 */
	public static DelayTask sharedInstance(){
		if(instance==null){
			instance=new DelayTask();
		}
		return instance;
	}

	public void putTaskIpLocate(String customerId,String devId,String strIp){
		IpLocateInfo info=new IpLocateInfo(DelayTaskInfo.TYPE_IPLOCATE);
		info.set(customerId,devId,strIp);
		delayTaskList.add(info);
		logger.info(new StringBuilder("putTaskIpLocate::add delayTaskList num:").append(delayTaskList.size()).toString());
		semaphore.release();
	}

	public void putTaskGpsLocate(String customerId,String devId,double longitude,double latitude){
		// Stored with the IP task type; run picks the GPS path only when the stored strIp is
		// blank.
		IpLocateInfo info=new IpLocateInfo(DelayTaskInfo.TYPE_IPLOCATE);
		info.set(customerId,devId,longitude,latitude);
		delayTaskList.add(info);
		logger.info(new StringBuilder("putTaskGpsLocate::add delayTaskList num:").append(delayTaskList.size()).toString());
		semaphore.release();
	}

	public void IpLocateProcess(IpLocateInfo info) {
		// An address already stored for this IP ends the task with no lookup and no device update.
		if(DB_geo_location.hasGeoLocation(info.strIp)==true){

		}else{
			try {
				JSONObject jsonLocate=IpLocate.HFIpLocate(info.strIp);
				JSONObject jsonGeo=jsonLocate.getJSONObject("location");
				Double latitude=jsonGeo.getDouble("latitude");
				Double longitude=jsonGeo.getDouble("longitude");

				// Each entry in the address array writes one row and repeats the same device
				// coordinate update, and an empty array writes nothing; on this path the GPS
				// arguments to addUpdate are null.
				JSONArray jsonAddrList=jsonLocate.getJSONArray("address");
				for(int i=0;i<jsonAddrList.length();i++){
					JSONObject jsonAddr=jsonAddrList.getJSONObject(i);
					String city=EUtil.jsonGetString(jsonAddr, "city");
					String country=EUtil.jsonGetString(jsonAddr, "country");
					String province=EUtil.jsonGetString(jsonAddr, "province");
					String language=EUtil.jsonGetString(jsonAddr, "language");
					logger.info(new StringBuilder("update Ip locate:Dev=").append(info.devId)
							.append(", country=").append(country)
							.append(", city=").append(city)
							.toString());
					DB_geo_location.addUpdate(city, country, province, language, latitude, longitude, null, null, info.strIp);
					DB_iot_device.updateGeoInfo(latitude, longitude, info.devId);	
				}

			} catch (Exception e) {
				// Any failure in the lookup or the writes is only logged, and run still removes
				// the task.
				logger.error(e.getMessage());
			}

		}

	}

	public void GpsLocateProcess(IpLocateInfo info) {
		if(DB_geo_location.hasGeoLocation(info.longitude,info.latitude)==true){

		}else{
			try {
				// The coordinates written come from the response, while the reported GPS values
				// are passed alongside them to addUpdate.
				JSONObject jsonLocate=IpLocate.HFGpsLocate(info.longitude, info.latitude);
				JSONObject jsonGeo=jsonLocate.getJSONObject("location");
				Double latitude=jsonGeo.getDouble("latitude");
				Double longitude=jsonGeo.getDouble("longitude");

				JSONArray jsonAddrList=jsonLocate.getJSONArray("address");
				for(int i=0;i<jsonAddrList.length();i++){
					JSONObject jsonAddr=jsonAddrList.getJSONObject(i);
					String city=EUtil.jsonGetString(jsonAddr, "city");
					String country=EUtil.jsonGetString(jsonAddr, "country");
					//translate country name PRC to China
					if(country.equals("PRC"))
						country="China";
					
					String province=EUtil.jsonGetString(jsonAddr, "province");
					String language=EUtil.jsonGetString(jsonAddr, "language");
					logger.info(new StringBuilder("update GPS locate:Dev=").append(info.devId)
							.append(", country=").append(country)
							.append(", city=").append(city)
							.toString());
					DB_geo_location.addUpdate(city, country, province, language, latitude, longitude, info.latitude, info.longitude, info.strIp);
					DB_iot_device.updateGeoInfo(latitude, longitude, info.devId);	
				}

			} catch (JSONException e) {
				// Only JSON errors are caught here; any other exception passes up to run.
				logger.error(e.getMessage());
			}

		}

	}


	@Override
	public void run() {
		while(true){
			try {
				// Waits up to 10 seconds and ignores whether a permit was taken, so the list is
				// checked at least that often even without a release.
				semaphore.tryAcquire(10000,TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				logger.error(e1.getMessage());
			}
			while(delayTaskList.size()>0){
				System.out.println(new StringBuilder("delayTaskList num:").append(delayTaskList.size()).toString());
				// The task stays at the head while it runs and is removed only afterwards, so
				// tasks added meanwhile queue behind it.
				DelayTaskInfo info=delayTaskList.get(0);
				// Only tasks of the IP type are handled; any other type is removed without
				// processing.
				if(info.type.equals(DelayTaskInfo.TYPE_IPLOCATE)){
					IpLocateInfo ipLocateInfo=(IpLocateInfo) info;
					System.out.println(new StringBuilder("delayTask Locate:").append(ipLocateInfo.devId).toString());
					if(EUtil.isBlank(ipLocateInfo.strIp)){
						//no IP given, locate by GPS
						logger.info("trig::GpsLocateProcess");
						GpsLocateProcess(ipLocateInfo);
					}else{
						logger.info("trig::IpLocateProcess");
						IpLocateProcess(ipLocateInfo);	
					}
				}
				delayTaskList.remove(0);
				System.out.println(new StringBuilder("remove delayTaskList num:").append(delayTaskList.size()).toString());
			}
		}	
	}
}

/*
 * Runs each received payload as a ProcThread on one shared ThreadPoolExecutor and tracks the
 * largest pool size seen. Init must come before DoProcess.
 */
package dalnovel.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadPool {
    private static Logger logger=Logger.getLogger(ThreadPool.class);
    private static ThreadPool instance=new ThreadPool();
    private ThreadPoolExecutor thPool;
    private int largestSize=0;
    private ThreadPool(){

    }

    public static ThreadPool SharedInstance(){
        return instance;
    }

    public boolean Init(int corePoolSize,int maxPoolSize,int queueSize){
        // Threads above the core size stop after 30 idle seconds. When the queue is full and all
        // max threads are busy, execute throws, and DoProcess logs the error and drops the
        // payload.
        thPool=new ThreadPoolExecutor(corePoolSize,maxPoolSize,30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize));
        return true;
    }

    public void DoProcess(int itfType,byte[]bVal,String strIp,int port){
        try{
            thPool.execute(new ProcThread(itfType,bVal,strIp,port));
            // The peak only grows and is logged at each new high: peaks 3, 5, then 4 give two log
            // lines.
            int max=thPool.getLargestPoolSize();
            if(max>largestSize){
                largestSize=max;
                logger.info("Water Mark="+largestSize);
            }
        }
        catch (Exception e){
            logger.error(e.toString());
        }
    }

    public int getWaterMark(){
        return largestSize;
    }
}

/*
 * Keeps a list of HttpClientInfo entries, one per sid and devMac pair. Entries can be added or
 * updated, deleted, and found either by device or by sender address. The singleton starts a Timer
 * on creation that drops entries whose checkTimeout reports true for 300000 ms. The timer task and
 * each method here lock on the same instance, so sweeps and request threads take turns on the
 * list.
 */
package dalnovel.thread.http;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class HttpClientManag {
    private static Logger logger=Logger.getLogger(HttpClientManag.class);
    private static HttpClientManag instance = null;
    private static final int clientTimeout = 300000;//5 mins
    public ArrayList<HttpClientInfo> clientList;

    private HttpClientManag() {
        clientList = new ArrayList<>();
    }

    public static HttpClientManag sharedInstance() {
        if (instance == null) {
            instance = new HttpClientManag();
            // Runs only when the instance is first created, so each instance gets one timer.
            instance.startTimeout();
        }
        return instance;
    }

    private void startTimeout() {
        Timer timer = new Timer();
        // The first sweep runs after 1000 ms and then every 10000 ms. The no-argument Timer uses a
        // non-daemon thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // under the same lock as add and del, which run on the request threads
                synchronized (HttpClientManag.this) {
                    for (int i = 0; i < clientList.size(); i++) {
                        HttpClientInfo ci = clientList.get(i);
                        if (ci.checkTimeout(clientTimeout)) {
                            logger.info("Remove a CI::timeout");
                            clientList.remove(i);
                            logger.error("Add HCInfo::num="+clientList.size());
                            // remove shifts later entries one place left. Without stepping back,
                            // the entry right after a removed one would be skipped in this sweep.
                            i--;
                        }
                    }
                }
            }
        }, 1000, 10000);
    }

    public synchronized void add(HttpClientInfo ci) {
        // If an entry with the same sid and devMac exists, it is updated in place, so add never
        // puts two entries for one pair in the list.
        HttpClientInfo findCI = findByDevMac(ci.sid, ci.devMac);
        if (findCI == null) {
            logger.info("Add a new CI:(" + ci.sid + "," + ci.fromIp + "/" + ci.fromPort + ")");
            clientList.add(ci);
        } else {
            logger.info("Update a CI");
            findCI.update(ci);
        }
        logger.error("Add HCInfo::num="+clientList.size());
    }

    public synchronized void del(HttpClientInfo ci) {
        logger.info("Remove a CI::by ci");
        // This removes the first entry equal to ci and does nothing if there is none.
        clientList.remove(ci);
        logger.error("Add HCInfo::num="+clientList.size());
    }

    public synchronized void del(String sid, String devMac) {
        HttpClientInfo findCI = findByDevMac(sid, devMac);
        if (findCI != null) {
            logger.info("Remove a CI::by sid&mac");
            clientList.remove(findCI);
            logger.error("Add HCInfo::num="+clientList.size());
        }
    }

    public synchronized HttpClientInfo findByDevMac(String sid, String devMac) {
        HttpClientInfo findCI = null;

        for (int i = 0; i < clientList.size(); i++) {
            HttpClientInfo ci = clientList.get(i);
            // The first match in insertion order wins. Each stored sid and devMac must be
            // non-null, or equals throws.
            if (ci.sid.equals(sid) && ci.devMac.equals(devMac)) {
                findCI = ci;
                break;
            }
        }

        return findCI;
    }

    public synchronized HttpClientInfo findByAddr(String ip, int port, String sid) {
        HttpClientInfo findCI = null;

        for (int i = 0; i < clientList.size(); i++) {
            HttpClientInfo ci = clientList.get(i);
            // An entry matches only when sid, IP and port are all equal.
            if (ci.sid.equals(sid) && ci.fromIp.equals(ip) && ci.fromPort == port) {
                findCI = ci;
                break;
            }
        }

        return findCI;
    }
}

package dalnovel.thread.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * An HTTP request waiting for its answer (ItfManager.send), kept by HttpClientManag. devMac is the
 * device of a JCMD request, "" for a command to the server.
 */
public class HttpClientInfo {
	private static Logger logger = Logger.getLogger(HttpClientInfo.class);

	public String sid;
	public String devMac;
	public String fromIp;
	public int fromPort;
	/** When the request came (ms). */
	public long time;
	private HttpExchange exchange;

	public HttpClientInfo(String sid, String devMac, String fromIp, int fromPort, HttpExchange exchange) {
		this.sid = sid;
		this.devMac = devMac;
		this.fromIp = fromIp;
		this.fromPort = fromPort;
		this.exchange = exchange;
		time = EUtil.getNowMillis();
	}

	/** True when the request waited ms or longer; it is then answered with 504 (Gateway Timeout). */
	public boolean checkTimeout(int ms) {
		if (EUtil.getNowMillis() - time < ms)
			return false;
		answer(504, null);
		return true;
	}

	/** Takes over a newer request of the same sid and devMac; the older one is closed unanswered. */
	public void update(HttpClientInfo ci) {
		exchange.close();
		fromIp = ci.fromIp;
		fromPort = ci.fromPort;
		time = ci.time;
		exchange = ci.exchange;
	}

	/** Answers the request with b as its JSON body (none when b is null) and closes it. */
	public void answer(int code, byte[] b) {
		try {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, b == null ? -1 : b.length);
			if (b != null)
				exchange.getResponseBody().write(b);
		} catch (IOException e) {
			logger.error("HTTP answer to " + fromIp + "/" + fromPort + ":" + e.getMessage());
		}
		exchange.close();
	}
}

package util;

import dalnovel.ServerProf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the geo-location web service at ServerProf.geoUrl (HTTP GET "ip?ip=" or "gps?lon=&lat=").
 * Its answer: {"location":{"latitude":..,"longitude":..},"address":[{"country","province","city",
 * "language"},..]}. A failed request comes out as a JSONException, which DelayTask catches.
 */
public class IpLocate {
	public static JSONObject HFIpLocate(String ip) throws JSONException {
		return get("ip?ip=" + URLEncoder.encode(ip, StandardCharsets.UTF_8));
	}

	public static JSONObject HFGpsLocate(double lon, double lat) throws JSONException {
		return get("gps?lon=" + lon + "&lat=" + lat);
	}

	private static JSONObject get(String query) throws JSONException {
		try (InputStream in = URI.create(ServerProf.sharedInstance().geoUrl + query).toURL().openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}
}

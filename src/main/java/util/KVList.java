package util;

import java.util.LinkedHashMap;

/**
 * The key/value pairs of one message from the NAT-traversal server.
 */
public class KVList extends LinkedHashMap<String,String> {
	private static final long serialVersionUID = 1L;

	public String getStringValue(String key){
		return get(key);
	}

	/**
	 * 0 when the key is missing or not a number.
	 */
	public int getIntValue(String key){
		try {
			return Integer.parseInt(get(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}
}

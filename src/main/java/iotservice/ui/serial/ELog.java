package iotservice.ui.serial;

public class ELog {
    
    public static final int SCREENLOG = 0;
    public static final int BOTHLOG = 1;
	
	public static DlgATHelper atHelper = null;

    /**
     * Always prints to stdout. BOTHLOG also appends to the AT helper dialog, but only when one is
     * registered.
     */
    public static void Log(int type, String msg) {
		msg = removeTail(msg);
        System.out.println(msg);
		
        if (type == BOTHLOG) {
			if (atHelper != null) {
				atHelper.addLog(msg + "\n");
			}
        }
    }

    /**
     * Cuts the last 4, else the last 2, else the last 1 characters when they are all CR/LF. Only
     * one cut is made. For example, "OK\r\n\r\n" becomes "OK", and "OK\r\n" becomes "OK".
     */
    private static String removeTail(String msg) {
		int len = msg.length();
	    if (len >= 4 && msg.substring(len - 4).matches("[\r\n]+")) {
			return msg.substring(0, len - 4);
		} else {
			if (len >= 2 && msg.substring(len - 2).matches("[\r\n]+")) {
				return msg.substring(0, len - 2);
			} else {
				if (len >= 1 && (msg.charAt(len - 1) == '\n' || msg.charAt(len - 1) == '\r')) {
					return msg.substring(0, len - 1);
				} else {
					return msg;
				}
			}
		}
	}

}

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
     * Checks for CR/LF at len-4, then len-2, then len-1, and cuts from the first hit. Only one cut
     * is made. For example, "OK\r\n\r\n" becomes "OK", and "OK\r\n" becomes "OK".
     */
    private static String removeTail(String msg) {
		int len = msg.length();
	    if (len >= 4 && (msg.charAt(len - 4) == '\n' || msg.charAt(len - 4) == '\r')) {
			return msg.substring(0, len - 4);
		} else {
			if (len >= 2 && (msg.charAt(len - 2) == '\n' || msg.charAt(len - 2) == '\r')) {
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

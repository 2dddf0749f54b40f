package delayTask;

/**
 * One task in DelayTask's queue; type tells which kind.
 */
public class DelayTaskInfo {
	public static final String TYPE_IPLOCATE = "IpLocate";

	public String type;

	public DelayTaskInfo(String type) {
		this.type = type;
	}
}

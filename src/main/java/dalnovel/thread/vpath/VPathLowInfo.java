package dalnovel.thread.vpath;

import common.LowInfo;

/**
 * A received virtual-path frame waiting in its VPathThread's queue, with the time it came and its
 * sender's address.
 */
public class VPathLowInfo {
	public LowInfo lowInfo;
	public long startTime;
	public String fromIp;
	public int fromPort;
	/** 16-bit sn (wraps after 65535) instead of the 8-bit LowProto sn. */
	public boolean newProto;

	public VPathLowInfo(LowInfo lowInfo, long startTime, String fromIp, int fromPort, boolean newProto) {
		this.lowInfo = lowInfo;
		this.startTime = startTime;
		this.fromIp = fromIp;
		this.fromPort = fromPort;
		this.newProto = newProto;
	}
}

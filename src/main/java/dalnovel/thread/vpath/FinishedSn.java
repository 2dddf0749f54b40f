package dalnovel.thread.vpath;

/**
 * A virtual-path sn already taken, and when (ms), so VPathThreadManager drops its repeats.
 */
public class FinishedSn {
	public int sn;
	public long time;

	public FinishedSn(int sn, long time) {
		this.sn = sn;
		this.time = time;
	}
}

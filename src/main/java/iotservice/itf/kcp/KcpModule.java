package iotservice.itf.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import kcp.Kcp;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * KCP (reliable, ordered messages) over a link its owner keeps: the owner hands what comes from
 * the peer to onReceive and sends what lowOutput gives; whole messages arrive at didRecv. The
 * algorithm is kcp-base's kcp.Kcp, updated by a timer. Nothing from the peer for the timeout
 * closes the module (handleClose).
 */
public class KcpModule {
	private static Logger logger = Logger.getLogger(KcpModule.class);
	private static final int DEFAULT_CONV = 1;
	private Kcp kcp = new Kcp(DEFAULT_CONV, (buf, k) -> output(buf));
	private KcpModuleItf itf;
	private Timer timer;
	private int timeout = 0;
	private long lastRecvTime;
	private boolean running = false;

	/** As ikcp_nodelay: nodelay 1 on, update interval in ms, fast resend after resend acks, nc 1 no congestion control. */
	public void noDelay(int nodelay, int interval, int resend, int nc) {
		kcp.nodelay(nodelay == 1, interval, resend, nc == 1);
	}

	public void setMinRto(int ms) {
		kcp.setRxMinrto(ms);
	}

	/** ms without anything from the peer that closes the module; 0 never. */
	public void setTimeout(int ms) {
		this.timeout = ms;
	}

	public void setStream(boolean stream) {
		kcp.setStream(stream);
	}

	public void setConv(int conv) {
		kcp.setConv(conv);
	}

	public int getConv() {
		return kcp.getConv();
	}

	public boolean isRunning() {
		return running;
	}

	public synchronized void start(KcpModuleItf itf, InetSocketAddress remote, InetSocketAddress local) {
		logger.info("KCP " + local + " <-> " + remote + ", conv " + Integer.toHexString(getConv()));
		this.itf = itf;
		this.lastRecvTime = EUtil.getNowMillis();
		this.running = true;
		this.timer = new Timer("kcp", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				update();
			}
		}, 0, kcp.getInterval());
	}

	private synchronized void update() {
		if (!running) return;
		long now = EUtil.getNowMillis();
		if (timeout > 0 && now - lastRecvTime > timeout) {
			logger.info("KCP timeout, conv " + Integer.toHexString(getConv()));
			close();
			itf.handleClose();
			return;
		}
		kcp.update(now);
	}

	private void output(ByteBuf buf) {
		byte[] b = ByteBufUtil.getBytes(buf);
		buf.release();
		itf.lowOutput(b);
	}

	public synchronized void send(byte[] b) {
		if (!running) return;
		ByteBuf buf = Unpooled.wrappedBuffer(b);
		kcp.send(buf);
		buf.release();
	}

	/** A packet from the peer; the messages it completes go to didRecv. */
	public synchronized void onReceive(byte[] b) {
		if (!running) return;
		lastRecvTime = EUtil.getNowMillis();
		ByteBuf buf = Unpooled.wrappedBuffer(b);
		kcp.input(buf, true, lastRecvTime);
		buf.release();
		while (kcp.canRecv()) {
			ByteBuf msg = kcp.mergeRecv();
			byte[] data = ByteBufUtil.getBytes(msg);
			msg.release();
			itf.didRecv(data);
		}
	}

	public synchronized void close() {
		if (!running) return;
		running = false;
		timer.cancel();
		kcp.release();
	}

	public interface KcpModuleItf {
		void lowOutput(byte[] bSend);
		void handleClose();
		void didRecv(byte[] bRecv);
	}
}

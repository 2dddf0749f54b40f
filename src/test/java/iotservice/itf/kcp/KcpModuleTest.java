/*
 * Runs two KcpModule instances against each other over in-memory queues instead of sockets, and
 * checks two things: that ordered delivery survives packet loss, and that a module closes itself
 * when its peer goes silent. Each module's lowOutput callback hands its packets to the other
 * module's onReceive on a single-thread executor. Arriving messages are collected in blocking
 * queues, which the assertions poll with a time limit. Every test must call setConv and the tuning
 * setters before start.
 */
package iotservice.itf.kcp;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KcpModuleTest {
	/** Two modules wired to each other (each way on its own thread); every 3rd packet from a to b is lost. */
	@Test(timeout = 10000)
	public void messagesCrossBothWaysInOrderDespiteLoss() throws Exception {
		// One executor per direction, so each module gets its packets in send order on a single
		// thread. A packet is never fed into a module from inside the other module's lowOutput
		// call.
		ExecutorService toA = Executors.newSingleThreadExecutor();
		ExecutorService toB = Executors.newSingleThreadExecutor();
		KcpModule a = new KcpModule();
		KcpModule b = new KcpModule();
		LinkedBlockingQueue<String> atA = new LinkedBlockingQueue<String>();
		LinkedBlockingQueue<String> atB = new LinkedBlockingQueue<String>();
		LinkedBlockingQueue<byte[]> wire = new LinkedBlockingQueue<byte[]>();
		// An array so the lambda below can count a's outgoing packets.
		int[] sent = {0};
		for (KcpModule m : new KcpModule[]{a, b}) {
			m.noDelay(1, 20, 2, 1);
			m.setMinRto(10);
			m.setConv(0x11223344);
		}
		// Every packet of a is kept on wire, but the 3rd, 6th, 9th and so on are not handed to b,
		// so a has to resend them before b can deliver a0..a4 in order. The two address arguments
		// are swapped between a and b.
		a.start(itf(bytes -> {
			wire.add(bytes);
			if (++sent[0] % 3 != 0) toB.execute(() -> b.onReceive(bytes));
		}, atA), new InetSocketAddress(2), new InetSocketAddress(1));
		b.start(itf(bytes -> toA.execute(() -> a.onReceive(bytes)), atB), new InetSocketAddress(1), new InetSocketAddress(2));

		for (int i = 0; i < 5; i++) a.send(("a" + i).getBytes());
		b.send("from b".getBytes());
		for (int i = 0; i < 5; i++) assertEquals("a" + i, atB.poll(3, TimeUnit.SECONDS));
		assertEquals("from b", atA.poll(3, TimeUnit.SECONDS));
		// the conv leads every packet, little-endian, as ToolClient.didRecv reads it
		byte[] p = wire.peek();
		assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11}, new byte[]{p[0], p[1], p[2], p[3]});
		a.close();
		b.close();
		toA.shutdown();
		toB.shutdown();
	}

	@Test(timeout = 10000)
	public void silenceFromThePeerClosesTheModule() throws Exception {
		KcpModule m = new KcpModule();
		LinkedBlockingQueue<String> closed = new LinkedBlockingQueue<String>();
		// No packet is ever fed to onReceive, so the module hears nothing for its 200 timeout and
		// must report handleClose and stop running. The 2 second poll limits the wait.
		m.setTimeout(200);
		m.start(new KcpModule.KcpModuleItf() {
			public void lowOutput(byte[] b) {}
			public void handleClose() { closed.add("closed"); }
			public void didRecv(byte[] b) {}
		}, new InetSocketAddress(2), new InetSocketAddress(1));
		assertEquals("closed", closed.poll(2, TimeUnit.SECONDS));
		assertFalse(m.isRunning());
	}

	/**
	 * Adapts a packet consumer and a text queue to the module's callbacks; close notices are
	 * ignored here.
	 */
	private static KcpModule.KcpModuleItf itf(java.util.function.Consumer<byte[]> out, LinkedBlockingQueue<String> in) {
		return new KcpModule.KcpModuleItf() {
			public void lowOutput(byte[] b) { out.accept(b); }
			public void handleClose() {}
			public void didRecv(byte[] b) { in.add(new String(b)); }
		};
	}
}

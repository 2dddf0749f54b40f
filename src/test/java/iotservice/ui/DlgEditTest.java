/*
 * Drives the edit, status, HTTP-head, register-mode and serial tool windows on the Swing thread,
 * with FakeDevice answering config and status requests through its callbacks. A Swing Timer fires
 * every 100 while a test runs: it records the label of each showing DlgAlert and clicks its
 * confirm button, so refusals can be asserted without a person. Clicks go through invokeLater, so
 * a modal dialog opened by a click cannot block the test thread. The test thread then polls with
 * waitFor, which gives up after about five seconds. Components are found by walking the container
 * tree, either by type and button text or by the label in front of a DevForm row.
 */
package iotservice.ui;

import static org.junit.Assert.*;

import iotservice.IOTService;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;
import iotservice.ui.serial.DlgRegistMode;
import iotservice.ui.serial.FrameSerialGprs;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.Lang;

/**
 * The edit and status dialogs on a device that answers at once; needs a screen (skipped without).
 * Every alert is confirmed as it shows, and its text kept.
 */
public class DlgEditTest {
	private static final Rectangle BOUNDS = new Rectangle(0, 0, 1024, 768);
	private final ArrayList<String> alerts = new ArrayList<String>();
	/**
	 * Created in setUp only when a screen exists. On a headless machine the assumption stops setUp
	 * first, and tearDown still runs, hence its null check.
	 */
	private Timer confirmer;

	/** Holds what it is sent; its status reports the host name as set. */
	static class FakeDevice extends Device {
		Device sent;

		FakeDevice() {
			status.productID = "HF5111A";
			status.mac = "ACCF23000099";
			sysSetup.hostName = "plain-1";
			sysSetup.user = sysSetup.password = "admin";
			sysSetup.ipAddress = "127.0.0.1";
			uartSetup = new UartSetup[] {new UartSetup()};
			status.uartStatus = new UartStatus[] {new UartStatus()};
			sockSetupList.add(new SockSetup("netp", "HF5111A"));
		}

		public void doGetConfig(int ms, JcmdCB cb) {
			cb.cb(0);
		}

		public void doSetConfig(int ms, JcmdCB cb, Device newDev) {
			sent = newDev;
			cb.cb(0);
		}

		public void doGetStatus(int ms, JcmdCB cb) {
			// Copies the configured host name into the status, so a status refresh after an edit
			// shows the new name.
			status.hostName = sysSetup.hostName;
			cb.cb(0);
		}
	}

	@Before
	public void setUp() {
		org.junit.Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		confirmer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof DlgAlert && w.isShowing()) {
					// The first label in an alert is taken as its message. The confirm button is
					// then found by its text.
					alerts.add(((JLabel) find(w, JLabel.class, null)).getText());
					((AbstractButton) find(w, AbstractButton.class, Lang.CONFIRM[0])).doClick();
				}
			}
		});
		confirmer.start();
	}

	@After
	public void tearDown() {
		if (confirmer != null)
			confirmer.stop();
	}

	@Test
	public void aRefusedFieldSendsNothingAndAConfirmedEditGoesAsACloneAndRefreshesTheStatus() throws Exception {
		final FakeDevice dev = new FakeDevice();
		final DlgStatus[] status = new DlgStatus[1];
		final DlgEdit[] edit = new DlgEdit[1];
		SwingUtilities.invokeAndWait(() -> {
			// The status window is shown so that a later confirm in the edit dialog has something
			// visible to refresh.
			status[0] = new DlgStatus(BOUNDS, "EP-10", dev);
			status[0].setVisible(true);
			edit[0] = new DlgEdit(BOUNDS, dev);
		});
		final JTextField port = field(edit[0], Lang.SERVPORT);
		// 10004 is the port the netp socket setup starts with, loaded once the dialog has read the
		// config.
		waitFor(() -> port.getText().equals("10004"));
		// 70000 is above the port range, so confirm must raise an alert and doSetConfig must never
		// be called.
		SwingUtilities.invokeAndWait(() -> port.setText("70000"));
		click(edit[0], Lang.CONFIRM);
		waitFor(() -> alerts.size() == 1);
		assertTrue(alerts.get(0), alerts.get(0).contains("Server Port shall"));
		assertNull(dev.sent);

		SwingUtilities.invokeAndWait(() -> {
			port.setText("9001");
			field(edit[0], Lang.HOSTNAME).setText("plain-2");
		});
		click(edit[0], Lang.CONFIRM);
		waitFor(() -> dev.sent != null);
		// The dialog sends a copy, not the device itself. The asserts that follow check that the
		// copy's port reached the device too.
		assertNotSame(dev, dev.sent);
		assertEquals(9001, dev.sent.findSockSetup("netp").servPort);
		assertEquals("the device takes the clone over", 9001, dev.findSockSetup("netp").servPort);
		final JTextField host = field(status[0], Lang.HOSTNAME);
		// doGetStatus copies the new host name from sysSetup, so the status field changes only if
		// the status was fetched again after the set.
		waitFor(() -> host.getText().equals("plain-2"));
		SwingUtilities.invokeAndWait(() -> status[0].dispose());
	}

	@Test
	public void theWifiDialogIsFilledOnTheSwingThreadAndAWrongPasswordClosesIt() throws Exception {
		final boolean[] onSwing = new boolean[2];
		final DlgEditWifi[] edit = new DlgEditWifi[1];
		for (final String pwd : new String[] {"admin", "secret"}) {
			// The answer comes on the device link's own thread, as a real device's does.
			final FakeDevice dev = new FakeDevice() {
				public void doGetConfig(int ms, JcmdCB cb) {
					new Thread(() -> cb.cb(0)).start();
				}
			};
			dev.status.productID = "EW11";
			dev.sysSetup.password = pwd;
			// The override records whether viewUpdate ran and whether it ran on the event dispatch
			// thread, although the config answer comes from a plain thread.
			SwingUtilities.invokeAndWait(() -> edit[0] = new DlgEditWifi(BOUNDS, dev) {
				public void viewUpdate() {
					onSwing[0] = true;
					onSwing[1] = SwingUtilities.isEventDispatchThread();
					super.viewUpdate();
				}
			});
			// invokeLater, because a modal dialog's setVisible would not return until it closes.
			SwingUtilities.invokeLater(() -> edit[0].setVisible(true));
			if (pwd.equals("admin")) {
				waitFor(() -> onSwing[0]);
				assertTrue("the view is filled on the Swing thread", onSwing[1]);
				assertEquals("plain-1", field(edit[0], Lang.HOSTNAME).getText());
				SwingUtilities.invokeAndWait(() -> edit[0].dispose());
				continue;
			}
			final DlgInputPwd[] ask = new DlgInputPwd[1];
			waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof DlgInputPwd && w.isShowing())
						ask[0] = (DlgInputPwd) w;
				return ask[0] != null;
			});
			SwingUtilities.invokeAndWait(() -> ((JTextField) find(ask[0], JTextField.class, null)).setText("wrong"));
			click(ask[0], Lang.CONFIRM);
			waitFor(() -> !edit[0].isVisible());
			// Rejecting the typed password closes the edit dialog and leaves no edit key stored.
			assertNull(IOTService.devEditKey);
		}
	}

	@Test
	public void theHttpHeadRefusesACommaAndKeepsItsLinesApartByCrlf() throws Exception {
		final SockSetup sock = new SockSetup("netp", "HF5111A");
		final DlgHttpHead[] http = new DlgHttpHead[1];
		SwingUtilities.invokeAndWait(() -> {
			http[0] = new DlgHttpHead(BOUNDS, sock);
			((JTextField) find(http[0], JTextField.class, null)).setText("/a,b");
		});
		click(http[0], Lang.CONFIRM);
		waitFor(() -> alerts.size() == 1);
		assertNull(sock.httpPath);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) find(http[0], JTextField.class, null)).setText("/up");
			((JTextArea) find(http[0], JTextArea.class, null)).setText("Host: a\nAccept: b");
		});
		click(http[0], Lang.CONFIRM);
		waitFor(() -> sock.httpPath != null);
		assertEquals("/up", sock.httpPath);
		// Lines typed with \n are stored joined by CRLF.
		assertEquals("Host: a\r\nAccept: b", sock.httpOther);
	}

	@Test
	public void aGportEditSendsTheHeartbeatTimeOfTheUartSelected() throws Exception {
		final FakeDevice dev = new FakeDevice();
		// Two UARTs with different heartbeat times. The field first shows UART 0's value (10), and
		// after choosing UART 1 the confirm must send 30 in that UART's setup.
		dev.status.productID = "G10";
		dev.uartSetup = new UartSetup[] {new UartSetup(), new UartSetup()};
		dev.status.uartStatus = new UartStatus[] {new UartStatus(), new UartStatus()};
		dev.uartSetup[0].heartBeatTime = 10;
		dev.uartSetup[1].heartBeatTime = 30;
		final DlgEditGprs[] edit = new DlgEditGprs[1];
		SwingUtilities.invokeAndWait(() -> edit[0] = new DlgEditGprs(BOUNDS, dev));
		// Private fields are read by their declared names through reflection.
		final JTextField time = (JTextField) field(edit[0], "txtUartHeartBeatTime");
		waitFor(() -> time.getText().equals("10"));
		final JComboBox<?> uart = (JComboBox<?>) field(edit[0], "combUartNo");
		SwingUtilities.invokeAndWait(() -> uart.setSelectedIndex(1));
		click(edit[0], Lang.CONFIRM);
		waitFor(() -> dev.sent != null);
		assertEquals(30, dev.sent.uartSetup[1].heartBeatTime);
	}

	@Test
	public void theGprsToolClearsItsViewBeforeAnyRead() throws Exception {
		final FrameSerialGprs[] frame = new FrameSerialGprs[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new FrameSerialGprs(BOUNDS));
		final JComboBox<?> uart = (JComboBox<?>) field(frame[0], "combDevUartNo");
		final JComboBox<?> sock = (JComboBox<?>) field(frame[0], "combSockName");
		// doClearView is private, so it is called by reflection on the Swing thread. Any exception
		// is kept in thrown, because it cannot escape the invokeAndWait lambda.
		final java.lang.reflect.Method clear = FrameSerialGprs.class.getDeclaredMethod("doClearView");
		clear.setAccessible(true);
		final Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			// Selects a non-default socket first, so the clear has something to reset back to
			// index 0.
			sock.setSelectedIndex(2);
			try {
				clear.invoke(frame[0]);
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		assertNull(thrown[0]);
		assertTrue("a G10 has two UARTs to choose", uart.getItemCount() == 2 && uart.isEnabled());
		assertEquals(0, sock.getSelectedIndex());
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the runtime class itself, not those
		// inherited from a superclass.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void theRegisterCodeKeepsWhatIsTypedBesideTheTokens() throws Exception {
		final DlgRegistMode[] dlg = new DlgRegistMode[1];
		SwingUtilities.invokeAndWait(() -> {
			// Typed text plus a clicked token button are joined with % in registCode once
			// confirmed.
			dlg[0] = new DlgRegistMode(BOUNDS, "id", "G10");
			((JTextField) find(dlg[0], JTextField.class, null)).setText("id-7");
			((AbstractButton) find(dlg[0], AbstractButton.class, "IMEI")).doClick();
			((AbstractButton) find(dlg[0], AbstractButton.class, Lang.CONFIRM[0])).doClick();
		});
		assertTrue(dlg[0].isConfirm);
		assertEquals("id-7%IMEI", dlg[0].registCode);
	}

	/** The first component of the type in the tree (with that text, for a button). */
	private static Component find(Container c, Class<?> type, String text) {
		for (Component k : c.getComponents()) {
			// Depth first, in component order. When text is given, the match is cast to
			// AbstractButton, so only pass text when looking for buttons.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return k;
			Component f = (k instanceof Container) ? find((Container) k, type, text) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** The row behind a label of a DevForm. */
	private static JTextField field(Container c, String[] label) {
		for (Component k : c.getComponents()) {
			// A row's label shows its first text followed by a colon. The row's field is the
			// component right after that label among the same parent's children.
			if (k instanceof JLabel && ((JLabel) k).getText().equals(label[0] + ":")) {
				Component[] row = c.getComponents();
				for (int i = 0; i < row.length - 1; i++) {
					if (row[i] == k)
						return (JTextField) row[i + 1];
				}
			}
			JTextField f = (k instanceof Container) ? field((Container) k, label) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	private static void click(Container c, String[] text) {
		SwingUtilities.invokeLater(() -> ((AbstractButton) find(c, AbstractButton.class, text[0])).doClick());
	}

	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// 50 polls of 100, about five seconds. The last check runs the supplier once more, so a
		// late success still passes.
		for (int i = 0; i < 50 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}
}

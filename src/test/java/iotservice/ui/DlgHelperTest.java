/*
 * Checks that DlgHelper opens the edit and status dialog classes that match the device's product
 * id. It runs only without a screen, where each dialog constructor throws HeadlessException. The
 * dialog that was chosen is read from the frame just above DlgHelper in that exception's stack
 * trace. It returns null if nothing was thrown or no DlgHelper frame is found.
 */
package iotservice.ui;

import static org.junit.Assert.assertEquals;

import iotservice.device.Device;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;

import org.junit.Assume;
import org.junit.Test;

public class DlgHelperTest {
	private static final Rectangle BOUNDS = new Rectangle(0, 0, 800, 600);

	@Test
	public void theDialogsFollowTheProduct() {
		// Without a screen a dialog fails in its constructor, which names the one DlgHelper chose.
		Assume.assumeTrue(GraphicsEnvironment.isHeadless());
		String[][] cases = {{"G10", "DlgEditGprs", "DlgStatusGprs"}, {"EW11", "DlgEditWifi", "DlgStatusWifi"},
				{"HF5111A", "DlgEdit", "DlgStatus"}};
		for (String[] c : cases) {
			final Device dev = new Device();
			dev.status.productID = c[0];
			assertEquals(c[0], c[1], opened(() -> DlgHelper.showDlgEdit(dev, BOUNDS)));
			assertEquals(c[0], c[2], opened(() -> DlgHelper.showDlgStatus(dev, BOUNDS)));
		}
	}

	private static String opened(Runnable show) {
		try {
			show.run();
		} catch (HeadlessException e) {
			StackTraceElement[] st = e.getStackTrace();
			// st[i - 1] is the method DlgHelper called, i.e. the chosen dialog's constructor. The
			// package prefix is stripped to get the short class name.
			for (int i = 1; i < st.length; i++) {
				if (st[i].getClassName().equals(DlgHelper.class.getName()))
					return st[i - 1].getClassName().replace("iotservice.ui.", "");
			}
		}
		return null;
	}
}

/*
 * Shows at most one waiting notice at a time. Every change runs on the Swing thread through
 * invokeLater, so callers on any thread are applied in order. showView first removes any earlier
 * notice and its timer.
 */
package iotservice.ui;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.EUtil;

/**
 * One "waiting" notice centred on bounds, over owner, while a device command runs; it goes away
 * on hideView or after ms.
 */
public class Waiting {
	private static JWindow view = null;
	private static Timer timer = null;

	public static void showView(final Rectangle bounds, final int ms, final Window owner, final String text) {
		SwingUtilities.invokeLater(() -> {
			hide();
			view = new JWindow(owner);
			view.getContentPane().add(new JLabel("Waiting... " + (text == null ? "" : text), SwingConstants.CENTER));
			view.setSize(240, 60);
			view.setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), view.getBounds()));
			view.setVisible(true);
			// A one-shot timer hides the notice after ms unless hideView comes first.
			timer = new Timer(ms, e -> hide());
			timer.setRepeats(false);
			timer.start();
		});
	}

	public static void hideView() {
		SwingUtilities.invokeLater(Waiting::hide);
	}

	private static void hide() {
		if (timer != null)
			timer.stop();
		if (view != null)
			view.dispose();
		// Cleared after dispose, so a second hide does nothing to the window.
		view = null;
	}
}

/*
 * Keeps one tray icon tied to the main window. sharedInstance builds it on the first call, and
 * later calls return the same object and ignore their frame. Without tray support the constructor
 * returns early, so the program runs with no icon.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.main.Resource;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import org.apache.log4j.Logger;

/**
 * The tray icon: a click or "Show" shows the main window, "Exit" ends the program. Without a
 * system tray the program runs without one.
 */
public class Tray {
	private static Logger logger = Logger.getLogger(Tray.class);
	private static Tray instance = null;

	private Tray(final FrameMain frame) {
		if (!SystemTray.isSupported()) {
			logger.info("No system tray");
			return;
		}
		PopupMenu menu = new PopupMenu();
		MenuItem show = new MenuItem("Show");
		show.addActionListener(e -> frame.setVisible(true));
		menu.add(show);
		MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(e -> IOTService.iotExit());
		menu.add(exit);
		// setImageAutoSize scales the icon image to the size of the tray slot.
		TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(Resource.resFold + IOTService.title_pic), "IOTService", menu);
		icon.setImageAutoSize(true);
		icon.addActionListener(e -> frame.setVisible(true));
		try {
			SystemTray.getSystemTray().add(icon);
		} catch (AWTException e) {
			logger.warn("No tray icon", e);
		}
	}

	public static Tray sharedInstance(FrameMain frame) {
		if (instance == null)
			instance = new Tray(frame);
		return instance;
	}
}

/*
 * Static helpers that choose among three families of edit and status dialogs by the device's
 * product ID: WiFi-capable first, then GPort, otherwise the plain dialogs. The show methods build
 * a new dialog and open it; once an edit dialog returns with its reseted flag set, the matching
 * shared status dialog, if one exists, is hidden. The update methods look up each family's shared
 * instance and, when it exists and is visible, fetch fresh status or config from the device and
 * refresh that dialog in the callback.
 */
package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.awt.Rectangle;

/**
 * Common requirement for DlgEdit, DlgStatus, DlgEditGprs and DlgStatusGprs
 */
public class DlgHelper {
  
  /**
   * Accept normal, GPort and WiFi device. Help select the correct edit dialog.
   */
  public static void showDlgEdit(Device dev, Rectangle bounds) {
    //WiFi Version
    if(DevType.isSupportWifi(dev.status.productID)) {
      // The WiFi check comes first, so a device passing both tests gets the WiFi dialogs.
      DlgEditWifi editWifi = new DlgEditWifi(bounds, dev);
      editWifi.setVisible(true);
      // Checked after setVisible returns; a reset also hides the WiFi status dialog if one exists.
      if(editWifi.reseted) {
        DlgStatusWifi status = DlgStatusWifi.sharedInstance();
        if(status != null)
          status.setVisible(false);
      }
    }else if(DevType.isGPort(dev.status.productID)){
      // Same pattern as the WiFi branch, using the GPort dialogs.
      DlgEditGprs editGprs = new DlgEditGprs(bounds, dev);
      editGprs.setVisible(true);
      if(editGprs.reseted) {
        DlgStatusGprs status = DlgStatusGprs.sharedInstance();
        if(status != null)
          status.setVisible(false);
      }
    }else {
      DlgEdit edit = new DlgEdit(bounds, dev);
      edit.setVisible(true);
      if(edit.reseted) {
        DlgStatus status = DlgStatus.sharedInstance();
        if(status != null)
          status.setVisible(false);
      }
    }
  }

  /**
   * Accept normal, GPort and WiFi device. Help select the correct status dialog.
   * @param dev
   * @param bounds
   */
  public static void showDlgStatus(Device dev, Rectangle bounds) {
    if(DevType.isSupportWifi(dev.status.productID)){
      DlgStatusWifi statusWifi = new DlgStatusWifi(bounds, dev.status.productID, dev);
      statusWifi.setVisible(true);
    }else if(DevType.isGPort(dev.status.productID)){
      DlgStatusGprs statusGprs = new DlgStatusGprs(bounds, dev.status.productID, dev);
      statusGprs.setVisible(true);
    }else {
      // Devices that are neither WiFi nor GPort get the plain status dialog with the fixed "EP-10"
      // argument in place of the product ID.
      DlgStatus status = new DlgStatus(bounds, "EP-10", dev);
      status.setVisible(true);
    }
  }
  
  /**
   * Refreshes every visible status dialog through the named callback classes, each given its
   * dialog and the device; the GPort fetch allows 10000 ms against 5000 ms for the others.
   */
  public static void updateDlgAll(Device dev) {
    DlgStatus status = DlgStatus.sharedInstance();
    // A dialog that is hidden or was never created is skipped, so at most three fetches start.
    if(status != null  && status.isVisible()) {
      dev.doGetStatus(5000, new StatusDlgCallback(status, dev));
    }
    DlgStatusGprs statusGprs = DlgStatusGprs.sharedInstance();
    if(statusGprs != null && statusGprs.isVisible()) {
      dev.doGetStatus(10000, new GprsStatusDlgCallback(statusGprs, dev));
    }
    DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
    if(statusWifi != null && statusWifi.isVisible()) {
      dev.doGetStatus(5000, new WifiStatusDlgCallback(statusWifi, dev));
    }
  }

  /**
   * Update all active status dialog
   * No update for edit dialog
   * @param dev
   */
  public static void updateDlgStatus(Device dev) {
    // A null device ends the call before any dialog is looked up.
    if(dev == null) {
      return;
    }
    final DlgStatus status = DlgStatus.sharedInstance();
    //update Status
    if(status != null  && status.isVisible()) {
      // The callback refreshes the view whatever state is reported.
      dev.doGetStatus(5000, new JcmdCB() {
        public void cb(int state) {
          status.viewUpdate();
        }
      });
    }
    final DlgStatusGprs statusGprs = DlgStatusGprs.sharedInstance();
    if(statusGprs != null && statusGprs.isVisible()) {
      // GPort allows a 10000 ms timeout, twice the others.
      dev.doGetStatus(10000, new JcmdCB() {
        public void cb(int state) {
          statusGprs.viewUpdate();
        }
      });
    }
    final DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
    if(statusWifi != null && statusWifi.isVisible()) {
      dev.doGetStatus(5000, new JcmdCB() {
        public void cb(int state) {
          statusWifi.viewUpdate();
        }
      });
    }
  }
  
  /**
   * Same lookup as updateDlgStatus but for edit dialogs, fetching the device config instead of
   * status and refreshing each visible one.
   */
  public static void updateDlgEdit(Device dev) {
    final DlgEdit edit = DlgEdit.sharedInstance();
    if(edit != null  && edit.isVisible()) {
      dev.doGetConfig(5000, new JcmdCB() {
        public void cb(int state) {
          edit.viewUpdate();
        }
      });
    }
    final DlgEditGprs editGprs = DlgEditGprs.sharedInstance();
    if(editGprs != null  && editGprs.isVisible()) {
      // GPort again allows 10000 ms.
      dev.doGetConfig(10000, new JcmdCB() {
        public void cb(int state) {
          editGprs.viewUpdate();
        }
      });
    }
    final DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
    if(editWifi != null  && editWifi.isVisible()) {
      dev.doGetConfig(5000, new JcmdCB() {
        public void cb(int state) {
          editWifi.viewUpdate();
        }
      });
    }
  }
}

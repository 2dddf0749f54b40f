/*
 * Opens the WiFi scan dialog for the edit dialog's device, positioned from the edit dialog and
 * given the static DlgEditWifi.instance.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WifiScanActionListener implements ActionListener {
  final DlgEditWifi editWifi;

  WifiScanActionListener(DlgEditWifi wifi) {
    editWifi = wifi;
  }

  public void actionPerformed(ActionEvent e) {
    DlgWifiScan wifiScan = new DlgWifiScan(editWifi.getBounds(), DlgEditWifi.instance, editWifi.device);
    wifiScan.setVisible(true);
  }
}

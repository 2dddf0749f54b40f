/*
 * Opens the detail dialog for the device being edited in the WiFi edit dialog, then acts on the
 * flags it leaves set: a reset hides the edit dialog, and a confirmation sends the edited config.
 */
package iotservice.ui;

import iotservice.device.Device;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DetailActionListener implements ActionListener {
  final DlgEditWifi editWifi;

  DetailActionListener(DlgEditWifi wifi) {
    editWifi = wifi;
  }

  public void actionPerformed(ActionEvent e) {
    // Positioned from the static DlgEditWifi.instance bounds rather than from editWifi itself.
    DlgDetail detail = new DlgDetail(DlgEditWifi.instance.getBounds(), editWifi.device);
    detail.setVisible(true);
    if(detail.reseted) {
      editWifi.reseted = true;
      editWifi.setVisible(false);
    }
    if(detail.confirmed) {
      Device newDev = detail.newDev;
      // Sent with a 5000 ms timeout; the callback receives this listener and newDev.
      editWifi.device.doSetConfig(5000, new DetailActionCallback(this, newDev), newDev);
    }
  }
}

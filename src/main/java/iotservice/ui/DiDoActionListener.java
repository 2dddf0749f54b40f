/*
 * Button handler in the WiFi edit dialog that opens the DiDo control dialog, centred on the edit
 * dialog, for its current device.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiDoActionListener implements ActionListener {
  final DlgEditWifi editWifi;

  DiDoActionListener(DlgEditWifi wifi) {
    editWifi = wifi;
  }

  public void actionPerformed(ActionEvent e) {
    DlgDiDo dlg = new DlgDiDo(editWifi.getBounds(), editWifi.device);
    dlg.setVisible(true);
  }
}

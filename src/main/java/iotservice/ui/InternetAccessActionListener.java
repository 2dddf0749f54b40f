/*
 * Keeps the outbound rule setup button enabled only while the Internet access checkbox in the WiFi
 * edit dialog is ticked, rechecked on each click.
 */
package iotservice.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InternetAccessActionListener implements ActionListener {
  final DlgEditWifi editWifi;
  InternetAccessActionListener(DlgEditWifi wifi){
    editWifi = wifi;
  }

  public void actionPerformed(ActionEvent e) {
    if(editWifi.chckInternetAccess.isSelected()) {
      editWifi.btnOutRuleSetup.setEnabled(true);
    }else {
      editWifi.btnOutRuleSetup.setEnabled(false);
    }
  }
}

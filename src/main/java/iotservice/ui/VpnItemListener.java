/*
 * Forwards VPN combo selections in the WiFi edit dialog to combVPNChanged, reacting to SELECTED
 * events only.
 */
package iotservice.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VpnItemListener implements ItemListener {
  final DlgEditWifi editWifi;
  VpnItemListener(DlgEditWifi wifi) {
    editWifi = wifi;
  }
  
  public void itemStateChanged(ItemEvent e) {
    if(e.getStateChange() == ItemEvent.SELECTED) {
      editWifi.combVPNChanged();
    }
  }
}

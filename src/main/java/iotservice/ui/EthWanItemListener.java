/*
 * Forwards selection changes of the WAN combo in the WiFi edit dialog to combEthWanChanged,
 * ignoring deselection events.
 */
package iotservice.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EthWanItemListener implements ItemListener {
  final DlgEditWifi editWifi;

  EthWanItemListener(DlgEditWifi wifi) {
    editWifi = wifi;
  }

  public void itemStateChanged(ItemEvent e) {
    // A combo change fires DESELECTED then SELECTED; filtering keeps one call per change.
    if(e.getStateChange() == ItemEvent.SELECTED) {
      editWifi.combEthWanChanged();
    }
  }
}

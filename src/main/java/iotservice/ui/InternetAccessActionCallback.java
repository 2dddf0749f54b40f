/*
 * Completion callback for sending an edited config from the WiFi edit dialog: on success it copies
 * the sent device into the dialog's device, otherwise it logs and shows an alert.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import util.Lang;

class InternetAccessActionCallback implements JcmdCB {
  final InternetAccessActionListener listener;

  InternetAccessActionCallback(InternetAccessActionListener listener, Device device) {
    this.listener = listener;
    newDev = device;
  }

  public void cb(int state) {
    if(state == 0) {
      // Only state 0 commits the new values locally, so a failed send leaves the dialog's device
      // as it was.
      listener.editWifi.device.copy(newDev);
    }else {
      System.out.println("Update PortForward failed!");
      // The alert is centred on the static DlgEditWifi.instance bounds.
      DlgAlert alert = new DlgAlert(DlgEditWifi.instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
      alert.setVisible(true);
    }
  }

  private final Device newDev;
}

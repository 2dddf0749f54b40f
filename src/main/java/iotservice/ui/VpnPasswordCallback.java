/*
 * Callback after a device request from the WiFi edit dialog: on success it may ask for the device
 * password before refreshing the dialog, and on failure it shows a connection alert and hides the
 * dialog.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.device.jcmd.JcmdCB;

import util.Lang;

class VpnPasswordCallback implements JcmdCB {
  final VpnItemListener listener;

  VpnPasswordCallback(VpnItemListener listener) {
    this.listener = listener;
  }

  public void cb(int state) {
    if(state == 0) {
      Waiting.hideView();
      //prompt dialog for password
      if(!listener.editWifi.device.sysSetup.password.equals("admin") &&
         !listener.editWifi.device.sysSetup.password.equals(IOTService.devEditKey)) {
        // No prompt when the password is "admin" or equals the key cached in IOTService.devEditKey
        // from an earlier correct entry.
        DlgInputPwd dlg = new DlgInputPwd(listener.editWifi.getBounds());
        dlg.setVisible(true);
        // A matching entry is cached so later checks skip the prompt; a cancel or a wrong entry
        // hides the edit dialog.
        if(dlg.confirmed &&
           dlg.pwd.equals(listener.editWifi.device.sysSetup.password)) {
          IOTService.devEditKey = dlg.pwd;
        }else {
          listener.editWifi.setVisible(false);
        }
      }
      // Runs on every success path, including after the dialog was hidden.
      listener.editWifi.viewUpdate();
    }else {
      DlgAlert alert = new DlgAlert(listener.editWifi.getBounds(), 1,
          Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
      // The waiting view is hidden before the alert is shown.
      Waiting.hideView();
      alert.setVisible(true);
      listener.editWifi.setVisible(false);
    }
  }
}

package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import util.Lang;

/**
 * The answer to the detail settings sent from DlgDetail: on success the edit dialog's device takes
 * them over, else an alert says the setting failed.
 */
class DetailActionCallback implements JcmdCB {
  final DetailActionListener listener;

  DetailActionCallback(DetailActionListener listener, Device newDev) {
    this.listener = listener;
    this.newDev = newDev;
  }

  public void cb(int state) {
    if(state == 0) {
      listener.editWifi.device.copy(newDev);
    }else {
      DlgAlert alert = new DlgAlert(DlgEditWifi.instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
      alert.setVisible(true);
    }
  }

  private final Device newDev;
}

/*
 * Dialog with two toggle buttons for a device's DiDo 1 and DiDo 2 settings, shown as "1" on green
 * or "0" on red. A click clones the device, flips the matching flag on the clone and, after a 50
 * ms timer, shows the waiting view and sends the clone with doSetConfig. Only when the callback
 * reports state 0 is the same flag flipped on the held device and both buttons redrawn, so the
 * display follows confirmed values. The waiting view is hidden on every reply.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.EUtil;

public class DlgDiDo extends JDialog {
  private static final long serialVersionUID = 1L;
  private final JPanel contentPanel = new JPanel();
  private JButton btnDiDo1;
  private JButton btnDiDo2;
  /**
   * Same object as the dev argument; the buttons read from it and the callbacks write to it.
   */
  private Device device;

  /**
   * Create the dialog.
   */
  public DlgDiDo(Rectangle bounds, final Device dev) {
    device = dev;
    setResizable(false);
    setTitle("DiDo Ctrl");
    setModal(true);
    setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
    // Sets the 314x214 size first; the next line recentres that size over the caller's bounds.
    setBounds(100, 100, 314, 214);
    setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(null);
    
    JLabel lblDido = new JLabel("DiDo 1:");
    lblDido.setBounds(47, 29, 72, 18);
    contentPanel.add(lblDido);
    
    btnDiDo1 = new JButton("1");
    btnDiDo1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The clone carries the requested value, so the held device stays unchanged until the
        // device accepts it.
        final Device newDev = Device.clone(dev);
        newDev.sysSetup.didoctrl1 = !newDev.sysSetup.didoctrl1;
        // One-shot timer: the task cancels it on start so its thread ends. The send runs on the
        // timer thread after 50 ms instead of inside this click handler.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            timer.cancel();
            // Shown for 3000 ms over this dialog, labelled with the device MAC.
            Waiting.showView(getBounds(), 3000, DlgDiDo.this, device.status.mac);
            device.doSetConfig(5000, new JcmdCB() {
              public void cb(int state) {
                // State 0 is the success case; flipping the held flag mirrors the value sent, e.g.
                // true held and false in the clone ends with both false.
                if(state == 0) {
                  device.sysSetup.didoctrl1 = !device.sysSetup.didoctrl1;
                  updateButton();
                }
                // Runs on success and failure alike, so the waiting view does not stay up after a
                // reply.
                Waiting.hideView();
              }
            }, newDev);
          }
        }, 50);
      }
    });
    btnDiDo1.setBounds(133, 25, 113, 27);
    contentPanel.add(btnDiDo1);
    
    JLabel lblDido_1 = new JLabel("DiDo 2:");
    lblDido_1.setBounds(47, 69, 72, 18);
    contentPanel.add(lblDido_1);
    
    btnDiDo2 = new JButton("1");
    btnDiDo2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same flow as DiDo 1, applied to didoctrl2.
        final Device newDev = Device.clone(dev);
        newDev.sysSetup.didoctrl2 = !newDev.sysSetup.didoctrl2;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            timer.cancel();
            Waiting.showView(getBounds(), 3000, DlgDiDo.this, device.status.mac);
            device.doSetConfig(5000, new JcmdCB() {
              public void cb(int state) {
                if(state == 0) {
                  device.sysSetup.didoctrl2 = !device.sysSetup.didoctrl2;
                  updateButton();
                }
                Waiting.hideView();
              }
            }, newDev);
          }
        }, 50);
      }
    });
    btnDiDo2.setBounds(133, 65, 113, 27);
    contentPanel.add(btnDiDo2);
    
    {
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Only hides the dialog; toggles already confirmed stay applied.
            setVisible(false);
          }
        });
        cancelButton.setActionCommand("Cancel");
        buttonPane.add(cancelButton);
      }
    }
    // Sets the initial text and colour from the device before the dialog is shown.
    updateButton();
  }

  /**
   * Both buttons are redrawn from the held device on each call, not only the clicked one.
   */
  private void updateButton() {
    if(device.sysSetup.didoctrl1) {
      btnDiDo1.setText("1");
      btnDiDo1.setBackground(Color.green);
    }else {
      btnDiDo1.setText("0");
      btnDiDo1.setBackground(Color.red);
    }
    if(device.sysSetup.didoctrl2) {
      btnDiDo2.setText("1");
      btnDiDo2.setBackground(Color.green);
    }else {
      btnDiDo2.setText("0");
      btnDiDo2.setBackground(Color.red);
    }
  }
}

/*
 * Handles a serial reply: clears the busy flag, then continues with cmdEcho in command mode if the
 * reply starts with "+ok", otherwise reports failure through cmdCallback.
 */
package iotservice.device.serial;

import common.Callback;

import iotservice.itf.serial.SerialReadCB;
import iotservice.ui.serial.ELog;

import java.nio.ByteBuffer;

import util.EUtil;

class DeviceSerialOkReadCB implements SerialReadCB {
    final DeviceSerialCmdReadCB owner;
    private final Callback callback;

    DeviceSerialOkReadCB(DeviceSerialCmdReadCB owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void cb(int state, ByteBuffer buffer) {
        // Cleared before branching, so every outcome below, failures included, leaves the port not
        // busy.
        owner.serial.isBusy = false;
        if (buffer == null || buffer.remaining() == 0) {
            ELog.Log(ELog.SCREENLOG, "RPL:Failed!");
            owner.serial.cmdCallback(callback, false);
        } else {
            String strRpl = EUtil.getString(buffer);
            ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
            // The length check stops substring from throwing on replies under three characters,
            // such as "ok".
            if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
                owner.serial.inCmd = true;
                owner.serial.cmdEcho(callback);
            } else {
                owner.serial.cmdCallback(callback, false);
            }
        }
    }
}

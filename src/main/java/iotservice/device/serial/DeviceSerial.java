/*
 * Drives a serial-attached device through text AT commands and copies the replies into one shared
 * Device model: status, sysSetup, uartSetup and sockSetupList. Each command has an asynchronous
 * cmdGet_/cmdSet_ form. It passes cmdSendCheck, clears pending input, sends over the SerialItf
 * singleton, raises isBusy, and parses the reply in a read callback through preProcess and
 * checkRpl. Most commands also have a blocking sycCmd form that waits on sycCmdSem until that
 * callback releases it, and sycCmdReadAll chains these to read the whole configuration in a fixed
 * order. Set commands build their text from the current Device fields, so callers fill the model
 * first and then call the setter.
 */
package iotservice.device.serial;

import common.Callback;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;
import iotservice.itf.serial.SerialItf;
import iotservice.itf.serial.SerialReadCB;
import iotservice.ui.serial.ELog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

import util.EUtil;

/**
 * 串口设备
 *
 */
public class DeviceSerial {
    //串口读超时时间
    private static final int readTimeout = 6;
    //设备
    public Device device;
    //串口正在通信标志
    boolean isBusy = false;
    //AT指令模式标志
    boolean inCmd = false;

    //PC端串口参数
    public String pcCOM = "";
    public int pcBaudrate;
    public int pcDatabits;
    public int pcStopbits;
    public String pcParity = "";

    /**
     * Builds a two-UART device model. uartSetup and uartStatus are indexed by uartId-1, so index 0
     * is UART 1 and index 1 is UART 2. Any uartId outside 1..2 passed to the UART readers or
     * setters makes them throw ArrayIndexOutOfBoundsException.
     */
    public DeviceSerial()
    {
        //同步执行AT用
        sycCmdSem = new Semaphore(1);
        // The semaphore is created with one permit and that permit is taken here, so it starts at
        // zero. Each sync wrapper's doLock can then pass only after the matching callback calls
        // doUnlock.
        doLock(sycCmdSem);

        device = new Device();
        // TYPE_G10 stays the product ID until cmdGet_PID accepts a reply. The parsers below also
        // pass TYPE_G10 when they create a missing SockSetup.
        device.status.productID = DevType.TYPE_G10;
        device.uartSetup = new UartSetup[2];
        device.status.uartStatus = new UartStatus[2];
        // Both slots get fresh objects so the parsers can write fields without null checks.
        // DevType.getUartNumber later decides whether the second slot is read at all.
        for(int i =0;i<2;i++)
        {
            device.status.uartStatus[i] = new UartStatus();
            device.uartSetup[i] = new UartSetup();
        }
    }

    /**
     * Clears the busy and command-mode flags without touching sycCmdSem or the device model. Apart
     * from a read callback, this is the only place in the class that lowers isBusy, so it lets
     * cmdSendCheck pass again.
     */
    public void reset()
    {
        //串口正在通信标志
        isBusy = false;
        //AT指令模式标志
        inCmd = false;
    }

    /**
     * isBusy is raised just after a command's send and lowered first thing in its read callback.
     * cmdSendCheck refuses new commands while it is set.
     */
    public boolean isBusy()
    {
        return isBusy;
    }

    /**
     * inCmd is set by cmdGetinCmd when the device echoes "+++" and by checkEchoCmdMode. It is
     * cleared by reset, by an empty reply in checkRpl, cmdEcho or cmd_UPGRADE, and by cmd_FCLR,
     * cmd_RELD and cmd_ENTM.
     */
    public boolean isIncmd()
    {
        return inCmd;
    }

    /***********************************同步方法******************************************/
    /**
     * 读取GSM module信息
     */
    public void sysCmdReadGsm()
    {
        //IMIEI
        if(!sycCmdGet_IMEI())
            ELog.Log(ELog.BOTHLOG,"Read IMEI failed!");
        //ICCID
        if(!sycCmdGet_ICCID())
            ELog.Log(ELog.BOTHLOG,"Read ICCID failed!");

        //signal
        if(!sycCmdGet_GSLQ())
            ELog.Log(ELog.BOTHLOG,"Read GSLQ failed!");
    }

    /**
     * 全部读取
     * @return
     */
    public boolean sycCmdReadAll(){
        //PID
        if(!sycCmdGet_PID())
        {
            // PID is read first because the product ID it stores feeds DevType.getUartNumber
            // further down, which decides whether UART 2 is queried. The chain stops at the first
            // failed step and returns false, and the fields earlier steps wrote stay in the model.
            ELog.Log(ELog.BOTHLOG,"Read PID failed!");
            return false;
        }
        //IOTEN
        if(!sycCmdGet_IOTEN())
        {
            ELog.Log(ELog.BOTHLOG,"Read IOTEN failed!");
            return false;
        }
        //MAC
        if(!sycCmdGet_WSMAC())
        {
            ELog.Log(ELog.BOTHLOG,"Read WSMAC failed!");
            return false;
        }

        //signal
        if(!sycCmdGet_GSLQ())
        {
            // GSLQ fails on an empty or malformed reply, or on a value that splits into no fields.
            // A bare connection flag without a level is accepted.
            ELog.Log(ELog.BOTHLOG,"Read GSLQ failed!");
            return false;
        }

        //IMIEI
        if(!sycCmdGet_IMEI())
        {
            // IMEI and ICCID treat a missing or malformed reply as an empty value and still report
            // success. These two steps therefore fail only when cmdSendCheck refuses the command.
            ELog.Log(ELog.BOTHLOG,"Read IMEI failed!");
            return false;
        }
        //ICCID
        if(!sycCmdGet_ICCID())
        {
            ELog.Log(ELog.BOTHLOG,"Read ICCID failed!");
            return false;
        }

        //heartBeat
        if(!sycCmdGet_HEART(1))
        {
            // The UART 1 block reads heartbeat, gap time, Modbus switch and line settings into
            // uartSetup[0]. For a product with one UART, nothing more is read for UARTs.
            ELog.Log(ELog.BOTHLOG,"Read UART1 heartbeat failed!");
            return false;
        }

        //gattime
        if(!sycCmdGet_UARTTM(1))
        {
            ELog.Log(ELog.BOTHLOG,"Read uart1 gattime failed!");
            return false;
        }
        //modbus
        if(!sycCmdGet_MODBUS(1))
        {
            ELog.Log(ELog.BOTHLOG,"Read uart1 modbus failed!");
            return false;
        }
        //uart1
        if(!sycCmdGet_UART(1))
        {
            ELog.Log(ELog.BOTHLOG,"Read uart1 failed!");
            return false;
        }

        // Only products that DevType reports with more than one UART get this block, which fills
        // uartSetup[1]. The product ID tested is whatever cmdGet_PID stored, or TYPE_G10 if that
        // read never replaced it.
        if(DevType.getUartNumber(device.status.productID) > 1)
        {
            //heartBeat
            if(!sycCmdGet_HEART(2))
            {
                ELog.Log(ELog.BOTHLOG,"Read UART2 heartbeat failed!");
                return false;
            }
            //gattime
            if(!sycCmdGet_UARTTM(2))
            {
                ELog.Log(ELog.BOTHLOG,"Read uart2 gattime failed!");
                return false;
            }
            //modbus
            if(!sycCmdGet_MODBUS(2))
            {
                ELog.Log(ELog.BOTHLOG,"Read uart2 modbus failed!");
                return false;
            }
            //uart2
            if(!sycCmdGet_UART(2))
            {
                ELog.Log(ELog.BOTHLOG,"Read uart2 failed!");
                return false;
            }
        }

        //socketA
        if(!sycCmdGet_NETP("A"))
        {
            // The three NETP reads must run before the per-socket pass below. They create each
            // SockSetup entry if it is missing and set its protocol, and a socket left with
            // protocol OFF skips readSockPara.
            ELog.Log(ELog.BOTHLOG,"Read SOCKA failed!");
            return false;
        }

        //socketB
        if(!sycCmdGet_NETP("B"))
        {
            ELog.Log(ELog.BOTHLOG,"Read SOCKB failed!");
            return false;
        }

        //serverC
        if(!sycCmdGet_NETP("C"))
        {
            ELog.Log(ELog.BOTHLOG,"Read SOCKC failed!");
            return false;
        }


        // A socket whose protocol is "OFF" in any case is not queried further. Its heartbeat,
        // registration and tag fields then keep their earlier values, and so does socket A's HTTP
        // data.
        SockSetup ss = device.findSockSetup("A");
        if(ss != null) {
            //sockA
            if (!ss.protocol.equalsIgnoreCase("OFF")) {
                //完善SOCKA的参数
                if (!readSockPara("A")) {
                    return false;
                }
            }
        }

        //socketB
        ss = device.findSockSetup("B");
        if(ss != null) {
            if (!ss.protocol.equalsIgnoreCase("OFF")) {
                //完善SOCKB的参数
                if (!readSockPara("B"))
                {
                    return false;
                }
            }
        }

        //serverC
        ss = device.findSockSetup("C");
        // Server C gets the same treatment as A and B. Only socket A goes on to read the HTTP
        // method, URL and header text inside readSockPara.
        if(ss != null) {
            if (!ss.protocol.equalsIgnoreCase("OFF")) {
                //完善SOCKC的参数
                if (!readSockPara("C"))
                {
                    return false;
                }
            }
        }

        //完善VER
        if(!sycCmdGet_VER())
        {
            // VER, SLEEP, SLEEPTM and WEL each fail on an empty reply or one lacking the "+ok="
            // prefix. Any one of those failures ends the whole read with false.
            ELog.Log(ELog.BOTHLOG,"Read VER failed!");
            return false;
        }

        //完善SLEEP
        if(!sycCmdGet_SLEEP())
        {
            ELog.Log(ELog.BOTHLOG,"Read SLEEP failed!");
            return false;
        }

        //完善SLEEPTM
        if(!sycCmdGet_SLEEPTM())
        {
            ELog.Log(ELog.BOTHLOG,"Read SLEEPTM failed!");
            return false;
        }

        //完善WEL
        if(!sycCmdGet_WEL())
        {
            ELog.Log(ELog.BOTHLOG,"Read WEL failed!");
            return false;
        }

        // Reached only when every step above succeeded.
        return true;
    }

    /**
     * Reads the per-socket details that NETP does not carry, in this order: heartbeat,
     * registration mode, registration data, registration enable, data tag, tag enable and link
     * state. It stops at the first failure. Mode must come before enable: NREGEN sets registMode
     * to 0 for off and only lifts a 0 to 1 otherwise. A mode of 2 or 3 read by NREGSND therefore
     * survives an "on" reply.
     */
    private boolean readSockPara(String sockId)
    {
        //heartbeat
        if(!sycCmdGet_HEART(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" heartbeat failed!");
            return false;
        }

        //regsend
        if(!sycCmdGet_NREGSND(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" regsend failed!");
            return false;
        }

        //regData
        if(!sycCmdGet_NREGDT(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" regData failed!");
            return false;
        }

        //regEN
        if(!sycCmdGet_NREGEN(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" regEN failed!");
            return false;
        }

        //DataTag
        if(!sycCmdGet_NETPID(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" DataTag failed!");
            return false;
        }

        //DataTagEN
        if(!sycCmdGet_NETPIDEN(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" DataTagEN failed!");
            return false;
        }

        //NETPLK
        if(!sycCmdGet_NETPLK(sockId))
        {
            ELog.Log(ELog.BOTHLOG,"Read "+sockId+" Link failed!");
            return false;
        }

        // Only socket A carries HTTP settings. The HTTP readers called below always look up socket
        // A themselves rather than taking a socket id.
        if(sockId.equals("A")) {
            SockSetup nst = device.findSockSetup("A");
            if(nst != null) {
                // This test is case-sensitive. cmdGet_NETP only ever stores the upper-case "HTTP",
                // so a socket read from the device as HTTP matches.
                if (nst.protocol.equals("HTTP")) {
                    //Http type
                    if (!sycCmdGet_HTPTP()) {
                        ELog.Log(ELog.BOTHLOG, "Read A HTPTP failed!");
                        return false;
                    }

                    //Http url
                    if (!sycCmdGet_HTPURL()) {
                        ELog.Log(ELog.BOTHLOG, "Read A HTPURL failed!");
                        return false;
                    }

                    //Http other
                    if (!sycCmdGet_HTPHEAD()) {
                        ELog.Log(ELog.BOTHLOG, "Read A HTPHEAD failed!");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A result slot and a gate shared by every sync wrapper. The callback writes sycCmdRet and
     * then releases sycCmdSem, and the waiting wrapper reads sycCmdRet after acquiring. With one
     * slot and one permit, two sync calls must not be in flight at once. Every async method a
     * wrapper calls must invoke its callback exactly once, or the permit count drifts.
     */
    boolean sycCmdRet = false;
    Semaphore sycCmdSem = null;

    /**
     * 同步读取PID
     * @return
     */
    public boolean sycCmdGet_PID()
    {
        // Every sycCmd wrapper follows this pattern. If cmdSendCheck refuses, the callback runs
        // before doLock, so doLock takes the released permit straight back. Otherwise doLock
        // blocks until the read callback releases it. If SerialItf delivered read callbacks on the
        // calling thread after uartRead returns, this wait would never end.
        cmdGet_PID(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        // sycCmdRet is read only after the permit is taken, so it holds the state this command's
        // callback wrote.
        return sycCmdRet;
    }

    /**
     * 异步读取PID
     * @param cb
     */
    public void cmdGet_PID(final Callback cb)
    {
        // cmdSendCheck refuses when the port is disconnected or a command is still waiting for its
        // reply. In that case it has already called cb with false, so the method just returns.
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+PID\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        // Pending input is cleared before sending, so a late reply to an earlier command is not
        // parsed as this command's answer.
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        // isBusy is raised only after the send and lowered first in the read callback, so
        // cmdSendCheck blocks overlapping commands for the span of the read.
        isBusy = true;
        // readTimeout is passed to every configuration read. The mode-entry reads in cmdGetinCmd
        // and checkEchoCmdMode use the shorter values 1 and 2.
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                // checkRpl returns null for an empty reply, one that is too short, or one without
                // "+ok=" at its start. Otherwise it returns the text between "+ok=" and the last
                // four characters.
                String strRpl = checkRpl(buffer,true);
                System.out.println("strRpl="+strRpl);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // Only a product ID that DevType accepts replaces the stored one. An unknown
                    // ID fails the command and leaves the previous value in place.
                    if(DevType.isLegal(strRpl))
                    {
                        device.status.productID = strRpl;
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步获取IOT toggle
     * @return
     */
    public boolean sycCmdGet_IOTEN()
    {
        cmdGet_IOTEN(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取IOT toggle
     * @param cb
     */
    public void cmdGet_IOTEN(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+IOTEN\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // With three fields, such as "ON,x,y", the switch is set true (only "on" in
                    // any case counts) and the bounds become x and y. A single field sets only the
                    // switch and clears both bounds. Any other field count fails and changes
                    // nothing.
                    String[] paras = strRpl.split(",");
                    if (paras.length == 3) {
                        device.sysSetup.ioten = (paras[0].equalsIgnoreCase("on"));
                        device.sysSetup.iotStart = paras[1];
                        device.sysSetup.iotEnd = paras[2];
                        cmdCallback(cb, true);
                    } else if (paras.length == 1) {
                        device.sysSetup.ioten = (paras[0].equalsIgnoreCase("on"));
                        device.sysSetup.iotStart = "";
                        device.sysSetup.iotEnd = "";
                        cmdCallback(cb, true);
                    } else {
                        cmdCallback(cb, false);
                    }
                }
            }
        });
    }

    /**
     * 同步设置IOT toggle
     * @return
     */
    public boolean sycCmdSet_IOTEN()
    {
        cmdSet_IOTEN(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置IOT toggle
     * @param cb
     */
    public void cmdSet_IOTEN(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        String cmd ="";
        // When the switch is on, the stored bounds are sent as given, for example
        // "AT+IOTEN=on,x,y". When it is off, the bounds are left out.
        if(device.sysSetup.ioten == true)
            cmd = "AT+IOTEN=on,"+device.sysSetup.iotStart+","+device.sysSetup.iotEnd;
        else
            cmd = "AT+IOTEN=off";
        cmd = cmd+"\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);

        uartReadClean();

        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                //应答只记录，不影响结果
                checkRpl(buffer, true);
                // Success is reported whatever the reply, even an empty one. checkRpl still runs
                // for its logging, and it clears inCmd when nothing came back.
                cmdCallback(cb, true);
            }
        });
    }

    /**
     * 同步读取MAC
     * @return
     */
    public boolean sycCmdGet_WSMAC()
    {
        cmdGet_WSMAC(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取MAC
     * @param cb
     */
    public void cmdGet_WSMAC(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+WSMAC\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // The same reply is stored as both the MAC and the module serial number.
                    device.status.mac = strRpl;
                    device.status.moduleSN = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步读GPRS信号
     * @return
     */
    public boolean sycCmdGet_GSLQ()
    {
        cmdGet_GSLQ(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读GPRS信号
     * @param cb
     */
    public void cmdGet_GSLQ(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+GSLQ\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // The reply has the form "state,level". Any state other than "0" means
                    // connected, and the level goes through EUtil.strToi, so "1,23" gives
                    // connected with level 23. A single field updates only the connection flag and
                    // keeps the old level.
                    String[] paras = strRpl.split(",");
                    if(paras.length == 2)
                    {
                        device.status.gsmConnect = !paras[0].equalsIgnoreCase("0");
                        device.status.gslq = EUtil.strToi(paras[1]);
                        cmdCallback(cb,true);
                    }
                    else if(paras.length == 1)
                    {
                        device.status.gsmConnect = !paras[0].equalsIgnoreCase("0");
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步读IMEI
     * @return
     */
    public boolean sycCmdGet_IMEI()
    {
        cmdGet_IMEI(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读IMEI
     * @param cb
     */
    public void cmdGet_IMEI(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+IMEI\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //无应答时置空
                    device.status.imei = "";
                    // checkRpl's null covers a malformed reply as well as silence. Both store an
                    // empty IMEI and report success, so a caller cannot tell them apart.
                    cmdCallback(cb,true);
                }
                else
                {
                    device.status.imei = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步读取ICCID
     * @return
     */
    public boolean sycCmdGet_ICCID()
    {
        cmdGet_ICCID(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取ICCID
     * @param cb
     */
    public void cmdGet_ICCID(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+ICCID\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //无应答时置空
                    device.status.iccid = "";
                    // As with IMEI, an absent or malformed reply clears the stored ICCID and still
                    // counts as success.
                    cmdCallback(cb,true);
                }
                else
                {
                    device.status.iccid = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步读取AT+IMSI
     * @return
     */
    public boolean sycCmdGet_IMSI()
    {
        cmdGet_IMSI(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取IMSI
     * @param cb
     */
    public void cmdGet_IMSI(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+IMSI\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if (strRpl == null)
                {
                    //无应答时置空
                    device.status.imsi = "";
                    // An absent or malformed reply clears the stored IMSI and still counts as
                    // success.
                    cmdCallback(cb, true);
                }
                else
                {
                    device.status.imsi = strRpl;
                    cmdCallback(cb, true);
                }
            }
        });
    }

    /**
     * 同步读取IP地址
     * @return
     */
    public boolean sycCmdGet_WANN()
    {
        cmdGet_WANN(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取IP地址
     * @param cb
     */
    public void cmdGet_WANN(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+WANN\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //无应答时置空
                    device.sysSetup.ipAddress = "";
                    // An absent or malformed reply clears sysSetup.ipAddress and still counts as
                    // success.
                    cmdCallback(cb,true);
                }
                else
                {
                    device.sysSetup.ipAddress = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步读取串口心跳包
     * @param uartId
     * @return
     */
    public boolean sycCmdGet_HEART(int uartId)
    {
        cmdGet_HEART(uartId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取串口心跳包
     * @param uartId
     * @param cb
     */
    public void cmdGet_HEART(final  int uartId,final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HEART="+uartId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {

            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // With three fields ("id,time,code"), the time is parsed and the code is kept
                    // only when the time is positive. So "1,30,XYZ" stores 30 and XYZ, while
                    // "1,0,XYZ" stores 0 and an empty code. Exactly two fields, or four or more,
                    // reset the time to 0 and the code to empty.
                    String[] paras = strRpl.split(",");
                    if((paras.length >= 2))
                    {
                        if(paras.length == 3)
                        {
                            device.uartSetup[uartId-1].heartBeatTime = EUtil.strToi(paras[1]);
                            if(device.uartSetup[uartId-1].heartBeatTime > 0)
                            {
                                device.uartSetup[uartId-1].heartBeatCode = paras[2];
                            }
                            else {
                                device.uartSetup[uartId-1].heartBeatCode = "";
                            }
                        }
                        else
                        {
                            device.uartSetup[uartId-1].heartBeatTime = 0;
                            device.uartSetup[uartId-1].heartBeatCode = "";
                        }
                        cmdCallback(cb,true);
                    }
                    else if(paras.length == 1)
                    {
                        //设备未配置心跳包
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置串口心跳包
     * @return
     */
    public boolean sycCmdSet_HEART(int uartId)
    {
        cmdSet_HEART(uartId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置串口心跳包
     * @param cb
     */
    public void cmdSet_HEART(final int uartId,final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HEART="+uartId+",";
        // A time of 0 sends "AT+HEART=1,0" with no code. Otherwise the time and code follow, for
        // example "AT+HEART=2,30,XYZ".
        if(device.uartSetup[uartId-1].heartBeatTime == 0)
            cmd += "0\n";
        else
        {
            //有效
            cmd += device.uartSetup[uartId-1].heartBeatTime+","+device.uartSetup[uartId-1].heartBeatCode+"\n";
        }
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                // Set replies go through the read prefix "+ok=", so success needs a reply of at
                // least eight characters starting with it. The returned value itself is not
                // inspected.
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取网络心跳包
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_HEART(String sockId)
    {
        cmdGet_HEART(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取网络心跳包
     * @param sockId
     * @param cb
     */
    public void cmdGet_HEART(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HEART="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {

            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // Here a single field fails the command, whereas the UART variant accepts one
                    // field as "not configured".
                    String[] paras = strRpl.split(",");
                    if((paras.length >= 2))
                    {
                        // A socket's SockSetup is created with TYPE_G10 defaults if it does not
                        // exist yet, so the parsed values always have an entry to land in. The
                        // same create-if-missing step appears in each per-socket reader below.
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        // heartBeatEn follows the time: a positive time means enabled with the
                        // code kept, and 0 or less means disabled with an empty code. Two fields,
                        // or four or more, also disable.
                        if(paras.length == 3)
                        {
                            ss.heartBeatTime = EUtil.strToi(paras[1]);
                            if(ss.heartBeatTime > 0)
                            {
                                ss.heartBeatEn = true;
                                ss.heartBeatSerial = paras[2];
                            }
                            else {
                                ss.heartBeatEn = false;
                                ss.heartBeatSerial = "";
                            }
                        }
                        else
                        {
                            ss.heartBeatEn = false;
                            ss.heartBeatTime = 0;
                            ss.heartBeatSerial = "";
                        }
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置网络心跳包
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_HEART(String sockId)
    {
        cmdSet_HEART(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置网络心跳包
     * @param sockId
     * @param cb
     */
    public void cmdSet_HEART(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        // A socket with no SockSetup entry fails without sending anything. The callback is still
        // called, so a sync wrapper is released.
        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+HEART="+sockId+",";
        // Both the enable flag and a non-zero time are needed to send a heartbeat. If either is
        // missing, time 0 is sent.
        if(ss.heartBeatEn && ss.heartBeatTime != 0)
        {
            //有效
            cmd += ss.heartBeatTime+","+ss.heartBeatSerial+"\n";
        }
        else
            cmd += "0\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取注册包发送方式
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NREGSND(String sockId)
    {
        cmdGet_NREGSND(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取注册包发送方式
     * @param sockId
     * @param cb
     */
    public void cmdGet_NREGSND(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NREGSND="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        // The mode words map as link 1, data 2, both 3, in any case. An
                        // unrecognised word leaves registMode unchanged but still reports success.
                        // Only cmdGet_NREGEN ever sets 0, so it has to be parsed after this
                        // reader.
                        if(paras[1].equalsIgnoreCase("link"))
                            ss.registMode = 1;
                        else if(paras[1].equalsIgnoreCase("data"))
                            ss.registMode = 2;
                        else if(paras[1].equalsIgnoreCase("both"))
                            ss.registMode = 3;

                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置注册包发送方式
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NREGSND(String sockId)
    {
        cmdSet_NREGSND(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置注册包发送方式
     * @param sockId
     * @param cb
     */
    public void cmdSet_NREGSND(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        // As with the other per-socket setters, the entry must already exist, from a read or from
        // the caller adding it. Otherwise the command fails without being sent.
        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+NREGSND="+sockId+",";
        // registMode 3 sends both, 2 sends data, and anything else, including 0 and 1, sends link.
        // Whether registration is on at all is written separately by cmdSet_NREGEN.
        if(ss.registMode == 3) //link+data
            cmd += "both\n";
        else if(ss.registMode == 2)
            cmd += "data\n";
        else
            cmd += "link\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取注册包id
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NREGDT(String sockId)
    {
        cmdGet_NREGDT(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取注册包id
     * @param sockId
     * @param cb
     */
    public void cmdGet_NREGDT(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NREGDT="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        // The registration data is stored as received between the prefix and the
                        // last four characters. Because the reply is split on commas, data
                        // containing a comma gives more than two fields and fails. A single field
                        // keeps the previous data and still succeeds.
                        ss.registCode = paras[1];
                        cmdCallback(cb,true);
                    }
                    else if(paras.length == 1)
                    {
                        //设备未设置
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置注册包id
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NREGDT(String sockId)
    {
        cmdSet_NREGDT(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置注册包id
     * @param sockId
     * @param cb
     */
    public void cmdSet_NREGDT(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+NREGDT="+sockId+",";

        cmd += ss.registCode+"\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        // The byte array and its length both come from UTF-8 encoding, so registration data with
        // multi-byte characters is sent whole. The other setters that send free text do the same.
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }


    /**
     * 同步读取注册包使能
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NREGEN(String sockId)
    {
        cmdGet_NREGEN(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }


    /**
     * Reads whether registration is enabled for a socket and folds the result into registMode
     * instead of a separate flag. "off" sets 0, and any other value turns a 0 into 1 but leaves 1,
     * 2 or 3 alone. For example, mode 3 from NREGSND plus the reply "A,on" stays 3, while "A,off"
     * makes it 0.
     */
    public void cmdGet_NREGEN(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NREGEN="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        if(paras[1].equalsIgnoreCase("off"))
                            ss.registMode = 0;
                        else if(ss.registMode == 0)
                            ss.registMode = 1;
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置注册包使能
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NREGEN(String sockId)
    {
        cmdSet_NREGEN(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置注册包使能
     * @param sockId
     * @param cb
     */
    public void cmdSet_NREGEN(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+NREGEN="+sockId+",";

        // registMode 0 is the only value sent as off. Modes 1, 2 and 3 all send on.
        cmd += ((ss.registMode == 0)?"off":"on")+"\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }


    /**
     * 同步读取Data协议头
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NETPID(String sockId)
    {
        cmdGet_NETPID(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Data协议头
     * @param sockId
     * @param cb
     */
    public void cmdGet_NETPID(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NETPID="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        // The tag is stored as text. A single field keeps the previous tag and
                        // still succeeds, and a tag containing a comma splits into more fields and
                        // fails.
                        ss.dataTag = paras[1];
                        cmdCallback(cb,true);
                    }
                    else if(paras.length == 1)
                    {
                        //设备未设置
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置Data协议头
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NETPID(String sockId)
    {
        cmdSet_NETPID(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置Data协议头
     * @param sockId
     * @param cb
     */
    public void cmdSet_NETPID(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+NETPID="+sockId+",";

        cmd += ss.dataTag+"\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取Data协议头使能
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NETPIDEN(String sockId)
    {
        cmdGet_NETPIDEN(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Data协议头使能
     * @param sockId
     * @param cb
     */
    public void cmdGet_NETPIDEN(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NETPIDEN="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        // Only "on" in any case enables the tag. Any other word disables it.
                        ss.dataTagEn = (paras[1].equalsIgnoreCase("on"));
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置Data协议头使能
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NETPIDEN(String sockId)
    {
        cmdSet_NETPIDEN(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置Data协议头使能
     * @param sockId
     * @param cb
     */
    public void cmdSet_NETPIDEN(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup(sockId);
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+NETPIDEN="+sockId+",";

        cmd += ((ss.dataTagEn == true?"on":"off")+"\n");

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取网络链接状态
     * @param sockId
     * @return
     */
    public boolean sycCmdGet_NETPLK(String sockId)
    {
        cmdGet_NETPLK(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取网络链接状态
     * @param sockId
     * @param cb
     */
    public void cmdGet_NETPLK(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NETPLK="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if(paras.length == 2)
                    {
                        // Link state goes into the status list, not the setup list. A missing
                        // SockStatus is created with the socket id as its name.
                        SockStatus ss = device.findSockStatus(sockId);
                        if(ss == null)
                        {
                            ss = new SockStatus();
                            ss.name = sockId;
                            device.status.sockStatusList.add(ss);
                        }

                        // "on" in any case becomes "Connected", and any other word becomes
                        // "Disconnect".
                        ss.status =paras[1].equalsIgnoreCase("on")?"Connected":"Disconnect";
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步获取网络服务器脚本
     * @return
     */
    public boolean sycCmdGet_NETP(String sockId)
    {
        cmdGet_NETP(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取网络服务器脚本
     * @param cb
     */
    public void cmdGet_NETP(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+NETP="+sockId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // The reply fields are socket, route, protocol and address, then an optional
                    // port, connection mode and timeout. For example, "A,1,TCP,host,8080,long"
                    // gives route uart1, TCP-CLIENT, address host, port 8080 and connectMode
                    // Always. A missing port becomes 3006, and connectMode and timeOut change only
                    // when their fields are present.
                    String[] paras = strRpl.split(",");
                    if((paras.length >= 4))
                    {
                        // Route "1" or "2" maps to uart1 or uart2, "gps" to gps, and anything else
                        // falls back to uart1. TCP and UDP gain a -CLIENT suffix, HTTP is kept,
                        // and any other protocol word becomes OFF.
                        SockSetup ss = device.findSockSetup(sockId);
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }

                        //路由
                        if((paras[1].equals("1")) || (paras[1].equals("2")))
                            ss.rout="uart"+paras[1];
                        else if(paras[1].equals("gps"))
                            ss.rout = "gps";
                        else
                            ss.rout = "uart1";

                        //协议
                        if(paras[2].equalsIgnoreCase("TCP"))
                            ss.protocol = "TCP-CLIENT";
                        else if(paras[2].equalsIgnoreCase("UDP"))
                            ss.protocol = "UDP-CLIENT";
                        else if(paras[2].equalsIgnoreCase("HTTP"))
                            ss.protocol = "HTTP";
                        else
                            ss.protocol = "OFF";
                        ss.servAddress = paras[3];
                        if(paras.length >= 5)
                            ss.servPort = EUtil.strToi(paras[4]);
                        else
                            ss.servPort = 3006;
                        // Any mode word other than "long" means a short connection and is stored
                        // as Burst.
                        if(paras.length >= 6)
                        {
                            if(paras[5].equalsIgnoreCase("long"))
                                ss.connectMode = "Always";
                            else
                                ss.connectMode = "Burst";
                        }
                        if(paras.length >= 7)
                            ss.timeOut = EUtil.strToi(paras[6]);
                        cmdCallback(cb,true);
                    }
                    else if((paras.length == 3)&&(paras[2].equalsIgnoreCase("off")) ||
                            (paras.length == 2))
                    {
                        //关闭
                        SockSetup ss = device.findSockSetup(sockId);
                        // The closed form is either two fields, or three with "off" as the
                        // protocol. Three fields with another protocol fall through to failure.
                        // Only the route and protocol change, and address, port and the rest keep
                        // their previous values.
                        if(ss == null)
                        {
                            ss = new SockSetup(sockId,DevType.TYPE_G10);
                            device.sockSetupList.add(ss);
                        }


                        //路由
                        if((paras[1].equals("1")) || (paras[1].equals("2")))
                            ss.rout="uart"+paras[1];
                        else if(paras[1].equals("gps"))
                            ss.rout = "gps";
                        else
                            ss.rout = "uart1";

                        ss.protocol = "OFF";
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置网络服务器脚本
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_NETP(String sockId)
    {
        cmdSet_NETP(sockId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置网络服务器脚本
     * @param cb
     */
    public void cmdSet_NETP(final String sockId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        SockSetup ss = device.findSockSetup(sockId);
        // With no SockSetup entry, the socket is sent as off on route 1 rather than failing. This
        // setter therefore succeeds whenever the device answers with "+ok=".
        if(ss == null)
        {
            //未配置的socket设为关闭
            String cmd = "AT+NETP="+sockId+",1,off\n";
            ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
            uartReadClean();
            itf.uartSend(cmd.getBytes(), cmd.length());
            isBusy = true;
            itf.uartRead(readTimeout, new SerialReadCB() {
                @Override
                public void cb(int state, ByteBuffer buffer) {
                    isBusy = false;
                    String strRpl = checkRpl(buffer,true);
                    if(strRpl == null)
                        cmdCallback(cb,false);
                    else
                        cmdCallback(cb,true);
                }
            });
            return;
        }

        //路由
        String cmd = "AT+NETP="+sockId;
        // Only uart2 maps to route 2. uart1, gps and any other value are sent as route 1, so a gps
        // route read by cmdGet_NETP goes back out as 1.
        if(ss.rout.equalsIgnoreCase("uart1"))
            cmd += ",1";
        else if(ss.rout.equalsIgnoreCase("uart2"))
            cmd += ",2";
        else
            cmd += ",1";

        //协议
        if(ss.protocol.equalsIgnoreCase("TCP-CLIENT"))
            cmd += ",TCP";
        else if(ss.protocol.equalsIgnoreCase("UDP-CLIENT"))
            cmd += ",UDP";
        else if(ss.protocol.equalsIgnoreCase("HTTP"))
            cmd += ",HTTP";
        else {
            // Any protocol other than the three names, including OFF, is sent as off, but the
            // address and port are still appended after it.
            cmd += ",off";
        }
        // Only TCP-CLIENT and HTTP add a connection mode: Always sends long, and anything else
        // sends short plus the timeout. For example, TCP-CLIENT, uart1, address host, port 8080,
        // Burst and timeout 10 on socket A give "AT+NETP=A,1,TCP,host,8080,short,10".
        cmd += ","+ss.servAddress;
        cmd += ","+ss.servPort;

        if((ss.protocol.equalsIgnoreCase("TCP-CLIENT"))||
            (ss.protocol.equalsIgnoreCase("HTTP")))
        {
            //长连接，短连接
            if(ss.connectMode.equalsIgnoreCase("Always"))
                cmd += ",long";
            else
                cmd += ",short,"+ss.timeOut;
        }

        cmd += "\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }



    /**
     * 同步获取Http类型
     * @return
     */
    public boolean sycCmdGet_HTPTP()
    {
        cmdGet_HTPTP(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Http类型
     * @param cb
     */
    public void cmdGet_HTPTP(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HTPTP\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // HTTP fields are written only to socket A, and only when its protocol is
                    // exactly "HTTP". Otherwise the reply is ignored and the step still succeeds,
                    // as it does for every reply this reader can parse.
                    SockSetup ss = device.findSockSetup("A");
                    if(ss == null || !ss.protocol.equals("HTTP"))
                    {
                        //非HTTP时忽略
                        cmdCallback(cb,true);
                    }
                    else
                    {
                        // Matching is by substring after upper-casing, so any reply containing GET
                        // becomes GET. GET is checked before POST, and a reply with neither gives
                        // an empty type.
                        strRpl = strRpl.toUpperCase();
                        if(strRpl.indexOf("GET") >= 0)
                        {
                            ss.httpType = "GET";
                            cmdCallback(cb,true);
                        }
                        else if(strRpl.indexOf("POST") >= 0)
                        {
                            ss.httpType = "POST";
                            cmdCallback(cb,true);
                        }
                        else
                        {
                            ss.httpType = "";
                            cmdCallback(cb,true);
                        }
                    }
                }
            }
        });
    }

    /**
     * 同步设置Http类型
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_HTPTP(String sockId)
    {
        cmdSet_HTPTP(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置Http类型
     * @param cb
     */
    public void cmdSet_HTPTP(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        // The type comes from socket A's stored httpType. A missing socket A fails without
        // sending.
        SockSetup ss = device.findSockSetup("A");
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        String cmd = "AT+HTPTP="+ss.httpType+"\n";
        ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer, true);
                if (strRpl == null)
                    cmdCallback(cb, false);
                else
                    cmdCallback(cb, true);
            }
        });
    }

    /**
     * 同步获取Http url
     * @return
     */
    public boolean sycCmdGet_HTPURL()
    {
        cmdGet_HTPURL(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Http url
     * @param cb
     */
    public void cmdGet_HTPURL(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HTPURL\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    SockSetup ss = device.findSockSetup("A");
                    if(ss == null || !ss.protocol.equals("HTTP"))
                    {
                        //非HTTP时忽略
                        cmdCallback(cb,true);
                    }
                    else
                    {
                        // The reply has the form "path,version". Two fields set both, and any
                        // other count clears both while still succeeding, so a path containing a
                        // comma splits into extra fields and clears both.
                        String[] splits = strRpl.split(",");
                        if(splits.length == 2)
                        {
                            ss.httpPath = splits[0];
                            ss.httpVersion = splits[1];
                            cmdCallback(cb, true);
                        }
                        else
                        {
                            ss.httpPath = "";
                            ss.httpVersion = "";
                            cmdCallback(cb,true);
                        }
                    }
                }
            }
        });
    }

    /**
     * 同步设置Http url
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_HTPURL(String sockId)
    {
        cmdSet_HTPURL(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置Http url
     * @param cb
     */
    public void cmdSet_HTPURL(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup("A");
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        // Sends "path,version" from socket A, the same two-field layout the reader splits.
        String cmd = "AT+HTPURL="+ss.httpPath+","+ss.httpVersion+"\n";
        ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer, true);
                if (strRpl == null)
                    cmdCallback(cb, false);
                else
                    cmdCallback(cb, true);
            }
        });
    }

    /**
     * 同步获取Http other
     * @return
     */
    public boolean sycCmdGet_HTPHEAD()
    {
        cmdGet_HTPHEAD(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Http other
     * @param cb
     */
    public void cmdGet_HTPHEAD(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+HTPHEAD\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    SockSetup ss = device.findSockSetup("A");
                    if(ss == null || !ss.protocol.equals("HTTP"))
                    {
                        //非HTTP时忽略
                        cmdCallback(cb,true);
                    }
                    else
                    {
                        // The whole value after "+ok=" is stored as received. No comma split is
                        // done, so header text with commas is kept intact.
                        ss.httpOther = strRpl;
                        cmdCallback(cb,true);
                    }
                }
            }
        });
    }

    /**
     * 同步设置Http other
     * @param sockId
     * @return
     */
    public boolean sycCmdSet_HTPHEAD(String sockId)
    {
        cmdSet_HTPHEAD(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置Http other
     * @param cb
     */
    public void cmdSet_HTPHEAD(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();

        SockSetup ss = device.findSockSetup("A");
        if(ss == null)
        {
            cmdCallback(cb,false);
            return;
        }

        // Each "\r\n" in the header text is sent as the literal marker "<CRLF>", and one more
        // marker closes the text, so the command stays a single line. For example, "A: 1\r\nB: 2"
        // is sent as "AT+HTPHEAD=A: 1<CRLF>B: 2<CRLF>". A lone "\n" is not replaced.
        String cmd = "AT+HTPHEAD="+ss.httpOther.replace("\r\n","<CRLF>")+"<CRLF>"+"\n";
        ELog.Log(ELog.BOTHLOG, "SEND:" + cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer, true);
                if (strRpl == null)
                    cmdCallback(cb, false);
                else
                    cmdCallback(cb, true);
            }
        });
    }


    /**
     * 同步读取串口成包时间
     * @return
     */
    public boolean sycCmdGet_UARTTM(int uartId)
    {
        cmdGet_UARTTM(uartId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取串口成包时间
     * @param uartId
     * @param cb
     */
    public void cmdGet_UARTTM(final int uartId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+UARTTM="+uartId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // The reply has the form "id,time". The second field becomes gapTime through
                    // EUtil.strToi, so "1,50" stores 50. Any other field count fails.
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        device.uartSetup[uartId-1].gapTime = EUtil.strToi(paras[1]);
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 异步设置串口成包时间
     * @param cb
     */
    public void cmdSet_UARTTM(final int uartId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+UARTTM="+uartId+",";

        // Sends the stored gapTime for that UART, for example "AT+UARTTM=2,50".
        cmd += device.uartSetup[uartId-1].gapTime+"\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取MODBUS开关
     * @param uartId
     * @return
     */
    public boolean sycCmdGet_MODBUS(int uartId)
    {
        cmdGet_MODBUS(uartId,new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取MODBUS开关
     * @param uartId
     * @param cb
     */
    public void cmdGet_MODBUS(final int uartId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+MODBUS="+uartId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    String[] paras = strRpl.split(",");
                    if((paras.length == 2))
                    {
                        // Only "on" in any case maps to "Modbus". Every other value maps to
                        // "NONE".
                        device.uartSetup[uartId-1].proto = paras[1].equalsIgnoreCase("on")?"Modbus":"NONE";
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置MODBUS开关
     * @return
     */
    public boolean sycCmdSet_MODBUS(int uartId)
    {
        cmdSet_MODBUS(uartId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置MODBUS开关
     * @param uartId
     * @param cb
     */
    public void cmdSet_MODBUS(final int uartId,final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+MODBUS="+uartId+",";

        // Any proto other than Modbus, compared case-insensitively, is sent as off.
        if(device.uartSetup[uartId-1].proto.equalsIgnoreCase("Modbus"))
            cmd+="on\n";
        else
            cmd+="off\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取串口参数
     * @return
     */
    public boolean sycCmdGet_UART(int uartId)
    {
        cmdGet_UART(uartId,new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取串口参数
     * @param cb
     */
    public void cmdGet_UART(final int uartId, final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+UART="+uartId+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //逻辑错误
                    cmdCallback(cb,false);
                }
                else
                {
                    // The reply must have exactly six fields: id, baud rate, data bits, stop bits,
                    // parity and flow control. For example, "1,115200,8,1,P,FC" stores 115200, 8,
                    // 1, P and FlowCtrl. HD maps to Half-Duplex, and any other flow word to
                    // Disable. Numbers go through EUtil.strToi, and parity is kept as text.
                    String[] paras = strRpl.split(",");
                    if((paras.length == 6))
                    {
                        device.uartSetup[uartId-1].baudrate = EUtil.strToi(paras[1]);
                        device.uartSetup[uartId-1].databits= EUtil.strToi(paras[2]);
                        device.uartSetup[uartId-1].stopbits= EUtil.strToi(paras[3]);
                        device.uartSetup[uartId-1].parity= paras[4];

                        if(paras[5].equalsIgnoreCase("FC"))
                            device.uartSetup[uartId-1].flowCtrl= "FlowCtrl";
                        else if(paras[5].equalsIgnoreCase("HD"))
                            device.uartSetup[uartId-1].flowCtrl= "Half-Duplex";
                        else
                            device.uartSetup[uartId-1].flowCtrl= "Disable";

                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 同步设置串口参数
     * @return
     */
    public boolean sycCmdSet_UART(int uartId)
    {
        cmdSet_UART(uartId, new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步设置串口参数
     * @param uartId
     * @param cb
     */
    public void cmdSet_UART(final int uartId,final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+UART="+uartId+",";
        cmd+= device.uartSetup[uartId-1].baudrate+",";
        cmd+= device.uartSetup[uartId-1].databits+",";
        cmd+= device.uartSetup[uartId-1].stopbits+",";
        cmd+= device.uartSetup[uartId-1].parity+",";

        // Flow names map back to FC and HD, and Disable or anything else goes out as NFC. For
        // example, 9600, 8, 1, parity P and Half-Duplex on UART 1 give "AT+UART=1,9600,8,1,P,HD".
        if(device.uartSetup[uartId-1].flowCtrl.equalsIgnoreCase("FlowCtrl"))
            cmd += "FC\n";
        else if(device.uartSetup[uartId-1].flowCtrl.equalsIgnoreCase("Half-Duplex"))
            cmd += "HD\n";
        else
            cmd += "NFC\n";

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取是否可配置
     * @return
     */
    public boolean sycCmdGet_PCT()
    {
        cmdGet_PCT(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取是否可配置
     * @param cb
     */
    public void cmdGet_PCT(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+PCT\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // cfgProtected is true only for an "on" reply, and any other value clears it.
                    device.status.cfgProtected = strRpl.equalsIgnoreCase("on");
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /***********************非状态的命令*****************************************/
    /**
     * 异步清空FLASH
     * @param cb
     */
    public void cmd_FCLR(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;

        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+FCLR\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                //设备关闭命令模式
                isBusy = false;
                inCmd=false;
                // Success is reported without checking the reply, even an empty one.
                cmdCallback(cb,true);
            }
        });
    }

    /**
     * 异步恢复工厂默认
     * @param cb
     */
    public void cmd_CFGTF(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+CFGTF\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                // The reply is not examined, and unlike cmd_FCLR and cmd_RELD, inCmd is left as it
                // was.
                isBusy = false;
                cmdCallback(cb,true);
            }
        });
    }

    /**
     * 异步重启设备
     * @param cb
     */
    public void cmd_RELD(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+RELD\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                //设备关闭命令模式
                isBusy = false;
                inCmd=false;
                // As with cmd_FCLR, success does not depend on what the reply contains.
                cmdCallback(cb,true);
            }
        });
    }

    /**
     * 异步保存数据，并复位
     * @param cb
     */
    public void cmd_Z(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+Z\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        // Only the send happens here. No read is started, isBusy is not raised, and cb is called
        // only if cmdSendCheck refuses.
        itf.uartSend(cmd.getBytes(), cmd.length());
    }

    /**
     * 异步退出命令模式
     * @param cb
     */
    public void cmd_ENTM(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+ENTM\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                //设备关闭命令模式
                isBusy = false;
                inCmd=false;
                // inCmd is cleared and success reported on any reply, including none.
                cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读取固件版本号
     * @return
     */
    public boolean sycCmdGet_VER()
    {
        cmdGet_VER(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取固件版本号
     * @param cb
     */
    public void cmdGet_VER(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;

        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+VER\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // The whole value becomes swVer. An empty or malformed reply fails, which also
                    // ends sycCmdReadAll.
                    device.status.swVer = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * Blocking form of cmdGet_APPVER. Because that reader reports success even without a value,
     * this returns false only when cmdSendCheck refuses.
     */
    public boolean sycCmdGet_APPVER()
    {
        cmdGet_APPVER(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取应用版本号
     * @param cb
     */
    public void cmdGet_APPVER(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;

        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+APPVER\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                {
                    //无应答时置空
                    device.status.appVer = "";
                    cmdCallback(cb,true);
                }
                else
                {
                    device.status.appVer = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步读取Sleeptime
     * @return
     */
    public boolean sycCmdGet_SLEEPTM()
    {
        cmdGet_SLEEPTM(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取Sleeptime
     * @param cb
     */
    public void cmdGet_SLEEPTM(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+SLEEPTM\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // The whole value is parsed with EUtil.strToi. No field split is done.
                    device.sysSetup.sleepTime = EUtil.strToi(strRpl);
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步设置Sleeptime
     * @return
     */
    public boolean sycCmdSet_SLEEPTM()
    {
        cmdSet_SLEEPTM(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * Sends sysSetup.sleepTime as a decimal number, for example 30 gives "AT+SLEEPTM=30".
     */
    public void cmdSet_SLEEPTM(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+SLEEPTM="+device.sysSetup.sleepTime+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }


    /**
     * 同步读取休眠设置状态
     * @return
     */
    public boolean sycCmdGet_SLEEP()
    {
        cmdGet_SLEEP(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读取休眠设置状态
     * @param cb
     */
    public void cmdGet_SLEEP(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+SLEEP\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // sleepEn is true only for an "on" reply in any case.
                    device.sysSetup.sleepEn = strRpl.equalsIgnoreCase("on");
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步设置休眠设置状态
     * @return
     */
    public boolean sycCmdSet_SLEEP()
    {
        cmdSet_SLEEP(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * Writes the stored sleepEn flag as on or off.
     */
    public void cmdSet_SLEEP(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+SLEEP="+(device.sysSetup.sleepEn?"on":"off")+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }

    /**
     * 同步读欢迎词
     * @return
     */
    public boolean sycCmdGet_WEL()
    {
        cmdGet_WEL(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步读欢迎词
     * @param cb
     */
    public void cmdGet_WEL(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+WEL\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // The welcome text is taken whole, commas included, since no split is done.
                    device.sysSetup.welCome = strRpl;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 同步设置欢迎词
     * @return
     */
    public boolean sycCmdSet_WEL()
    {
        cmdSet_WEL(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * Sends the stored welcome text UTF-8 encoded, with the byte length of that encoding, so
     * non-ASCII text is sent whole.
     */
    public void cmdSet_WEL(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+WEL="+device.sysSetup.welCome+"\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(StandardCharsets.UTF_8), cmd.getBytes(StandardCharsets.UTF_8).length);
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                    cmdCallback(cb,true);
            }
        });
    }


    /**
     * 同步GPRS module状态
     * @return
     */
    public boolean sycCmdGet_GSMST()
    {
        cmdGet_GSMST(new Callback(){
            @Override
            public void cb(boolean state) {
                sycCmdRet = state;
                doUnlock(DeviceSerial.this.sycCmdSem);
            }
        });
        doLock(DeviceSerial.this.sycCmdSem);
        return sycCmdRet;
    }

    /**
     * 异步GPRS module状态
     * @param cb
     */
    public void cmdGet_GSMST(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+GSMST\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                String strRpl = checkRpl(buffer,true);
                if(strRpl == null)
                    cmdCallback(cb,false);
                else
                {
                    // The reply has the form "state,level", and only the word Connect in any case
                    // counts as connected, unlike the non-zero test in cmdGet_GSLQ. For example,
                    // "Connect,23" gives connected with level 23. Any other field count fails and
                    // changes nothing.
                    String[] paras = strRpl.split(",");
                    if (paras.length == 2) {
                        //状态
                        device.status.gsmConnect = paras[0].equalsIgnoreCase("Connect");
                        //信号
                        device.status.gslq = EUtil.strToi(paras[1]);
                        cmdCallback(cb, true);
                    } else
                        cmdCallback(cb, false);
                }
            }
        });
    }

    /***
     * 异步执行升级
     * @param cb
     */
    public void cmd_UPGRADE(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+UPGRADE\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                // The reply is not checked for a prefix. Any non-empty reply counts as success
                // after being logged from its "+ok" onward, while an empty reply fails and clears
                // inCmd.
                if(buffer.remaining() == 0)
                {
                    ELog.Log(ELog.SCREENLOG,"RECV:Failed!");
                    inCmd=false;
                    cmdCallback(cb,false);
                }
                else {
                    String strRpl = EUtil.getString(buffer);
                    strRpl = preProcess(strRpl);
                    ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
                    cmdCallback(cb, true);
                }
            }
        });
    }

    /**
     * 检验应答
     * @param buffer
     * @return
     */
    private String checkRpl(ByteBuffer buffer,boolean isRead)
    {
        // An empty buffer returns null and clears inCmd, so every reader that fails on silence
        // also drops the command-mode flag.
        if(buffer.remaining() == 0)
        {
            ELog.Log(ELog.SCREENLOG,"RECV:Failed!");
            inCmd=false;
            return null;
        }
        String strRpl = EUtil.getString(buffer);
        // preProcess cuts off anything before "+ok", such as echoed command text. With no "+ok" at
        // all it yields "", which the length test below rejects.
        strRpl = preProcess(strRpl);
        ELog.Log(ELog.BOTHLOG,"RECV:"+strRpl);

        String str ="";
        if(isRead == true)
            str = "+ok=";
        else
            str = "+ok";
        // The minimum is the prefix plus four trailing characters: 8 for "+ok=", which gives an
        // empty value. A reply of "+ok=on" plus four trailing characters (10 in all) returns "on".
        if(strRpl.length() < str.length()+4)
            return null;
        if(!strRpl.substring(0,str.length()).equals(str))
            return null;
        //去掉前缀和末尾4个字符
        String ret = strRpl.substring(str.length(),strRpl.length()-4);
        if(ret == null)
            return "";
        return ret;
    }

    /***********************************异步方法******************************************/
    /**
     * 异步获取AT指令模式
     * @param cb
     */
    public void cmdGetinCmd(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;
        final SerialItf itf = SerialItf.sharedInstance();
        // Sends the escape "+++" with no line ending and waits with a read timeout of 1. Silence
        // goes to checkEchoCmdMode. An "a" reply is answered with "a" and handed on, and an echoed
        // "+++" is taken as already being in command mode.
        String cmd = "+++";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(1,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                // No reply does not fail the attempt outright. checkEchoCmdMode probes with a line
                // ending, since a device already in command mode may stay silent to "+++".
                if(buffer == null || buffer.remaining() ==0)
                {
                    checkEchoCmdMode(cb);
                }
                else
                {
                    String strRpl = EUtil.getString(buffer);
                    ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
                    // The reply must be exactly "a". Anything else, including "a" followed by more
                    // characters, falls to the last branch and fails.
                    if (strRpl.equals("a"))
                    {
                        //发送确认数据
                        String cmd = "a";
                        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
                        // The answer "a" is sent without clearing input first. The read that
                        // follows is parsed by a DeviceSerialOkReadCB, which is given a
                        // DeviceSerialCmdReadCB for this instance and the caller's cb.
                        itf.uartSend(cmd.getBytes(), cmd.length());
                        isBusy = true;
                        itf.uartRead(1, new DeviceSerialOkReadCB(new DeviceSerialCmdReadCB(DeviceSerial.this), cb));
                    }
                    else if(strRpl.equals("+++"))
                    {
                        //模组在命令模式已拒绝+++设置
                        ELog.Log(ELog.SCREENLOG,"reply +++!");
                        // isBusy was lowered at the top of this callback, so cmdEcho passes
                        // cmdSendCheck. inCmd is set before cmdEcho runs and stays true if AT+E
                        // gets a reply without "+ok"; only cmdEcho's empty-reply path clears it.
                        // cmdEcho's result becomes this call's result.
                        itf.uartSend("\n".getBytes(), "\n".length());
                        EUtil.sleep(500);
                        inCmd=true;
                        cmdEcho(cb);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 异步关闭回显
     * @param cb
     */
    public void cmdEcho(final Callback cb)
    {
        if(!cmdSendCheck(cb))
            return;

        SerialItf itf = SerialItf.sharedInstance();
        String cmd = "AT+E\n";
        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                if(buffer.remaining() == 0)
                {
                    ELog.Log(ELog.SCREENLOG,"RECV:Failed!");
                    inCmd=false;
                    cmdCallback(cb,false);
                }
                else
                {
                    String strRpl = EUtil.getString(buffer);
                    strRpl = preProcess(strRpl);
                    ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
                    // Only the "+ok" start is checked, not "+ok=", and preProcess has already
                    // dropped any echoed text before it. A non-empty reply without "+ok" fails but
                    // leaves inCmd unchanged.
                    if ((strRpl.length() >= 3) && (strRpl.substring(0, 3).equals("+ok")))
                    {
                        cmdCallback(cb,true);
                    }
                    else
                        cmdCallback(cb,false);
                }
            }
        });
    }

    /**
     * 异步发送命令
     * @param cb
     */
    public void cmdSend(String cmd, final Callback cb)
    {
        // Sends raw text with a line ending added. It does not call cmdSendCheck, so it sends even
        // while another command is waiting or the port is disconnected. Any non-empty reply counts
        // as success and is logged unprocessed.
        SerialItf itf = SerialItf.sharedInstance();

        ELog.Log(ELog.BOTHLOG,"SEND:"+cmd);
        uartReadClean();
        cmd = cmd+"\n";
        itf.uartSend(cmd.getBytes(), cmd.length());
        isBusy = true;
        itf.uartRead(readTimeout,new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                if(buffer.remaining() == 0)
                {
                    ELog.Log(ELog.SCREENLOG,"RECV:Failed!");
                    cmdCallback(cb,false);
                }
                else
                {
                    String strRpl = EUtil.getString(buffer);
                    ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 检查是否已经命令模式
     */
    private void checkEchoCmdMode(final Callback cb)
    {
        // A bare line ending is sent and any reply within the read timeout of 2 is taken as proof
        // of command mode. The content is not checked, so any bytes at all set inCmd.
        SerialItf itf = SerialItf.sharedInstance();
        uartReadClean();
        itf.uartSend("\n".getBytes(), "\n".length());
        EUtil.sleep(500);
        isBusy = true;
        itf.uartRead(2, new SerialReadCB() {
            @Override
            public void cb(int state, ByteBuffer buffer) {
                isBusy = false;
                if(buffer == null || buffer.remaining() == 0)
                {
                    ELog.Log(ELog.SCREENLOG,"RECV:Failed!");
                    cmdCallback(cb,false);
                }
                else
                {
                    //已经是AT指令模式
                    inCmd = true;
                    cmdCallback(cb,true);
                }
            }
        });
    }

    /**
     * 检查串口连接
     * @return
     */
    private boolean cmdSendCheck(Callback cb)
    {
        SerialItf itf = SerialItf.sharedInstance();
        // Returns true only when the port is connected and idle. On refusal it calls cb with false
        // before returning, so a sync wrapper's doLock finds the permit already released.
        if(itf.isConnected())
        {
            if(!isBusy)
                return true;
            ELog.Log(ELog.SCREENLOG,"Uart is busy!");
            cmdCallback(cb,false);
        }
        else
        {
            ELog.Log(ELog.SCREENLOG,"Uart is not connected!");
            cmdCallback(cb,false);
        }
        return false;
    }

    /**
     * 清空接收缓存
     */
    private void uartReadClean()
    {
        SerialItf itf = SerialItf.sharedInstance();
        // A read with timeout 0 and no callback is the step that clears pending input. It runs
        // before every send except the two replies sent inside cmdGetinCmd's read callback.
        itf.uartRead(0,null);
    }

    /**
     * 回调
     * @param cb
     * @param state
     */
    void cmdCallback(Callback cb,boolean state)
    {
        // A null cb is skipped, so the async methods can be called without a listener.
        if(cb != null)
            cb.cb(state);
    }

    /**
     * 从"+ok"处截取应答，找不到时返回空串
     * @param strRpl
     * @return
     */
    private String preProcess(String strRpl)
    {
        // Keeps everything from the first "+ok" on, so "AT+PID\r\n+ok=X..." becomes "+ok=X...".
        // The trailing characters stay in, and checkRpl drops them later.
        int pos = strRpl.indexOf("+ok");
        if(pos < 0)
            return "";
        strRpl = strRpl.substring(pos);
        return strRpl;
    }

    private void doLock(Semaphore sem)
    {
        // If the wait is interrupted, the stack trace is printed and the method returns without
        // the permit. The sync wrapper then returns sycCmdRet as it stands, and the callback's
        // later release leaves a spare permit, so the next sync call does not wait.
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void doUnlock(Semaphore sem)
    {
        // Called only from sync-wrapper callbacks, each release pairing with one doLock.
        sem.release();
    }
}

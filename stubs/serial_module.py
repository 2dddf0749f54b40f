#!/usr/bin/env python3
"""Stands in for a serial GPRS module (product G10) on one end of a socat pty pair, for the desktop's
serial GPRS tool (iotservice.device.serial.DeviceSerial):
    socat pty,raw,echo=0,link=/tmp/ttyV0 pty,raw,echo=0,link=/tmp/ttyV1 &
    python3 stubs/serial_module.py /tmp/ttyV1
It opens no network socket. In data mode "+++" is answered "a", and "a" then "+ok" (command mode).
In command mode each AT line is answered from the settings held here: "+ok=<value>\\r\\n\\r\\n" for
a read and for a set (the new value), "+ok\\r\\n\\r\\n" for the actions, "+ERR=-1\\r\\n\\r\\n" for
anything unknown. CFGTF saves the settings as the user default, FCLR drops that default, RELD
restores it (or the factory settings); FCLR, RELD, Z and UPGRADE restart into data mode (echo on).
"""
import os
import sys
import time
import tty

FACTORY = {
    'PID': 'G10', 'WSMAC': 'F0FE6B2C0009', 'VER': '1.0.12', 'APPVER': '1.0.12', 'UPVER': '1.0.13',
    'IMEI': '860000000000091', 'ICCID': '89860000000000000091', 'IMSI': '460000000000091',
    'WANN': '127.0.0.1', 'PCT': 'off', 'GSM': 'Connect', 'CSQ': '25',
    'IOTEN': 'off', 'SLEEP': 'off', 'SLEEPTM': '30', 'WEL': 'Welcome',
    'HTPTP': 'GET', 'HTPURL': '/,1.1', 'HTPHEAD': 'Host: 127.0.0.1',
    'UART=1': '115200,8,1,NONE,NFC', 'UART=2': '9600,8,1,NONE,NFC',
    'UARTTM=1': '50', 'UARTTM=2': '50', 'MODBUS=1': 'off', 'MODBUS=2': 'off',
    'HEART=1': '0', 'HEART=2': '0',
    'NETP=A': '1,TCP,127.0.0.1,8899,long', 'NETP=B': '1,UDP,127.0.0.1,8898', 'NETP=C': '1,off',
}
for s in 'ABC':
    FACTORY.update({'HEART=' + s: '0', 'NREGSND=' + s: 'link', 'NREGDT=' + s: '', 'NREGEN=' + s: 'off',
                    'NETPID=' + s: '', 'NETPIDEN=' + s: 'off'})
# answered from the GSM state or the socket settings, never set
STATUS = {'GSLQ': lambda c: ('1' if c['GSM'] == 'Connect' else '0') + ',' + c['CSQ'],
          'GSMST': lambda c: c['GSM'] + ',' + c['CSQ']}
READ_ONLY = ('PID', 'WSMAC', 'VER', 'APPVER', 'IMEI', 'ICCID', 'IMSI', 'WANN', 'PCT')
SETTABLE = ('IOTEN', 'SLEEP', 'SLEEPTM', 'WEL', 'HTPTP', 'HTPURL', 'HTPHEAD')


class Module:
    def __init__(self, fd):
        self.fd = fd
        self.cfg = dict(FACTORY)
        self.user_default = None
        self.restart()

    def restart(self):
        self.mode, self.echo, self.buf, self.since = 'data', True, b'', 0.0
        print('module (re)started: data mode', flush=True)

    def write(self, b):
        os.write(self.fd, b)

    def feed(self, data):
        for ch in data:
            b = bytes([ch])
            if self.mode == 'data':
                self.buf = (self.buf + b)[-3:]
                if self.buf == b'+++':
                    self.mode, self.since, self.buf = 'wait_a', time.time(), b''
                    self.write(b'a')
            elif self.mode == 'wait_a':
                self.mode = 'cmd' if b == b'a' and time.time() - self.since < 3 else 'data'
                if self.mode == 'cmd':
                    self.write(b'+ok')
            else:
                if self.echo:
                    self.write(b)
                if b == b'\n':
                    line, self.buf = self.buf.decode('utf-8', 'replace').strip('\r'), b''
                    print('<- ' + line, flush=True)
                    rpl, after = self.answer(line)
                    print('-> ' + rpl, flush=True)
                    self.write(rpl.encode('utf-8') + b'\r\n\r\n')
                    if after:
                        after()
                else:
                    self.buf += b

    def answer(self, line):
        """The reply to one command line, and what the module does after sending it."""
        if not line.upper().startswith('AT+'):
            return '+ERR=-1', None
        name, eq, arg = line[3:].partition('=')
        name = name.upper()
        c = self.cfg
        actions = {'E': lambda: setattr(self, 'echo', not self.echo),
                   'ENTM': lambda: setattr(self, 'mode', 'data'),
                   'CFGTF': lambda: setattr(self, 'user_default', dict(c)),
                   'FCLR': lambda: setattr(self, 'user_default', None),
                   'RELD': lambda: setattr(self, 'cfg', dict(self.user_default or FACTORY)),
                   'UPGRADE': lambda: c.update(VER=c['UPVER'], APPVER=c['UPVER']), 'Z': lambda: None}
        if name in actions and not eq:
            actions[name]()
            return '+ok', self.restart if name in ('FCLR', 'RELD', 'Z', 'UPGRADE') else None
        if name in STATUS and not eq:
            return '+ok=' + STATUS[name](c), None
        sid, comma, val = arg.partition(',')
        key = name + '=' + sid
        if name == 'NETPLK' and 'NETP=' + sid in c and not comma:
            on = c['GSM'] == 'Connect' and c['NETP=' + sid].split(',')[1].lower() != 'off'
            return '+ok=' + sid + ',' + ('on' if on else 'off'), None
        if key in c:
            if comma:
                c[key] = val
            return '+ok=' + sid + (',' + c[key] if c[key] else ''), None
        if name in READ_ONLY and not eq or name in SETTABLE:
            if eq:  # header lines come as "a<CRLF>b<CRLF>" and are held as "a\r\nb"
                c[name] = arg.replace('<CRLF>', '\r\n').removesuffix('\r\n') if name == 'HTPHEAD' else arg
            return '+ok=' + c[name], None
        return '+ERR=-1', None


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else '/tmp/ttyV1'
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    m = Module(fd)
    while True:
        data = os.read(fd, 256)
        if data:
            m.feed(data)
        else:
            time.sleep(0.05)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Stand-in for the virtual COM driver that the desktop's VComDriverService talks to over UDP.

Frames both ways: type (1 byte: 0 config, 1 data), COM number (2), payload length (2), 2 reserved
bytes, big-endian, then the payload: JSON {"method","id","params"} for config, raw bytes for data.
Keeps the COM ports the desktop adds: "add"/"delete" make and drop one, "enumerate" lists them
(type 1, a virtual COM; ports given with --busy as type 0, not available), "heartbeat" is answered.
What the desktop sends on a COM port is printed as "COM<n>< <text>".
Commands on stdin, one a line:
  <n> <text>             an application writes <text> on COM<n>
  setup <n> <baudrate>   an application sets COM<n> to <baudrate>,8,1,NONE
Listens on 127.0.0.1 only.
usage: vcom_driver.py [--port 28989] [--app 28988] [--busy 1,2]
"""
import argparse, json, socket, struct, sys, threading


class Driver:
    def __init__(self, a):
        self.app, self.coms, self.id = ("127.0.0.1", a.app), set(), 0
        self.busy = [int(n) for n in a.busy.split(",") if n]
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(("127.0.0.1", a.port))

    def send(self, ftype, com, payload):
        self.sock.sendto(struct.pack(">BHHH", ftype, com, len(payload), 0) + payload, self.app)

    def config(self, com, req):
        method, params = req.get("method"), req.get("params") or {}
        rpl = {"method": method, "id": req.get("id")}
        if method == "add":
            self.coms.add(params["comNo"])
        elif method == "delete":
            self.coms.discard(params["comNo"])
        elif method == "enumerate":
            rpl["comlist"] = ([{"comNo": n, "type": 0} for n in self.busy] +
                              [{"comNo": n, "type": 1} for n in sorted(self.coms)])
        if method != "heartbeat":
            print("%s COM%d, ports %s" % (method, params.get("comNo", com), sorted(self.coms)), flush=True)
        self.send(0, com, json.dumps(rpl).encode())

    def recv_loop(self):
        while True:
            b = self.sock.recv(65536)
            ftype, com, n, _ = struct.unpack(">BHHH", b[:7])
            if ftype == 0:
                self.config(com, json.loads(b[7:7 + n]))
            elif com in self.coms:
                print("COM%d< %s" % (com, b[7:].decode("utf-8", "backslashreplace")), flush=True)

    def command(self, line):
        words = line.split(None, 1)
        if len(words) == 2 and words[0] == "setup":
            com, baud = (int(x) for x in words[1].split())
            self.id += 1
            params = {"comNo": com, "baudrate": baud, "databits": 8, "stopbits": 1, "parity": "NONE"}
            self.send(0, com, json.dumps({"method": "setup", "id": self.id, "params": params}).encode())
        elif len(words) == 2 and words[0].isdigit() and int(words[0]) in self.coms:
            self.send(1, int(words[0]), words[1].encode())
        else:
            print("no such COM port or command:", line, flush=True)


if __name__ == "__main__":
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=28989, help="the driver's UDP port")
    p.add_argument("--app", type=int, default=28988, help="the desktop's UDP port")
    p.add_argument("--busy", default="", help="COM numbers not available (comma-separated)")
    d = Driver(p.parse_args())
    threading.Thread(target=d.recv_loop, daemon=True).start()
    for line in sys.stdin:
        if line.strip():
            d.command(line.strip())
    threading.Event().wait()  # stdin closed: keep serving the desktop

#!/usr/bin/env python3
"""Stand-in for a network device module (serial-to-network), as the desktop and the cloud server see it.

Holds a configuration and a status (DevJson form of iotservice.device.setup: sysSetup, uartSetup[],
sockSetupList[], Status) and answers from them:
- the desktop's discovery and JCMD commands: LowProto channel 1, {"CID","SN","PL"} -> CID+1 with "RC"
  (21001 scan, 21003/21005 get/set config, 21007 status, 21009/21011 add/del socket,
  21013/21015 config XML get/set, 21017/21019 stun info/connect, 21021/21023 virtual path via cloud,
  21025 WiFi scan (the --networks it hears), 21027 factory reload);
- with --cloud: logs in to the cloud server as a device (CID 10001), heartbeats, answers relayed JCMDs;
- virtual paths: on the UDP port of each UDP-CLIENT socket with vcomEn (local) and on LowProto
  channels 2/3 from the cloud server (remote): hello 22025->22026, 22027->22028, heartbeat frames
  answered with a confirm frame, any other data handed back (echoed);
- with --stun: the device's end of the desktop's NAT tunnel (iotservice.itf.stun.client, ClientMsg.java):
  logs in to the NAT-traversal main server (stubs/stun_server.py) from a socket of its own, learns its NAT
  type there, and once stun is enabled (21019) meets the desktop's tool, answers its hellos and "@secret"
  heartbeats, lists its keys (uartN, cli, log) and sends data frames on the keys the tool sets: its
  serial data (the echoed path data), its log and the answers of its command line ("get NAME").
Listens on 127.0.0.1 only.
usage: device.py --port 28920 --mac ACCF23000001 --product EW11 [--cloud 127.0.0.1:28900 --user KEY]
       [--stun 127.0.0.1:28930]
"""
import argparse, json, socket, struct, threading, time
import xml.etree.ElementTree as ET

SID_NONE = "0" * 16
TWO_UARTS = {"G10", "G11", "HF5122", "HF2221", "HF2421", "HF2421G", "HF8104", "HF8104W", "HF2321"}
GPORT = {"G10", "G11", "G12", "EG10", "EG11"}
lock = threading.Lock()
pn = 0


def pack(channel, sid, data, mac=None, dtype=0):
    global pn
    data = (mac.encode() if mac else b"") + (data or b"")
    pn = (pn + 1) & 0xff
    head = bytes([0xaa, 0x55, ((dtype << 7) & 0x80) | (channel & 3), pn]) + sid.encode()[:16]
    return head + struct.pack("<I", len(data)) + (data if data else struct.pack("<I", int(time.time())))


def parse(b):
    if len(b) < 24 or b[0] != 0xaa or b[1] != 0x55:
        return None
    n = struct.unpack("<I", b[20:24])[0]
    data, mac = b[24:24 + n] if n else None, None
    if b[2] & 3 == 1 and data:
        mac, data = data[:12].decode(), data[12:]
    return {"channel": b[2] & 3, "sn": b[3], "sid": b[4:20].decode(), "mac": mac, "data": data}


def crc16(b):
    crc = 0
    for x in b:
        crc ^= x
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


class Device:
    def __init__(self, a):
        self.a, self.mac, self.sid, self.cloud_time, self.remote = a, a.mac, SID_NONE, 0, None
        self.cloud = (a.cloud.split(":")[0], int(a.cloud.split(":")[1])) if a.cloud else None
        uarts = 8 if a.product == "HF5182" else 2 if a.product in TWO_UARTS else 1
        rout = "uart" if uarts == 1 else "uart1"
        socks = ([self.sock(n, "OFF", 0, rout) for n in "ABC"] if a.product in GPORT
                 else [self.sock("netp", "TCP-SERVER", 8899, rout)])
        self.cfg = {"sysSetup": {"user": "admin", "password": "admin", "hostName": a.product, "dhcpEn": True,
                                 "ipAddress": "127.0.0.1", "welCome": "", "sleepEn": False, "sleepTime": 0,
                                 "ioten": True, "iotStart": "", "iotEnd": "", "didoctrl1": False, "didoctrl2": False},
                    "uartSetup": [{"baudrate": 115200, "databits": 8, "stopbits": 1, "parity": "NONE",
                                   "flowCtrl": "Disable", "proto": "NONE", "heartBeatTime": 0,
                                   "heartBeatCode": ""} for _ in range(uarts)],
                    "sockSetupList": socks}
        self.status = {"productID": a.product, "custID": "", "swVer": a.version, "appVer": a.version,
                       "hostName": a.product, "ipAddress": "127.0.0.1", "mask": "255.0.0.0", "mac": self.mac,
                       "wifiStatus": "Connected", "wifiRssi": 60, "gsmConnect": True, "gslq": 25,
                       "imei": "860000000000001", "iccid": "89860000000000000001"}
        self.vsocks = {}  # socket name -> UDP socket of its local virtual path
        self.cmd = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.cmd.bind(("127.0.0.1", a.port))
        self.wifi_init()
        self.stun_srv = (a.stun.split(":")[0], int(a.stun.split(":")[1])) if a.stun else None
        self.nat_type, self.peer, self.secret, self.keys_on = "UNKNOWN", None, "", set()
        self.stun = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.stun.bind(("127.0.0.1", 0))

    @staticmethod
    def sock(name, proto, port, rout):
        return {"name": name, "protocol": proto, "servAddress": "127.0.0.1", "servPort": port, "localPort": 0,
                "rout": rout, "vcomEn": 0, "connectMode": "Always"}

    def setup_status(self):
        """The status fields that report settings as set: addresses, sleep, position."""
        sy = self.cfg["sysSetup"]
        keys = ("ipAddress", "mask", "gateWay", "dns", "sleepEn", "longitude", "latitude")
        self.status.update({k: sy[k] for k in keys if k in sy})

    def refresh_status(self):
        self.setup_status()
        self.status["uartStatus"] = [{"uartCfg": "%d,%d,%d,%s" % (u["baudrate"], u["databits"], u["stopbits"],
                                                                  u["parity"])} for u in self.cfg["uartSetup"]]
        self.status["sockStatusList"] = [{"name": s["name"], "protocol": s["protocol"],
                                          "status": "Disconnect" if s["protocol"] == "OFF" else "Connected"}
                                         for s in self.cfg["sockSetupList"]]
        for name in list(self.vsocks):  # a local path's port follows its socket
            if not any(s["name"] == name for s in self.cfg["sockSetupList"]):
                self.vsocks.pop(name).close()
        for s in self.cfg["sockSetupList"]:
            if (s["name"] not in self.vsocks and s.get("vcomEn") and s["protocol"] == "UDP-CLIENT"
                    and s.get("servAddress") != "0.0.0.0" and s.get("localPort")):
                v = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
                v.bind(("127.0.0.1", s["localPort"]))
                self.vsocks[s["name"]] = v
                threading.Thread(target=self.vpath_loop, args=(v,), daemon=True).start()
        self.wifi_status()

    def wifi_init(self):
        """WiFi settings, the networks a scan reports, the customer id (DiDo), the factory settings."""
        self.networks = [dict(zip(("SSID", "RSSI", "Channel", "Security"), n.split(":")))
                         for n in self.a.networks.split(",") if n]
        for n in self.networks:
            n["RSSI"], n["Channel"] = int(n["RSSI"]), int(n["Channel"])
        self.status["custID"] = self.a.cust
        self.cfg["sysSetup"].update({"wifiMode": "STA", "wifiAPSSID": "%s_%s" % (self.a.product, self.mac[-4:]),
                                     "wifiAPKey": "", "wifiAPCh": 6, "wifiStaKey": "", "lanIpAddr": "127.0.1.1",
                                     "lanMarsk": "255.255.255.0", "lanDhcpEn": True,
                                     "wifiStaSSID": self.networks[0]["SSID"] if self.networks else ""})
        self.factory, self.started, self.dido = json.dumps(self.cfg), time.time(), None

    def wifi_jcmd(self, cid):
        """21025 WiFi scan, 21027 factory reload; None for a command it does not know."""
        if cid == 21025:
            return {"List": self.networks}
        if cid == 21027:
            self.cfg = json.loads(self.factory)
            return {}
        return None

    def wifi_status(self):
        """The status that follows the settings: host name, DHCP, the station's network, DiDo outputs."""
        sy = self.cfg["sysSetup"]
        sta = [n for n in self.networks if "STA" in sy.get("wifiMode", "") and n["SSID"] == sy.get("wifiStaSSID")]
        self.status.update({"hostName": sy.get("hostName", ""), "dhcpEn": sy.get("dhcpEn", False),
                            "wifiStatus": "Connected" if sta else "Disconnected",
                            "wifiRssi": sta[0]["RSSI"] if sta else 0, "upTime": "%ds" % (time.time() - self.started),
                            "systemTime": time.strftime("%Y-%m-%d %H:%M:%S"),
                            "freeMemory": 65536 - 1024 * len(self.cfg["sockSetupList"])})
        dido = (sy.get("didoctrl1"), sy.get("didoctrl2"))
        if dido != self.dido:
            print("DiDo outputs: 1=%s 2=%s" % dido, flush=True)
        self.dido = dido

    def to_xml(self):
        root = ET.Element("Config")
        for key, v in self.cfg.items():
            for item in (v if isinstance(v, list) else [v]):
                e = ET.SubElement(root, key)
                for k, x in item.items():
                    ET.SubElement(e, k).text = json.dumps(x)
        return ET.tostring(root, encoding="unicode")

    def from_xml(self, text):
        root, cfg = ET.fromstring(text), {"uartSetup": [], "sockSetupList": []}
        for e in root:
            item = {c.tag: json.loads(c.text) for c in e}
            cfg[e.tag].append(item) if e.tag in cfg else cfg.__setitem__(e.tag, item)
        self.cfg.update(cfg)

    def jcmd(self, req):
        cid, pl, rpl = req.get("CID"), req.get("PL") or {}, {}
        socks = self.cfg["sockSetupList"]
        names = [s["name"] for s in socks]
        if cid in (21001, 21007):
            rpl = self.status
        elif cid == 21003:
            rpl = self.cfg
        elif cid == 21005:
            self.cfg.update({k: pl[k] for k in ("sysSetup", "uartSetup", "sockSetupList") if k in pl})
        elif cid == 21009:
            self.cfg["sockSetupList"] = [s for s in socks if s["name"] != pl["name"]] + [pl]
        elif cid == 21011 and pl.get("name") in names:
            self.cfg["sockSetupList"] = [s for s in socks if s["name"] != pl["name"]]
        elif cid == 21013:
            rpl = {"Xml": self.to_xml()}
        elif cid == 21015:
            self.from_xml(pl["Xml"])
        elif cid == 21017:
            rpl = {"NatType": self.nat_type, "CanScan": True}
        elif cid == 21019:
            self.status["stunEnable"] = bool(pl.get("Enable"))
        elif cid == 21021 and pl.get("SockName") in names:
            self.remote = pl["SockName"]
        elif cid == 21023:
            self.remote = None
        else:
            rpl = self.wifi_jcmd(cid)
            if rpl is None:
                return {"CID": cid + 1, "SN": req.get("SN"), "RC": 1}
        self.refresh_status()
        return {"CID": cid + 1, "SN": req.get("SN"), "RC": 0, "PL": rpl}

    def vpath(self, data):
        """The module's answer to virtual-path data."""
        if data[:1] == b"{":
            req = json.loads(data)
            if req.get("CID") in (22025, 22027):
                return json.dumps({"CID": req["CID"] + 1, "SN": req.get("SN"), "RC": 0}).encode()
            if req.get("CID") in (22029, 22031):  # the cloud server's ack/nak of path data
                return None
        if len(data) == 10 and data[0] == 0x55 and data[1] & 0xf8 == 0xa8 and crc16(data[:8]) == data[8] | data[9] << 8:
            b = bytes([0x55, 0xa0 | (data[1] & 7)]) + bytes.fromhex(self.mac)
            return b + struct.pack("<H", crc16(b))
        self.key_send("uart0", 1, data)  # out of the serial port, and back in (the stand-in echoes)
        self.key_send("uart0", 0, data)
        return data

    def vpath_loop(self, v):
        while True:
            try:
                data, addr = v.recvfrom(65536)
            except OSError:
                return
            rpl = self.vpath(data)
            if rpl is not None:
                v.sendto(rpl, addr)

    def cloud_loop(self):
        while True:
            with lock:
                if self.sid == SID_NONE or time.time() - self.cloud_time > 30:
                    self.sid = SID_NONE
                    pl = {"UserId": self.a.user, "LocalIp": "127.0.0.1", "LocalPort": self.a.port,
                          "ModuleType": self.a.product, "Version": self.a.version, "HostName": self.a.product}
                    req = {"CID": 10001, "SN": 1, "DevMac": self.mac, "PL": pl}
                    self.cmd.sendto(pack(0, SID_NONE, json.dumps(req).encode()), self.cloud)
                else:
                    self.cmd.sendto(pack(0, self.sid, None), self.cloud)
            time.sleep(10)

    def keys(self):
        names = ["uart%d" % i for i in range(len(self.cfg["uartSetup"]))] + ["cli", "log"]
        return {i + 1: k for i, k in enumerate(names)}

    def key_send(self, key, flag, data):
        """A data frame on a key the tool has set: 0xFE 0xFF id flag(0 in, 1 out) length(2, BE) data."""
        ids = [i for i, k in self.keys().items() if k == key and k in self.keys_on]
        if ids and self.peer:
            self.stun.sendto(bytes([0xfe, 0xff, ids[0], flag]) + struct.pack(">H", len(data)) + data, self.peer)

    def log(self, text):
        print(text, flush=True)
        self.key_send("log", 1, (text + "\r\n").encode())

    def stun_loop(self):
        login = 0
        self.stun.settimeout(1)
        while True:
            if time.time() - login > 10:  # log in again and ask how the server sees this socket
                login = time.time()
                self.stun.sendto(("cid=1001&id=%s&type=1" % self.mac).encode(), self.stun_srv)
                self.stun.sendto(("cid=1021&id=%s&type=1&change=0" % self.mac).encode(), self.stun_srv)
            try:
                data, addr = self.stun.recvfrom(2048)
            except OSError:
                continue
            with lock:
                self.stun_recv(data, addr)

    def stun_recv(self, data, addr):
        m = dict(p.split("=", 1) for p in data.decode("utf-8", "replace").split("&") if "=" in p)
        cid, hello, beat = m.get("cid"), ("cid=1041&secret=" + self.secret).encode(), ("@" + self.secret).encode()
        if addr == self.stun_srv and cid == "1022":
            mine = (m.get("mapIp"), int(m.get("mapPort", 0))) == self.stun.getsockname()
            self.nat_type = "IP_TYPE_PUBLIC" if mine else "UNKNOWN"
        elif addr == self.stun_srv and cid == "1033" and self.status.get("stunEnable"):
            self.peer, self.secret, self.keys_on = (m["ip"], int(m["port"])), m["secret"], set()
            self.log("tunnel to %s at %s:%s" % (m.get("id"), m["ip"], m["port"]))
            self.stun.sendto(("cid=1041&secret=" + self.secret).encode(), self.peer)
        elif addr != self.peer:
            return
        elif data == hello:  # the tool's hello: ours, then the answer to it
            self.stun.sendto(hello, addr)
            self.stun.sendto(("cid=1042&secret=" + self.secret).encode(), addr)
        elif data == beat:
            self.stun.sendto(beat, addr)
            self.log("heartbeat from %s:%d" % addr)
        elif data.startswith(beat):
            cmd = json.loads(data[len(beat):])
            if cmd.get("cid") == 1001:
                keys = [{"id": i, "key": k} for i, k in self.keys().items()]
                self.stun.sendto(beat + json.dumps({"cid": 1002, "keys": keys}).encode(), addr)
            elif cmd.get("cid") == 1003:
                self.keys_on = (self.keys_on | set(cmd.get("setKeys", []))) - set(cmd.get("unSetKeys", []))
                self.log("keys set: " + " ".join(sorted(self.keys_on)))
        elif data[:2] == b"\xfe\xff" and len(data) >= 6 and self.keys().get(data[2]) == "cli":
            w = data[6:6 + struct.unpack(">H", data[4:6])[0]].decode("utf-8", "replace").split()
            known = {**self.status, **self.cfg["sysSetup"]}
            rpl = "%s=%s" % (w[1], known[w[1]]) if len(w) == 2 and w[0] == "get" and w[1] in known else "ERROR: get NAME"
            self.log("cli: " + " ".join(w))
            self.key_send("cli", 0, (rpl + "\r\n").encode())

    def run(self):
        self.refresh_status()
        if self.cloud:
            threading.Thread(target=self.cloud_loop, daemon=True).start()
        if self.stun_srv:
            threading.Thread(target=self.stun_loop, daemon=True).start()
        while True:
            b, addr = self.cmd.recvfrom(65536)
            f = parse(b)
            if not f:
                continue
            from_cloud = addr == self.cloud
            with lock:
                if from_cloud:
                    self.cloud_time = time.time()
                sid = self.sid if from_cloud else SID_NONE
                if f["channel"] == 1 and f["data"] and f["mac"] in (self.mac, "FFFFFFFFFFFF"):
                    rpl = self.jcmd(json.loads(f["data"]))
                    self.cmd.sendto(pack(1, sid, json.dumps(rpl).encode(), self.mac), addr)
                elif f["channel"] == 0 and f["data"] and from_cloud:
                    rpl = json.loads(f["data"])
                    if rpl.get("CID") == 10002 and rpl.get("RC") == 0:
                        self.sid = rpl["PL"]["SID"]
                        print("logged in to the cloud server, sid", self.sid, flush=True)
                    elif rpl.get("RC"):
                        print("cloud server refused:", rpl, flush=True)
                elif f["channel"] in (2, 3) and f["data"] and from_cloud and self.remote:
                    rpl = self.vpath(f["data"])
                    if rpl is not None:
                        self.cmd.sendto(pack(f["channel"], sid, json.dumps({"CID": 22029, "SN": f["sn"]}).encode()), addr)
                        self.cmd.sendto(pack(2, sid, rpl, dtype=1), addr)


if __name__ == "__main__":
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--mac", default="ACCF23000001")
    p.add_argument("--product", default="EW11")
    p.add_argument("--version", default="1.0.0")
    p.add_argument("--cloud", help="host:port of the cloud server to log in to")
    p.add_argument("--user", default="", help="UserId of the device login")
    p.add_argument("--networks", default="Office:72:6:WPA2PSK,Lab:45:11:OPEN",
                   help="WiFi networks the device hears, SSID:RSSI:Channel:Security,...")
    p.add_argument("--cust", default="", help="customer id (6108, 6208, 6508, 6008: a DiDo product)")
    p.add_argument("--stun", help="host:port of the NAT-traversal main server to log in to")
    Device(p.parse_args()).run()

#!/usr/bin/env python3
"""Stand-in for the NAT-traversal main server and its assistant server, which the desktop's NAT
tunnel tool (iotservice.itf.stun.client) and the device modules log in to.
    python3 stubs/stun_server.py MAIN_PORT ASSI_PORT
Listens on 127.0.0.1 only. Messages are UTF-8 "key=value" pairs joined by '&' (ClientMsg.java):
1001 login, 1011 NAT report, 1021 NAT test, 1031 meet a peer (pushes 1033 to the peer)."""
import select, socket, sys

IP = '127.0.0.1'
socks = []
for port in sys.argv[1:3]:
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((IP, int(port)))
    socks.append(s)
main, assi = socks
clients = {}  # id -> {'addr': its login address, 'type', 'ipType', 'natType'}


def send(sock, addr, **kv):
    sock.sendto('&'.join('%s=%s' % i for i in kv.items()).encode(), addr)


while True:
    for s in select.select(socks, [], [])[0]:
        data, addr = s.recvfrom(2048)
        m = dict(p.split('=', 1) for p in data.decode('utf-8', 'replace').split('&') if '=' in p)
        cid, c = m.get('cid'), clients.get(m.get('id'))
        print(addr, m, flush=True)
        if s is assi and cid != '1021':
            continue  # the assistant server only answers NAT tests
        if cid == '1001':
            c = clients.setdefault(m.get('id'), {'ipType': '0', 'natType': '0'})
            c.update(addr=addr, type=m.get('type'))
            send(s, addr, cid=1002, ip=IP, port=assi.getsockname()[1], natType=c['natType'])
        elif cid == '1011':
            if c:
                c.update(ipType=m.get('ipType'), natType=m.get('natType'))
            send(s, addr, cid=1012, rc=0 if c else 1)
        elif cid == '1021':
            # change=1 asks for another address, change=2 for another port: on 127.0.0.1 both
            # are the assistant socket
            send(assi if m.get('change', '0') != '0' else s, addr, cid=1022, mapIp=addr[0], mapPort=addr[1])
        elif cid == '1031':
            p = clients.get(m.get('peer'))
            if not c or not p:
                send(s, addr, cid=1032, rc=1)
                continue
            send(main, p['addr'], cid=1033, id=m.get('id'), ip=addr[0], port=addr[1], secret=m.get('secret'),
                 ipType=m.get('ipType'), natType=m.get('natType'))
            send(s, addr, cid=1032, rc=0, ip=p['addr'][0], port=p['addr'][1])

package iotservice.itf.stun.client;

import util.EUtil;
import util.KVList;

/**
 * The NAT type check (as RFC 3489) of ItfMain's socket. Test 1 asks a server how it sees the
 * socket; test 2 asks the main server to answer from the assistant server (another address);
 * test 1 against the assistant server tells a symmetric NAT; test 3 asks the main server to
 * answer from another port. ipType: 1 UDP blocked, 2 firewall, 3 behind a NAT, 4 public;
 * natType (ipType 3 only): 1 full cone, 2 IP restricted cone, 3 port restricted cone,
 * 4 symmetric.
 */
public class StunCheck {
	private static final int TEST_WAIT = 1000;
	private int clientType;
	private String clientId;
	private int ipType = 0;
	private int natType = 0;

	public StunCheck(int clientType, String clientId) {
		this.clientType = clientType;
		this.clientId = clientId;
	}

	/** false when the main server does not answer, so nothing could be checked. */
	public boolean doNatCheck() {
		ClientProf prof = ClientProf.sharedInstance();
		KVList test1 = test(prof.mainServIp, prof.mainServPort, 0);
		if (test1 == null) {
			return false;
		}
		boolean test2 = test(prof.mainServIp, prof.mainServPort, 1) != null;
		String local = EUtil.getServerIp(prof.mainServIp) + ":" + ItfMain.sharedInstance().getLocalPort();
		if (mapped(test1).equals(local)) {
			this.ipType = test2 ? 4 : 2;
			return true;
		}
		this.ipType = 3;
		if (test2) {
			this.natType = 1;
			return true;
		}
		KVList test1Assi = test(prof.assiServIp, prof.assiServPort, 0);
		if (test1Assi != null && !mapped(test1Assi).equals(mapped(test1))) {
			this.natType = 4;
		}
		else {
			this.natType = test(prof.mainServIp, prof.mainServPort, 2) != null ? 2 : 3;
		}
		return true;
	}

	private KVList test(String ip, int port, int change) {
		String cmd = ClientMsg.cmdNatTest(this.clientId, this.clientType, change);
		return ItfMain.sharedInstance().doSendWait(ClientMsg.CID_NAT_TEST + 1, cmd, ip, port, TEST_WAIT);
	}

	private String mapped(KVList kvl) {
		return kvl.getStringValue("mapIp") + ":" + kvl.getIntValue("mapPort");
	}

	public int getIpType() {
		return this.ipType;
	}

	public int getNatType() {
		return this.natType;
	}
}

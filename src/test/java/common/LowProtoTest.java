/*
 * Checks LowProto framing by packing frames and parsing them back: plain and encrypted payloads,
 * the destination MAC on the JCMD channel, a frame without payload, and the inputs that pack and
 * parse refuse with null.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;

public class LowProtoTest {
	/**
	 * Sixteen characters, the length pack accepts; a shorter sid such as "short" makes pack return
	 * null.
	 */
	private static final String SID="0123456789abcdef";

	@Test
	public void plainAndEncryptedFramesRoundTrip() throws Exception {
		byte[] data="{\"CID\":1,\"PL\":{}}".getBytes("utf-8");
		for(int encry=0;encry<=1;encry++){
			LowInfo info=LowProto.parse(LowProto.pack(LowProto.TYPE_DATA_STRING,LowProto.TYPE_CHANNEL_SERV,encry,SID,data));
			assertEquals(SID,info.sid);
			assertEquals(encry,info.encryFlag);
			assertEquals(LowProto.TYPE_CHANNEL_SERV,info.channelType);
			assertArrayEquals(data,info.data);
		}
	}

	@Test
	public void jcmdFrameCarriesTheDestinationMac() throws Exception {
		byte[] data="{\"CID\":2}".getBytes("utf-8");
		LowInfo info=LowProto.parse(LowProto.pack(LowProto.TYPE_DATA_STRING,LowProto.TYPE_CHANNEL_JCMD,1,SID,"ACCF23000001",data));
		assertEquals("ACCF23000001",info.desMac);
		assertArrayEquals(data,info.data);
	}

	@Test
	public void emptyPayloadCarriesTimeAndNoData() {
		byte[] b=LowProto.pack(LowProto.TYPE_DATA_HEX,LowProto.TYPE_CHANNEL_VPATHS,0,SID,null);
		assertEquals(28,b.length);
		LowInfo info=LowProto.parse(b);
		assertEquals(LowProto.TYPE_DATA_HEX,info.dataType);
		assertNull(info.data);
	}

	@Test
	public void badSidShortAndForeignFramesAreRefused() {
		// A frame cut to 20 bytes, one byte short of its stated length, one with a changed first
		// byte, and a JCMD frame packed without a MAC all parse to null.
		assertNull(LowProto.pack(0,0,0,"short",new byte[]{1}));
		byte[] b=LowProto.pack(0,0,0,SID,new byte[]{1,2,3});
		assertNull(LowProto.parse(java.util.Arrays.copyOf(b,20)));
		assertNull(LowProto.parse(java.util.Arrays.copyOf(b,b.length-1)));
		b[0]=0x12;
		assertNull(LowProto.parse(b));
		byte[] jcmd=LowProto.pack(0,LowProto.TYPE_CHANNEL_JCMD,0,SID,new byte[]{1,2,3});
		assertNull(LowProto.parse(jcmd));
	}
}

/*
 * Builds and reads a binary frame: two header bytes, a flag byte, a one-byte sequence number, a
 * 16-character source id, a four-byte little-endian length and then the payload. pack lays out the
 * frame, can encrypt the payload, and records the pad count in the flag byte. parse checks the
 * header and length, decrypts and strips the pad, and on the JCMD channel splits a 12-byte
 * destination MAC off the front of the payload. The sequence counter is the only state shared
 * across calls.
 */
package common;

import java.sql.Date;

import org.apache.log4j.Logger;

import util.AESCrypt;
import util.EUtil;

public class LowProto {
	private static Logger logger = Logger.getLogger(LowProto.class);


	public  final static String SID_NONE="0000000000000000";

	public final static int TYPE_DATA_STRING=0;
	public final static int TYPE_DATA_HEX=1;

	public final static int TYPE_CHANNEL_SERV=0;
	public final static int TYPE_CHANNEL_JCMD=1;
	public final static int TYPE_CHANNEL_VPATHM=2;
	public final static int TYPE_CHANNEL_VPATHS=3;

	/**
	 * Offsets follow from the layout: flag at 2, sequence at 3, id at 4 through 19, length at 20
	 * through 23, payload from 24.
	 */
	private final static int FLAG_IDX=2;
	private final static int SN_IDX=FLAG_IDX+1;
	private final static int SID_IDX=SN_IDX+1;
	private final static int LENGTH_IDX=SID_IDX+SID_NONE.length();
	private final static int DATA_IDX=LENGTH_IDX+4;
	private final static int MAC_LEN=12;

	/**
	 * Sequence counter kept in 0 to 255; each pack writes the current value and then advances it.
	 */
	private static int lowProtoSN=0;

	public static byte[] pack(int dataType,int channelType,int encryFlag,String srcSid,byte[] bSend){
		// Returns null unless the id is non-blank and exactly as long as SID_NONE, so the id
		// always fills its 16 bytes.
		if((EUtil.isBlank(srcSid)==false)&&(srcSid.length()==SID_NONE.length())){

			int dLen=0;
			int SendLen=0;
			if(bSend!=null){
				dLen=bSend.length;
				SendLen=dLen;
			}

			int padNum=0;
			if(encryFlag!=0){
				// Rounds the length up to a multiple of 16: 20 bytes gives padNum 12 and dLen 32,
				// while 32 bytes gives 16, which is reset to 0, so the pad count always fits in
				// four flag bits.
				padNum=16-(dLen%16);
				if(padNum==16)
					padNum=0;
				dLen+=padNum;
				bSend=AESCrypt.HFEncrypt(bSend);
			}
			logger.info(new StringBuilder("pack:dataType=").append(dataType)
					.append(",channelType=").append(channelType)
					.append(",srcSid=").append(srcSid)
					.append(",dLen=").append(dLen)
					.append(",SendLen=").append(SendLen)
					.append(",padNum=").append(padNum).toString());

			// An empty payload still reserves four bytes, which carry the current time instead,
			// giving a 28-byte frame.
			int pLen=0;
			if(dLen>0)
				pLen=DATA_IDX+dLen;
			else
				pLen=DATA_IDX+4;

			byte [] proto=new byte[pLen];
			int pos=0;
			proto[pos++]=(byte) 0xaa;
			proto[pos++]=(byte) 0x55;
			// Flag byte: bit 7 is the data type, bit 6 encryption, bits 2 to 5 the pad count, bits
			// 0 and 1 the channel; data type 1, encryption 1, pad 12 and channel 1 give 0xF1.
			proto[pos++]=(byte) (((dataType<<7)&0x80)
					|((encryFlag<<6)&0x40)
					|((padNum&0x0f)<<2)
					|(channelType&0x3));
			proto[pos++]=(byte) (lowProtoSN++&0xff);
			// After 255 is written the counter becomes 256 and is masked back to 0.
			lowProtoSN&=0xff;

			byte[] bsid=EUtil.stringToByte(srcSid,"utf-8");

			// Only the first 16 encoded bytes are copied, so an id with multi-byte characters is
			// cut short.
			System.arraycopy(bsid, 0, proto, pos, LowProto.SID_NONE.length());
			pos+=LowProto.SID_NONE.length();
			proto[pos++]=(byte) (dLen&0x0ff);
			proto[pos++]=(byte) ((dLen>>8)&0x0ff);
			proto[pos++]=(byte) ((dLen>>16)&0x0ff);
			proto[pos++]=(byte) ((dLen>>24)&0x0ff);

			if(dLen>0){
				// Copies dLen bytes, the padded length, so the encrypted array must be at least
				// that long.
				System.arraycopy(bSend, 0, proto, pos, dLen);
				pos+=dLen;
			}else{
				//no data,set Now time in return
				int now=(int)(EUtil.getNowMillis()/1000);
				System.out.println(new StringBuilder("Pack Now:").append(now).toString());
				proto[pos++]=(byte) (now&0x0ff);
				proto[pos++]=(byte) ((now>>8)&0x0ff);
				proto[pos++]=(byte) ((now>>16)&0x0ff);
				proto[pos++]=(byte) ((now>>24)&0x0ff);
			}

			return proto;
		}else{
			return null;
		}
	}

	/**
	 * Puts the destination MAC text in front of the payload, the layout parse expects on the JCMD
	 * channel; bSend must not be null here.
	 */
	public static byte[] pack(int dataType,int channelType,int encryFlag,String srcSid,String desMac,byte[] bSend){
		byte [] bmac=EUtil.stringToByte(desMac, "utf-8");
		byte [] bData=new byte[bSend.length+bmac.length];
		System.arraycopy(bmac, 0, bData, 0, bmac.length);
		System.arraycopy(bSend, 0, bData, bmac.length, bSend.length);;
		return pack(dataType,channelType,encryFlag,srcSid,bData);
	}


	public static LowInfo parse(byte[] bRecv){
		if(bRecv.length<2)
			return null;
		//header starts with AA 55

		if(bRecv[0]!=(byte)0xaa||bRecv[1]!=0x55)
			return null;
		if(bRecv.length<DATA_IDX)
			return null;

		// Reads the flag byte with the same bit positions pack writes.
		int dataType=(bRecv[FLAG_IDX]&0x80)>>7;
		int encryFlag=(bRecv[FLAG_IDX]&0x40)>>6;
		int padNum=(bRecv[FLAG_IDX]&0x3c)>>2;
		int channelType=(bRecv[FLAG_IDX]&0x3);
		int sn=bRecv[SN_IDX]&0xff;
		byte[] bsid=new byte[SID_NONE.length()];
		System.arraycopy(bRecv, SID_IDX, bsid, 0, SID_NONE.length());
		String sid=new String(bsid);
		// Rebuilds the little-endian length; the masks stop each signed byte from spreading sign
		// bits into the higher bytes.
		int len=((bRecv[LENGTH_IDX+0]&0x0ff))+((bRecv[LENGTH_IDX+1]<<8)&0x0ff00)+
				((bRecv[LENGTH_IDX+2]<<16)&0x0ff0000)+((bRecv[LENGTH_IDX+3]<<24)&0xff000000);

		String desMac=null;
		int pos=DATA_IDX;
		byte[] bData = null;

		// A length beyond the received bytes returns null; after decryption len becomes the
		// unpadded size, or 0 when the pad covers everything.
		if(len >0 ){
			//get data
			if(len>bRecv.length-pos)
				return null;
			bData=new byte[len];
			System.arraycopy(bRecv, pos, bData, 0,len);

			if(encryFlag!=0){
				bData=AESCrypt.HFDecrypt(bData);
				bData=removePad(bData, padNum);
				if(bData!=null)
					len=bData.length;
				else
					len=0;
			}
		}else{
			//no data
			if(len==0&&bRecv.length>=pos+4){
				// The sender's timestamp is only printed; nothing from it goes into the result.
				long time=(bRecv[pos]&0x0ff)+((bRecv[pos+1]<<8)&0x0ff00)+
						((bRecv[pos+2]<<16)&0x0ff0000)+((bRecv[pos+3]<<24)&0xff000000);
				Date date=new Date(time*1000);
				System.out.println(new StringBuilder("Now Time(").append(time).append("):").
						append(EUtil.getTimeString(date)).toString());
			}
		}

		pos=0;
		// On the JCMD channel the first 12 payload bytes are the destination MAC and the rest is
		// the body, so a 20-byte payload leaves an 8-byte body; a missing or shorter payload
		// returns null.
		if(channelType==TYPE_CHANNEL_JCMD){
			if(bData==null||bData.length<pos+MAC_LEN)
				return null;
			byte[] bMac=new byte[MAC_LEN];
			System.arraycopy(bData, pos, bMac, 0, MAC_LEN);
			desMac=new String(bMac);
			pos+=MAC_LEN;
			len-=MAC_LEN;
		}
		logger.info(new StringBuilder("parse:dataType=").append(dataType)
				.append(",channelType=").append(channelType)
				.append(",srcSid=").append(sid)
				.append(",dLen=").append(len)
				.append(",encryFlag=").append(encryFlag)
				.append(",padNum=").append(padNum).toString());
		// A body of zero length is returned with null data.
		if(len > 0){
			byte []b =new byte[len];
			System.arraycopy(bData, pos, b, 0, len);
			return new LowInfo(dataType,channelType,sn,(encryFlag==0)?0:1,sid,desMac,b);
		}else{
			return new LowInfo(dataType,channelType,sn,(encryFlag==0)?0:1,sid,desMac,null);
		}
	}


	/**
	 * Drops padNum trailing bytes and returns null when that leaves nothing.
	 */
	private static byte [] removePad(byte[] bData,int padNum){
		int len=bData.length-padNum;
		if(len<=0)
			return null;
		byte []bRet=new byte[len];
		System.arraycopy(bData, 0, bRet, 0, len);
		return bRet;
	}
}

package common;

/**
 * One frame as LowProto.parse reads it: flags, sequence, sid, the JCMD destination MAC and the data.
 */
public class LowInfo {
	public int dataType;
	public int channelType;
	public int sn;
	public int encryFlag;
	public String sid;
	public String desMac;
	public byte[] data;

	public LowInfo(int dataType,int channelType,int sn,int encryFlag,String sid,String desMac,byte[] data){
		this.dataType=dataType;
		this.channelType=channelType;
		this.sn=sn;
		this.encryFlag=encryFlag;
		this.sid=sid;
		this.desMac=desMac;
		this.data=data;
	}
}

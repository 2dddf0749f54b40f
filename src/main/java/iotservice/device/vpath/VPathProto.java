/*
 * Converts traffic between serial modules, a virtual-COM driver and the platform into VPathProto
 * messages. Module frames are either 10-byte confirm/heartbeat frames checked by CRC16, or raw
 * data wrapped in a 7-byte driver header. Driver traffic uses the same header, followed by either
 * UTF-8 JSON config or raw data. Config JSON can turn a setup request into a 10-byte module setup
 * frame. The static factory methods fill a fresh instance, and the private helpers then store the
 * outgoing bytes in dataSend.
 */
package iotservice.device.vpath;

import iotservice.device.DevHelper;
import iotservice.main.Prof;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class VPathProto
{
    public static final String METHOD_ADD = "add";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_HEARTBEAT = "heartbeat";
    public static final String METHOD_ENUMERATE = "enumerate";
    
    public static final String MODULE_BEAT = "moduleBeat";
    public static final String MODULE_CONFIRM = "moduleConfirm";
    public static final String MODULE_DATA = "moduleData";

    
    
    public static final int TYPE_CONFIG = 0;
    public static final int TYPE_DATA = 1;
    
    public static final int CMD_ERROR = -1;
    public static final int CMD_SUCCESS = 0;
    
    
    /**
     * Header layout is type (1 byte), comNo (2), payload length (2) and a reserved zero short (2),
     * all big-endian as ByteBuffer writes them by default.
     */
    public static final int DRIVER_HEAD_LEN = 7;
    /**
     * Path index; every frame keeps only its low 3 bits, so the range is 0..7.
     */
    public  int vpIdx;
    public  int type;
    public  String method;
    public  byte[] dataSend;
    public  int comNo = 0;
    public  String mac;
    /**
     * Serial settings left at -1 or null mean the driver's setup params did not include that key.
     */
    public  int baudrate = -1;
    public  int databits = -1;
    public  int stopbits = -1;
    public  String parity = null;
    public  int cts = -1;
    public  int rts = -1;
    public  ArrayList<VcomEnum> vcomEnumList = new ArrayList<VcomEnum>();
    
	/**
	 * Shared by all instances and incremented once per JSON command built, giving each command a
	 * running id.
	 */
	public static  int sendCmdID = 0;
    /**
     * Direction flag, set by the factories that build outgoing messages.
     */
    public boolean isToDriver;
    
    private  VPathProto()
    {
    }
    
    // 模块->平台 
    public static VPathProto dataFromModule(ByteBuffer buf,int comNo)
    {
        // The remaining buffer bytes are copied out first, so buf is fully consumed even when the
        // method returns null.
        byte[] b ;
        int bufLen = buf.remaining();
        
        b = new byte[bufLen];
        buf.get(b,0,b.length);
        
        VPathProto proto = new VPathProto();
        proto.type = VPathProto.TYPE_DATA;
        proto.isToDriver = false;
        proto.comNo = comNo;
        int len;
        
        // 心跳 或者确认信息
        if(bufLen == 10)
        {
        	// CRC16 covers bytes 0..7 and is stored low byte first in bytes 8 and 9; a 10-byte
        	// frame with a wrong CRC falls through and is forwarded as plain data.
        	int crc16 = EUtil.strCrc16(0, b, 8);
        	int crcLo = crc16 & 0xff;
        	int crcHi = ((crc16 & 0xff00) >>8) & 0xff;
        	// 应答 A0~A7
        	if((b[0] & 0xff) == 0x55 
        			&& (b[1] & (byte)0xf8) == (byte)0xA0
        			&& (b[8] & 0xff) == crcLo
        			&& (b[9] & 0xff) == crcHi
        			)
        	{
              proto.method = VPathProto.MODULE_CONFIRM;
              // The low 3 bits of the command byte carry the path index, e.g. 0xA3 gives vpIdx 3.
              proto.vpIdx = b[1] & 7;
              return proto;
        	}
        	
        	// 应答 A8~AF，带MAC
        	if((b[0] & 0xff) == 0x55 
        			&& (b[1] & (byte)0xf8) == (byte)0xA8
        			&& (b[8] & 0xff) == crcLo
        			&& (b[9] & 0xff) == crcHi
        			)
        	{
              // Bytes 2..7 become a 12-character uppercase hex MAC.
              proto.mac = String.format("%02X%02X%02X%02X%02X%02X",
            		  b[2],b[3],b[4],b[5],b[6],b[7]);
              proto.method = VPathProto.MODULE_CONFIRM;
              proto.vpIdx = b[1] & 7;
              return proto;
        	}
        }
        	
        
        // Anything else that is not empty is wrapped for the driver, e.g. 3 bytes on COM 2 give 01
        // 00 02 00 03 00 00 followed by the payload, 10 bytes in total.
        len = b.length;
        if(len > 0)
        {
        	proto.method = VPathProto.MODULE_DATA;
            ByteBuffer sendBuf = ByteBuffer.allocate(len + DRIVER_HEAD_LEN);
            sendBuf.put((byte)proto.type);
            sendBuf.putShort((short)proto.comNo);
            sendBuf.putShort((short)len);
            sendBuf.putShort((short)0);
            sendBuf.put(b);
            sendBuf.flip();
            proto.dataSend = new byte[len + DRIVER_HEAD_LEN];
            sendBuf.get(proto.dataSend);
            
            return proto;
        }
        
        // Only an empty buffer reaches this return.
        return null;
    }
    
    // 驱动->平台
    public static VPathProto dataFromDriver(ByteBuffer buf,int vpIdx)
    {
        int bufLen = buf.remaining();
        // Anything shorter than the header yields null without consuming bytes.
        if(bufLen < DRIVER_HEAD_LEN)
        {
            return null;
        }
        
        int type = buf.get();
        // comNo and len are read as signed shorts, so values above 32767 come out negative.
        int comNo = buf.getShort();
        int len = buf.getShort();
        buf.getShort(); // reserved
        // The declared length is only compared with the buffer limit; the bytes actually taken are
        // whatever remains after the header.
        if(len < buf.limit())
        {
            VPathProto proto = new VPathProto();
            proto.type = type;
            proto.comNo = comNo;
        	if(type == TYPE_CONFIG)
        	{
                try
                {
                    Charset charset = Charset.forName("UTF-8");
                    CharsetDecoder decoder = charset.newDecoder();

                    // Decodes every byte after the header as strict UTF-8; a malformed sequence
                    // ends in the catch and a null result.
                    CharBuffer charBuffer = decoder.decode(buf);

                    String cmd =charBuffer.toString();
                    
                    proto.parseCfgFromDriver(cmd,vpIdx);
                    
            		return proto;
                }
                catch (CharacterCodingException e)
                {
                    e.printStackTrace();
                    return null;
                }        		
        	}
        	else if(type == TYPE_DATA)
        	{
        		// Copies the whole remainder (bufLen minus 7), so a buffer holding several frames
        		// yields one merged payload.
        		proto.dataSend = new byte[bufLen - DRIVER_HEAD_LEN];
        		buf.get(proto.dataSend);
        		return proto;
        	}
        }
        
        // Reached for too-large lengths and for types other than 0 and 1.
        return null;
    }
    
    /**
     * A driver heartbeat is a header-wrapped JSON command; a module heartbeat is a 10-byte 0xA8
     * frame.
     */
    public static VPathProto dataForHeartBeat(boolean isToDriver,int vpIdx)
    {
    	if(isToDriver)
    	{
    		VPathProto proto = new VPathProto();
            proto.type = VPathProto.TYPE_CONFIG;
            proto.isToDriver = isToDriver;
            proto.cmdDriverHeartBeat();
            return proto;
    		
    	}
    	else
    	{
    		VPathProto proto = new VPathProto();
            proto.type = VPathProto.TYPE_DATA;
            proto.isToDriver = isToDriver;
            proto.cmdModuleHeartBeat(vpIdx);
            return proto;
    	}
    }
    public static VPathProto dataForEnum()
    {
		VPathProto proto = new VPathProto();
        proto.type = VPathProto.TYPE_CONFIG;
        proto.isToDriver = true;
        proto.method = VPathProto.METHOD_ENUMERATE;
        proto.packToDriver();
        return proto;
    }
    
    /**
     * Used for add/delete requests, where comNo goes both into the header and into params.comNo.
     */
    public static VPathProto dataCfgDriver(String method,int comNo)
    {
		VPathProto proto = new VPathProto();
        proto.type = VPathProto.TYPE_CONFIG;
        proto.isToDriver = true;
        proto.method = method;
        proto.comNo = comNo;
        proto.packToDriver();
        return proto;
    }
    
    // 平台->驱动
    private void packToDriver()
    {
		try
		{
			JSONObject json = new JSONObject();
			json.put("method", method);
			// Post-increment, so the first command sent carries id 0.
			json.put("id", sendCmdID++);
			if(method.equals(METHOD_ENUMERATE))
			{
				// nothing
			}
			else if(method.equals(METHOD_ADD))
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("comNo", comNo);
				json.put("params", jsonParams);
			}
			else if(method.equals(METHOD_DELETE))
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("comNo", comNo);
				json.put("params", jsonParams);
			}
			else if(method.equals(METHOD_HEARTBEAT))
			{
				// nothing
			}
			
			
			String strCmd = json.toString();
			byte[] b = null;
			
			// If conversion gives null or no bytes, dataSend is left unset and stays null.
			b = EUtil.stringToByte(strCmd, "utf-8");
			if (b != null && b.length > 0)
			{
				int len = b.length;
                ByteBuffer buf = ByteBuffer.allocate(len + DRIVER_HEAD_LEN);
                buf.put((byte)this.type);
                buf.putShort((short)this.comNo);
                buf.putShort((short)len);
                buf.putShort((short)0);
                buf.put(b);
                buf.flip();
                
                this.dataSend = new byte[len + DRIVER_HEAD_LEN];
                buf.get(this.dataSend);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    // 驱动->平台
    private void parseCfgFromDriver(String cmd,int vpIdx)
    {
        try
		{
			JSONObject json = new JSONObject(cmd);
			// A missing "method" key throws JSONException, which is only printed, leaving method
			// null and the other fields at their defaults.
			method = json.getString("method");
			if(method.equals("connect"))
			{
			}
			else if(method.equals("setup"))
			{
				JSONObject jsonParams = json.getJSONObject("params");
				// comNo is required for setup; the other keys are optional and keep -1/null when
				// absent.
				this.comNo = jsonParams.getInt("comNo");
				if (jsonParams.has("baudrate"))
					this.baudrate = jsonParams.getInt("baudrate");
				if (jsonParams.has("databits"))
					this.databits = jsonParams.getInt("databits");
				if (jsonParams.has("stopbits"))
					this.stopbits = jsonParams.getInt("stopbits");
				if (jsonParams.has("parity"))
					this.parity = jsonParams.getString("parity");
				if (jsonParams.has("cts"))
					this.cts = jsonParams.getInt("cts");
				if (jsonParams.has("rts"))
					this.rts = jsonParams.getInt("rts");
				
				// Builds the module frame only after all settings have been read.
				cmdModuleSetup(vpIdx);
			}
			else if(method.equals("disconnect"))
			{
			}
			else if(method.equals(METHOD_HEARTBEAT))
			{
			}
			else if(method.equals(METHOD_ENUMERATE))
			{
				JSONArray jsonComList = json.getJSONArray("comlist");
				int num = jsonComList.length();
				for(int i = 0; i < num;i ++)
				{
					// Each entry must be a JSON object with integer comNo and type, or the loop
					// stops at the exception.
					JSONObject jsonCom  = (JSONObject) jsonComList.get(i);
					int comNo = jsonCom.getInt("comNo");
					int type = jsonCom.getInt("type");

					System.out.println("***COM:" + comNo + ",type:" + type);
					VcomEnum vcomEnum = new VcomEnum(comNo,type);
					this.vcomEnumList.add(vcomEnum);
				}
			}
			else if(method.equals(METHOD_ADD))
			{
				
			}
			else if(method.equals(METHOD_DELETE))
			{
				
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    private void cmdModuleSetup(int vpIdx)
    {
		byte[] b = new byte[10];
		b[0] = 0x55;
		b[1] = (byte)(0xA0 | (vpIdx & 7));
		// Baudrate is stored little-endian in bytes 2..5, e.g. 115200 (0x0001C200) becomes 00 C2
		// 01 00.
		b[2] = (byte)(baudrate & 0xff);
		b[3] = (byte)((baudrate & 0xff00) >> 8);
		b[4] = (byte)((baudrate & 0xff0000) >> 16);
		b[5] = (byte)((baudrate & 0xff000000) >> 24);
		// Any stopbits value other than 2, including -1, is sent as 1.
		int stop = 1;
		if(stopbits == 2)
			stop = 2;
		// High nibble is databits, low nibble is stop bits, e.g. 8 data bits and 1 stop bit give
		// 0x81.
		b[6] = (byte)(((databits & 0x0f) << 4) + (stop & 0x0f));
		int fc = 0;
		int p = DevHelper.cnvFromParity(this.parity);
		// High nibble is the parity code from DevHelper; the low nibble (flow control) is always 0
		// here.
		b[7] = (byte)(((p & 0x0f) << 4) + (fc & 0x0f));
		int crc16 = EUtil.strCrc16(0, b,8);
		b[8] = (byte)(crc16 & 0xff);
		b[9] = (byte)((crc16 & 0xff00) >> 8);
		
		Prof prof = Prof.sharedInstance();
		// When vcomParaSynch is off, the frame is dropped and dataSend stays null, so nothing is
		// sent to the module.
		if(prof.vcomParaSynch)
		  dataSend = b;
    }
    
    private void cmdModuleHeartBeat(int vpIdx)
    {
		byte[] b = new byte[10];
		b[0] = 0x55;
		b[1] = (byte)(0xA8 | (vpIdx & 7));
		// The MAC bytes are all filled with 0xFF in a heartbeat.
		b[2] = (byte)0xff;
		b[3] = (byte)0xff;
		b[4] = (byte)0xff;
		b[5] = (byte)0xff;
		b[6] = (byte)0xff;
		b[7] = (byte)0xff;
		int crc16 = EUtil.strCrc16(0, b,8);
		b[8] = (byte)(crc16 & 0xff);
		b[9] = (byte)((crc16 & 0xff00) >> 8);
		
        dataSend = b;
    }
    
    private void cmdDriverHeartBeat()
    {
		JSONObject json = new JSONObject();
		try
        {
            json.put("method", METHOD_HEARTBEAT);
            json.put("id", sendCmdID++);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String strCmd = json.toString();
        byte[] b = null;

        // No null check here, unlike packToDriver; the length is read straight from the result.
        b = EUtil.stringToByte(strCmd, "utf-8");

        int len = b.length;
        ByteBuffer buf = ByteBuffer.allocate(len + DRIVER_HEAD_LEN);
        buf.put((byte)this.type);
        // The header comNo is always 0 for a driver heartbeat.
        buf.putShort((short)0);
        buf.putShort((short)len);
        buf.putShort((short)0);
        buf.put(b);
        buf.flip();

        dataSend = new byte[len + DRIVER_HEAD_LEN];
        buf.get(dataSend);
    }
}

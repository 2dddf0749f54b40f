package util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The frame encryption of LowProto (encryFlag 1): AES-128 in ECB mode with the protocol's fixed
 * key. HFEncrypt pads the data with zeros to a multiple of 16, as LowProto counts padNum;
 * HFDecrypt gives the padded plain data back, and LowProto strips padNum bytes from it.
 */
public class AESCrypt {
	private static final byte[] KEY="IOTService-LowPr".getBytes();

	private static byte[] doCipher(int mode,byte[] b){
		try {
			Cipher cipher=Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(b);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static byte[] HFEncrypt(byte[] b){
		if(b==null)
			return new byte[0];
		byte[] padded=new byte[(b.length+15)/16*16];
		System.arraycopy(b, 0, padded, 0, b.length);
		return doCipher(Cipher.ENCRYPT_MODE,padded);
	}

	/**
	 * Data whose length is not a multiple of 16 can't be ours: it gives an empty array.
	 */
	public static byte[] HFDecrypt(byte[] b){
		return doCipher(Cipher.DECRYPT_MODE,b);
	}
}

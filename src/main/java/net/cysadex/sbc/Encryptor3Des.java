/*
 * Holds one Triple-DES key and encrypts or decrypts a slice of a byte array in CBC mode with PKCS5
 * padding and an eight-byte zero IV, so the peer must use the same key and IV. The creation time
 * is kept for callers, and disableEncryptor makes every later call throw.
 */
package net.cysadex.sbc;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor3Des {

    private byte[] _secretKey;
    private final SecretKeySpec _key;
    private boolean disabled=false;
	private long _keyTimeCreated;

    public Encryptor3Des(byte[] secretKey) {
		_keyTimeCreated =System.currentTimeMillis();
    	_secretKey = secretKey;
        _key = new SecretKeySpec(secretKey, "DESede");
    }
    public byte [] getSecretKey(){
    	return _secretKey;
    }
    public long getTimerCreated(){
    	return _keyTimeCreated;
    }
    public byte[] encrypt(final byte[] clearText,int offset,int lenght ) throws Exception {
        return doCipher(clearText ,offset, lenght, Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(final byte[] cipherText,int offset,int lenght ) throws Exception {
        return doCipher(cipherText ,offset, lenght, Cipher.DECRYPT_MODE);
    }
    private byte[] doCipher(final byte[] cipherText,int offset,int lenght, int encryptOrDecryptMode) throws Exception {
    	if (disabled)
    		throw new Exception("Encryptor disabled");
    	
        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // A fresh Cipher per call shares no state between calls. Padding rounds up to whole 8-byte
        // blocks: 10 bytes of clear text give 16, and 16 give 24.
        cipher.init(encryptOrDecryptMode, _key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(cipherText,offset,lenght);
    }
    
    public void disableEncryptor() {
    	disabled=true;
    }
}

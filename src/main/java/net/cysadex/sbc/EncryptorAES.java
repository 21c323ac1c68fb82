/*
 * Derives an AES key from the secret bytes with PBKDF2, using HMAC-SHA256 for 256 bits or
 * HMAC-SHA1 for 128. It then encrypts or decrypts a byte-array slice in CBC mode with PKCS5
 * padding and a sixteen-byte zero IV. Both sides need the same secret, salt, iteration count and
 * key size to get the same key.
 */
package net.cysadex.sbc;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptorAES {

    private byte[] _secretKey;
    private final SecretKeySpec _key;
    private boolean disabled=false;
	private long _keyTimeCreated;

    public EncryptorAES(byte[] secretKey, boolean aes256) {
		_keyTimeCreated =System.currentTimeMillis();
		_secretKey = secretKey;
	SecretKey tmp = null;
	try {
	     // salt placeholder
	     byte[] _saltData = {0, 0, 0, 0, 0, 0, 0, 0};
	    // Derive the key
	    if(aes256){
		    SecretKeyFactory factory = SecretKeyFactory
		      .getInstance("PBKDF2WithHmacSHA256");
		    // The bytes become chars through the platform default charset, so the same bytes can
		    // derive a different key under another default charset. Each construction runs 65536
		    // PBKDF2 iterations.
		    KeySpec spec = new PBEKeySpec(new String(secretKey).toCharArray(), _saltData, 65536, 256); // AES-256
		    tmp = factory.generateSecret(spec);
	    }else{
		    SecretKeyFactory factory = SecretKeyFactory
		      .getInstance("PBKDF2WithHmacSHA1");
		    KeySpec spec = new PBEKeySpec(new String(secretKey).toCharArray(), _saltData, 65536, 128); // AES-128
		    tmp = factory.generateSecret(spec);

	    }
	} catch (Exception e) {
		// A derivation failure is only printed: _key becomes null, and the error surfaces later,
		// when doCipher passes that null key to Cipher.init.
		e.printStackTrace();
	}

	if (tmp!=null)
		_key = new SecretKeySpec(tmp.getEncoded(), "AES");
	else
        	_key = null;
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
    	
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encryptOrDecryptMode, _key, new IvParameterSpec(new byte[16]));
        // Output grows to whole 16-byte blocks: 10 bytes of clear text give 16 bytes, and 16 give
        // 32.
        return cipher.doFinal(cipherText,offset,lenght);
    }
    
    public void disableEncryptor() {
    	disabled=true;
    }
}

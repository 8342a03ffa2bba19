/*
 * Turns the service's Base64, AES-encrypted answers back into text. The key and IV are fixed
 * strings whose UTF-8 bytes are used directly, so each must stay 16 single-byte characters, which
 * gives AES-128. DealerService encrypts with these same three constants, so changing one here
 * changes both ends.
 */
package tallenix.hosteddealerapp.martinmartin.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the answers of the dealer web service: AES in CBC mode, Base64 text
 */
public class AESEncryption {

	/**
	 * The cipher of the service's answers
	 */
	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * The 16 byte key shared with the service
	 */
	public static final String KEY = "hD9!vR2#kL7$qW4@";

	/**
	 * The 16 byte initialization vector shared with the service
	 */
	public static final String IV = "tM6^zX1&nB8*cF3%";

	/**
	 * Decrypts Base64 text, line breaks ignored, to UTF-8 text
	 * @param s
	 * @return
	 * @throws Exception
	 */
	public String decrypt(String s) throws Exception {
		// A new Cipher on each call means concurrent decrypts share no cipher state.
		Cipher oCipher = Cipher.getInstance(TRANSFORMATION);
		oCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		// doFinal removes the PKCS5 padding. Text not made with this key and IV usually fails
		// there with an exception, which passes to the caller.
		return new String(oCipher.doFinal(Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8);
	}
}

/*
 * Builds a three-layer cipher pipeline around a byte stream: AES-256-CBC, then RC4x, then
 * AES-256-CBC again, each with its own key and IV or nonce. Callers draw one random key buffer and
 * one random misc buffer, then pass the same pair to getOutputStream to encrypt and to
 * getInputStream to decrypt. Both go through unpack, which slices the buffers into six pieces that
 * are zeroed once the ciphers exist.
 */
package com.teltetro.android.secrets;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256RC4x {

	private static final String ALGO_NAME_AES = "AES";
    private static final String XFORM_NAME_AES = "AES/CBC/PKCS5Padding";
	private static final int KEY_LEN_AES = 32;
	private static final int IV_LEN_AES  = 16;
	private static final int KEY_LEN_RC4x = 64;
	private static final int NONCE_LEN_RC4x = 10;

	// two AES-256 keys plus one RC4x key; two AES IVs plus one RC4x nonce
	static int PREFERRED_KEYS_LEN = ((2 * KEY_LEN_AES) + KEY_LEN_RC4x);
	/**
	 * Works out to 16 + 10 + 16 = 42 bytes; the keys length above is 32 + 32 + 64 = 128.
	 */
	static int PREFERRED_MISC_LEN = (IV_LEN_AES + NONCE_LEN_RC4x + IV_LEN_AES);
	
	static byte[] getRandomKeys() {

		byte[] ans = new byte[PREFERRED_KEYS_LEN];
		// A new array on each call; the caller holds the only reference and decides when to wipe
		// it.
		Globals.m_rng.nextBytes(ans);
		
		return ans;
	}
	
	static byte[] getRandomMisc() {
		
		byte[] ans = new byte[PREFERRED_MISC_LEN];
		Globals.m_rng.nextBytes(ans);
		
		return ans;
	}
	
	static byte[][] getRandomEverything() {
		
		// Index 0 is the keys buffer and index 1 the misc buffer, matching the keys and misc
		// parameters of the stream factories.
		return new byte[][] { getRandomKeys(), getRandomMisc() };
	}
	
	/**
	 * Writes are encrypted with the second AES key, then pass through RC4x, then are encrypted
	 * with the first AES key before reaching stream; closing the returned stream is what emits the
	 * final padded CBC block.
	 */
	static OutputStream getOutputStream(final OutputStream stream, final byte[] keys, final byte[] misc)
	throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException,
		InvalidAlgorithmParameterException, InvalidKeyException {
		
		// decode parameters
		byte[][] args = unpack(keys, misc);
		
		// create AES ciphers encryptors
		Cipher aes1 = Cipher.getInstance(XFORM_NAME_AES);
		Cipher aes2 = Cipher.getInstance(XFORM_NAME_AES);
		
		// init AES parameters encryptors
		SecretKeySpec key1 = new SecretKeySpec(args[0], ALGO_NAME_AES);
		final SecretKeySpec key2 = new SecretKeySpec(args[1], ALGO_NAME_AES);
	    AlgorithmParameters param1 = AlgorithmParameters.getInstance(ALGO_NAME_AES);
	    AlgorithmParameters param2 = AlgorithmParameters.getInstance(ALGO_NAME_AES);
	    param1.init(new IvParameterSpec(args[3]));
	    param2.init(new IvParameterSpec(args[4]));
	    aes1.init(Cipher.ENCRYPT_MODE, key1, param1);
	    aes2.init(Cipher.ENCRYPT_MODE, key2, param2);
	    
	    // now the RC4x part
	    RC4x rc4 = new RC4x(args[2], args[5]);
	    
	    // wipe out the keys immediately
	    Arrays.fill(args[0], (byte)0);
	    // SecretKeySpec and IvParameterSpec copy the arrays they receive, so zeroing them leaves
	    // the initialized AES ciphers intact.
	    Arrays.fill(args[1], (byte)0);
	    Arrays.fill(args[2], (byte)0);
	    Arrays.fill(args[3], (byte)0);
	    Arrays.fill(args[4], (byte)0);
	    Arrays.fill(args[5], (byte)0);
	    
	    // assemble the pipe fitters
	    CipherOutputStream aes1_out = new CipherOutputStream(stream, aes1);
	    // aes1_out wraps the raw stream, so the first AES layer is outermost on the wire.
	    RC4x.RC4xOutputStream rc4_out = new RC4x.RC4xOutputStream(rc4, aes1_out);
	    CipherOutputStream aes2_out = new CipherOutputStream(rc4_out, aes2);

	    return aes2_out;
	}

	/**
	 * Reverses getOutputStream: reads undo the first AES layer, then RC4x, then the second AES
	 * layer, and only give back the plaintext when called with the same keys and misc buffers.
	 */
	static InputStream getInputStream(final InputStream stream, final byte[] keys, final byte[] misc)
	throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException,
		InvalidAlgorithmParameterException, InvalidKeyException {

		// decode parameters
		byte[][] args = unpack(keys, misc);
		
		// create AES ciphers decryptors
		Cipher aes1 = Cipher.getInstance(XFORM_NAME_AES);
		Cipher aes2 = Cipher.getInstance(XFORM_NAME_AES);
		
		// init AES parameters decryptors
		SecretKeySpec key1 = new SecretKeySpec(args[0], ALGO_NAME_AES);
		final SecretKeySpec key2 = new SecretKeySpec(args[1], ALGO_NAME_AES);
	    AlgorithmParameters param1 = AlgorithmParameters.getInstance(ALGO_NAME_AES);
	    AlgorithmParameters param2 = AlgorithmParameters.getInstance(ALGO_NAME_AES);
	    param1.init(new IvParameterSpec(args[3]));
	    param2.init(new IvParameterSpec(args[4]));
	    aes1.init(Cipher.DECRYPT_MODE, key1, param1);
	    aes2.init(Cipher.DECRYPT_MODE, key2, param2);
	    
	    // now the RC4x part
	    RC4x rc4 = new RC4x(args[2], args[5]);
	    
	    // wipe out the keys immediately
	    Arrays.fill(args[0], (byte)0);
	    Arrays.fill(args[1], (byte)0);
	    Arrays.fill(args[2], (byte)0);
	    Arrays.fill(args[3], (byte)0);
	    Arrays.fill(args[4], (byte)0);
	    Arrays.fill(args[5], (byte)0);
	    
	    // assemble the pipe fitters
	    CipherInputStream aes1_in = new CipherInputStream(stream, aes1);
	    RC4x.RC4xInputStream rc4_in = new RC4x.RC4xInputStream(rc4, aes1_in);
	    CipherInputStream aes2_in = new CipherInputStream(rc4_in, aes2);

	    return aes2_in;
	}

	/**
	 * Both buffers first go through Globals.fixSize with the preferred lengths; the slicing below
	 * then assumes 128 key bytes and 42 misc bytes.
	 */
	private static byte[][] unpack(final byte[] keys, final byte[] misc) throws NoSuchAlgorithmException {

		// check params
		final byte[] full_keys = Globals.fixSize(keys, PREFERRED_KEYS_LEN);
		final byte[] full_misc = Globals.fixSize(misc, PREFERRED_MISC_LEN);
		
		// induce keys
		final byte[] aes1_key = new byte[KEY_LEN_AES];
		final byte[] aes2_key = new byte[KEY_LEN_AES];
		final byte[] rc4_key = new byte[KEY_LEN_RC4x];
		System.arraycopy(full_keys, 0, aes1_key, 0, KEY_LEN_AES);
		System.arraycopy(full_keys, KEY_LEN_AES, rc4_key, 0, KEY_LEN_RC4x);
		// Key buffer layout: bytes 0-31 AES1, 32-95 RC4x, 96-127 AES2, so the second AES key comes
		// after the RC4x key.
		System.arraycopy(full_keys, KEY_LEN_AES + KEY_LEN_RC4x, aes2_key, 0, KEY_LEN_AES);
		Arrays.fill(full_keys, (byte)0);
		
		// induce IVs
		final byte[] aes1_IV = new byte[IV_LEN_AES];
		final byte[] aes2_IV = new byte[IV_LEN_AES];
		final byte[] rc4_N = new byte[NONCE_LEN_RC4x];
		System.arraycopy(full_misc, 0, aes1_IV, 0, IV_LEN_AES);
		System.arraycopy(full_misc, IV_LEN_AES, rc4_N, 0, NONCE_LEN_RC4x);
		// Misc layout: bytes 0-15 AES1 IV, 16-25 RC4x nonce, 26-41 AES2 IV.
		System.arraycopy(full_misc, (IV_LEN_AES + NONCE_LEN_RC4x), aes2_IV, 0, IV_LEN_AES);
		// The returned order differs from the buffer order: indices 0 to 5 are AES1 key, AES2 key,
		// RC4x key, AES1 IV, AES2 IV, RC4x nonce.
		Arrays.fill(full_misc, (byte)0);
		
		// return values
		return new byte[][] { aes1_key, aes2_key, rc4_key, aes1_IV, aes2_IV, rc4_N };
	}

}

package com.teltetro.android.secrets;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// Globals holds the random sources and the key derivation shared by the whole app
class Globals {
    static final SecureRandom m_rng = new SecureRandom();
    static final Random m_rngInsecure = new Random();

    static final int PREFERRED_PBKDF2_SALT_SIZE = 32; // in bytes
    static final int PREFERRED_PBKDF2_ITER = 10000;

    private static final String ALGO_PBKDF2 = "PBKDF2WithHmacSHA1";
    private static final String ALGO_HASH = "SHA-256";

    static byte[] deriveKeyPBKDF2(char[] a_pwd, byte[] a_salt, int a_iterations, int a_lenBytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(a_pwd, a_salt, a_iterations, a_lenBytes * 8);
        try {
            return SecretKeyFactory.getInstance(ALGO_PBKDF2).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    // SHA-256 of the parts, one after another
    static byte[] getSHA256Hash(byte[]... a_parts) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(ALGO_HASH);
        for (byte[] part : a_parts) {
            md.update(part);
        }
        return md.digest();
    }

    // Always a new array of a_len bytes: a copy of a_in when it has that size, otherwise the
    // blocks SHA-256(a_in, counter) one after another, cut to a_len
    static byte[] fixSize(byte[] a_in, int a_len) throws NoSuchAlgorithmException {
        if (a_in.length == a_len) {
            return a_in.clone();
        }
        byte[] out = new byte[a_len];
        for (int pos = 0, counter = 0; pos < a_len; ++counter) {
            byte[] block = getSHA256Hash(a_in, ByteBuffer.allocate(4).putInt(counter).array());
            int n = Math.min(block.length, a_len - pos);
            System.arraycopy(block, 0, out, pos, n);
            Arrays.fill(block, (byte)0);
            pos += n;
        }
        return out;
    }
}

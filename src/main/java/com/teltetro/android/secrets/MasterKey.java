/*
 * Holds two keys of AES256RC4x.PREFERRED_KEYS_LEN bytes each, read from keys.master.1 when that
 * file exists and otherwise drawn from Globals.m_rng. The constructor splits one buffer into
 * m_key1 and m_key2, save writes both back through EncryptedFile under a caller-supplied key, and
 * clear zeroes them in place, so a save after clear writes zeros.
 */
package com.teltetro.android.secrets;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;

// MasterKey is a wrapper for keys.master.1
public class MasterKey {
    static final String MASTER_FILENAME = "keys.master.1";
    private final File m_dir;
    final byte[] m_key1;
    final byte[] m_key2;

    // Loads m_key1, m_key2 from ciphertext if possible; otherwise generates
    // new MasterKey
    MasterKey(byte[] a_pKey, File a_dir) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException {
        m_dir = a_dir;

        File file = new File(m_dir, MASTER_FILENAME);
        byte[] plaintextBuf;
        // a_pKey is only used on this branch, so for a fresh directory a caller can pass an empty
        // array, as the init handler does, and give the real key to save.
        if (file.exists()) {
            plaintextBuf = EncryptedFile.load(a_pKey, file);
        } else {
            // Initialize MasterKey to random values
            plaintextBuf = new byte[AES256RC4x.PREFERRED_KEYS_LEN*2];
            Globals.m_rng.nextBytes(plaintextBuf);
        }
        // With L = PREFERRED_KEYS_LEN, key1 gets bytes [0, L) and key2 gets [L, 2L); a loaded
        // plaintext shorter than 2L makes arraycopy throw.
        m_key1 = new byte[AES256RC4x.PREFERRED_KEYS_LEN];
        m_key2 = new byte[AES256RC4x.PREFERRED_KEYS_LEN];
        System.arraycopy(plaintextBuf, 0, m_key1, 0, AES256RC4x.PREFERRED_KEYS_LEN);
        System.arraycopy(plaintextBuf, AES256RC4x.PREFERRED_KEYS_LEN, m_key2, 0,
                AES256RC4x.PREFERRED_KEYS_LEN);
        // The combined buffer is wiped because its bytes now live in the two key arrays.
        Arrays.fill(plaintextBuf, (byte)0);
    }

    void save(byte[] a_pKey) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException {
        EncryptedFile.save(a_pKey, new File(m_dir, MASTER_FILENAME), m_key1,
                new byte[][]{m_key2});
    }

    void clear() {
        Arrays.fill(m_key1, (byte)0);
        Arrays.fill(m_key2, (byte)0);
    }
}

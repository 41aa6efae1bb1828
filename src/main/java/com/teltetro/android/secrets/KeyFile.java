package com.teltetro.android.secrets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

/*
    The file "keys.1" holds the table of keys: the key IDs of the slots (0: index key,
    1: preferences key), then each key ID with its key. The table is encrypted under the second
    master key part, and that inside an authentic file under the first, so both are needed.
 */

public class KeyFile {
    static final String KEYS_FILENAME = "keys.1";
    static final int MAX_KEY_ID = 4096;
    private final File m_dir;
    private final int[] m_slots = new int[2];
    private final Map<Integer, byte[]> m_keys = new HashMap<>();

    // Loads the table if the file exists; otherwise an empty table
    KeyFile(byte[] a_key1, byte[] a_key2, File a_dir) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException {
        m_dir = a_dir;
        File file = new File(m_dir, KEYS_FILENAME);
        if (!file.exists()) {
            return;
        }
        byte[] inner = EncryptedAuthenticFile.load(a_key1, file);
        byte[] misc = new byte[AES256RC4x.PREFERRED_MISC_LEN];
        System.arraycopy(inner, 0, misc, 0, misc.length);
        try (DataInputStream in = new DataInputStream(AES256RC4x.getInputStream(
                new ByteArrayInputStream(inner, misc.length, inner.length - misc.length), a_key2, misc))) {
            m_slots[0] = in.readInt();
            m_slots[1] = in.readInt();
            for (int count = in.readInt(); count > 0; --count) {
                int keyID = in.readInt();
                byte[] key = new byte[AES256RC4x.PREFERRED_KEYS_LEN];
                in.readFully(key);
                m_keys.put(keyID, key);
            }
        }
    }

    void save(byte[] a_key1, byte[] a_key2) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            InvalidParameterSpecException, InvalidKeyException {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        byte[] misc = AES256RC4x.getRandomMisc();
        inner.write(misc);
        try (DataOutputStream out = new DataOutputStream(AES256RC4x.getOutputStream(inner, a_key2, misc))) {
            out.writeInt(m_slots[0]);
            out.writeInt(m_slots[1]);
            out.writeInt(m_keys.size());
            for (Map.Entry<Integer, byte[]> e : m_keys.entrySet()) {
                out.writeInt(e.getKey());
                out.write(e.getValue());
            }
        }
        EncryptedAuthenticFile.save(a_key1, new File(m_dir, KEYS_FILENAME), inner.toByteArray());
    }

    // A new random key for a note; its key ID, or -1 when no ID is free
    int requestKey() {
        for (int keyID = 1; keyID <= MAX_KEY_ID; ++keyID) {
            if (!m_keys.containsKey(keyID)) {
                m_keys.put(keyID, AES256RC4x.getRandomKeys());
                return keyID;
            }
        }
        return -1;
    }

    // A new random key for a slot (0: index, 1: preferences); its key ID
    int requestKey(int a_slot) {
        m_slots[a_slot] = requestKey();
        return m_slots[a_slot];
    }

    int getKeyID(int a_slot) {
        return m_slots[a_slot];
    }

    // A copy of the key, or null for an unknown key ID
    byte[] getKey(int a_keyID) {
        byte[] key = m_keys.get(a_keyID);
        return (key == null) ? null : key.clone();
    }

    void releaseKey(int a_keyID) {
        m_keys.remove(a_keyID);
    }
}

/*
 * Unit tests for the building blocks the encrypted files depend on: Globals.fixSize, the
 * AES256RC4x streams, EncryptedAuthenticFile and KeyFile. Each test that touches files works in a
 * fresh TemporaryFolder, so no state carries over between tests.
 */
package com.teltetro.android.secrets;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules that the encrypted files rest on. */
public class CryptoTest {

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * Decrypts one byte at a time until read returns -1; an IOException from the stream propagates
     * to the caller.
     */
    private static byte[] decrypt(byte[] keys, byte[] misc, byte[] encrypted) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = AES256RC4x.getInputStream(new ByteArrayInputStream(encrypted), keys, misc)) {
            for (int b = in.read(); b >= 0; b = in.read())
                plain.write(b);
        }
        return plain.toByteArray();
    }

    @Test
    public void fixSizeGivesANewArrayOfTheSizeTheSameForTheSameInput() throws Exception {
        byte[] in = {1, 2, 3, 4};
        byte[] same = Globals.fixSize(in, 4);
        assertNotSame(in, same);
        assertArrayEquals(in, same);
        byte[] longer = Globals.fixSize(in, 100);
        assertEquals(100, longer.length);
        // The same content in a different array gives the same bytes, so the output depends only
        // on the input's value.
        assertArrayEquals(longer, Globals.fixSize(in.clone(), 100));
        // Changing only the last input byte changes the derived bytes.
        assertFalse(Arrays.equals(longer, Globals.fixSize(new byte[] {1, 2, 3, 5}, 100)));
        // With 4 input bytes, lengths 2 and 10 both take the hashing path, and both start from the
        // counter-0 block SHA-256(in, 0), so the 2-byte result is the 10-byte result's first 2
        // bytes.
        assertArrayEquals(Arrays.copyOf(Globals.fixSize(in, 10), 2), Globals.fixSize(in, 2));
    }

    @Test
    public void aesRc4xRoundTripsOnlyUnderItsKeysAndLeavesThemAlone() throws Exception {
        byte[] keys = AES256RC4x.getRandomKeys();
        byte[] kept = keys.clone();
        byte[] misc = AES256RC4x.getRandomMisc();
        byte[] plain = new byte[1000];
        Globals.m_rng.nextBytes(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream enc = AES256RC4x.getOutputStream(out, keys, misc)) {
            enc.write(plain);
        }
        byte[] encrypted = out.toByteArray();
        // Encrypting must leave the caller's key array unchanged.
        assertArrayEquals(kept, keys);
        // Checks only the first plain.length bytes, so any extra bytes the cipher writes do not
        // matter.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, plain.length)));
        assertArrayEquals(plain, decrypt(keys, misc, encrypted));
        // With other keys, decryption may either throw IOException or yield different bytes; both
        // are accepted.
        try {
            assertFalse(Arrays.equals(plain, decrypt(AES256RC4x.getRandomKeys(), misc, encrypted)));
        } catch (java.io.IOException refused) {
        }
    }

    @Test
    public void authenticFileRefusesAChangedFile() throws Exception {
        byte[] key = AES256RC4x.getRandomKeys();
        File f = m_dir.newFile();
        EncryptedAuthenticFile.save(key, f, "data".getBytes("UTF-8"));
        assertEquals("data", new String(EncryptedAuthenticFile.load(key, f), "UTF-8"));
        byte[] raw = Files.readAllBytes(f.toPath());
        // Flips the lowest bit of the file's last byte, and the load below must then throw.
        raw[raw.length - 1] ^= 1;
        Files.write(f.toPath(), raw);
        try {
            EncryptedAuthenticFile.load(key, f);
            fail("a changed file loaded");
        } catch (Exception refused) {
        }
    }

    @Test
    public void keyFileOpensOnlyUnderBothKeysAndHandsReleasedIDsOutAgain() throws Exception {
        File dir = m_dir.getRoot();
        // The empty keys are never used here because the file does not exist yet and the
        // constructor returns early.
        KeyFile kf = new KeyFile(new byte[0], new byte[0], dir);
        // IDs are handed out from 1 upward, so the index slot gets 1 and the note below gets 2.
        int index = kf.requestKey(0);
        int note = kf.requestKey();
        byte[] key1 = AES256RC4x.getRandomKeys();
        byte[] key2 = AES256RC4x.getRandomKeys();
        kf.save(key1, key2);
        KeyFile back = new KeyFile(key1, key2, dir);
        assertEquals(index, back.getKeyID(0));
        assertArrayEquals(kf.getKey(note), back.getKey(note));
        back.releaseKey(note);
        assertNull(back.getKey(note));
        // Once 2 is released it is again the lowest free ID, so the next request gets it back.
        assertEquals(note, back.requestKey());
        // The reused ID comes with a freshly drawn key, not the old one.
        assertFalse(Arrays.equals(kf.getKey(note), back.getKey(note)));
        try {
            // Swapping the two keys must fail to open the file.
            new KeyFile(key2, key1, dir);
            fail("the key file opened under other keys");
        } catch (Exception refused) {
        }
    }

    @Test
    public void requestKeyRunsOut() throws Exception {
        KeyFile kf = new KeyFile(new byte[0], new byte[0], m_dir.getRoot());
        // IDs 1 to MAX_KEY_ID are each handed out once, so the next call finds none free and
        // returns -1.
        for (int i = 0; i < KeyFile.MAX_KEY_ID; ++i)
            assertTrue(kf.requestKey() > 0);
        assertTrue(kf.requestKey() < 0);
    }
}

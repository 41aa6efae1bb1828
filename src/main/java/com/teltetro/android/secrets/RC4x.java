package com.teltetro.android.secrets;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

// RC4x is a 2-layer pseudorandom number generator (two ARC4 streams XORed)
class RC4x {
    private static final String ALGO_HASH = "SHA-256";

    final int PREFERRED_KEY_LEN = 64; // in bytes
    private final byte[] m_keyA;
    private final byte[] m_keyB;
    private final ARC4 m_arc4A;
    private final ARC4 m_arc4B;

    // RC4x constructor takes password and salt
    RC4x(byte[] pwd, byte[] salt) throws NoSuchAlgorithmException {
        byte[] secret = Globals.getSHA256Hash(pwd, salt);

        // Fix the size of the key to the size asked for
        byte[] secretFinal = Globals.fixSize(secret, PREFERRED_KEY_LEN);
        Arrays.fill(secret, (byte)0); // erase the secret

        // Copy the secretFinal to keyA and keyB
        m_keyA = new byte[secretFinal.length/2];
        m_keyB = new byte[secretFinal.length-m_keyA.length];
        System.arraycopy(secretFinal, 0, m_keyA, 0, m_keyA.length);
        System.arraycopy(secretFinal, m_keyA.length, m_keyB, 0, m_keyB.length);

        // Initialize an ARC4 instance from each key
        m_arc4A = new ARC4(m_keyA);
        m_arc4B = new ARC4(m_keyB);

        Arrays.fill(secretFinal, (byte)0); // erase the secret
    }

    byte nextByte() {
        return (byte)(m_arc4A.nextByte() ^ m_arc4B.nextByte());
    }

    void clear() {
        // overwrite all keys to prevent key recovery
        Arrays.fill(m_keyA, (byte)0);
        Arrays.fill(m_keyB, (byte)0);

        // clear the ARC4 instances

        m_arc4A.clear();
        m_arc4B.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        clear();

        super.finalize();
    }

    // The following 2 classes XOR the keystream into stream data

    // Wraps an InputStream as an RC4xInputStream
    static class RC4xInputStream extends FilterInputStream {
        private final RC4x m_rc4;

        RC4xInputStream(RC4x a_rc4, InputStream a_inStr) {
            super(a_inStr);
            m_rc4 = a_rc4;
        }

        @Override
        public int read() throws IOException {
            int input = super.read();
            if (input < 0) {
                return input;
            }
            byte output = m_rc4.nextByte();
            return input^(output&0xFF);
        }

        @Override
        public int read(byte[] a_buf, int a_offset, int a_length) throws IOException {
            int len = super.read(a_buf, a_offset, a_length);
            for (int i = 0; i < len; ++i) {
                byte output = m_rc4.nextByte();
                a_buf[a_offset+i] ^= output;
            }
            return len;
        }
    }

    // Wraps an OutputStream as an RC4xOutputStream
    static class RC4xOutputStream extends FilterOutputStream {
        private final RC4x m_rc4;

        RC4xOutputStream(RC4x a_rc4, OutputStream a_outStr) {
            super(a_outStr);
            m_rc4 = a_rc4;
        }

        @Override
        public void write(int a_data) throws IOException {
            byte output = m_rc4.nextByte();
            super.write(a_data^(output&0xFF));
        }

        void clear() {
            m_rc4.clear();
        }
    }

    private static class ARC4 {
        private static final int DROP = 5000; // Drop the 5000 maiden bytes!
        private int m_i;
        private int m_j;
        private final int[] m_S;

        ARC4(byte[] a_secret) {
            m_i = 0;
            m_j = 0;
            m_S = new int[256];

            reset(a_secret);
        }

        // Reset substitution table, i, j
        void reset(byte[] a_key) {
            int i;
            for (i = 0; i < 256; ++i) {
                m_S[i] = i;
            }
            int j = 0;
            for (i = 0; i < 256; ++i) {
                j = (j + m_S[i] + a_key[i%a_key.length]) & 0xFF;
                int temp = m_S[j];

                // Swap
                m_S[j] = m_S[i];
                m_S[i] = temp;
            }

            m_i = 0;
            m_j = 0;

            // Remove the maiden drops
            for (i = 0; i < DROP; ++i) {
                nextByte();
            }
        }

        // Get the next byte
        byte nextByte() {
            m_i = (m_i + 1) % 256;
            m_j = (m_j + m_S[m_i]) % 256;

            // Swap S[i] and S[j]
            swap(m_i, m_j);

            return (byte)(m_S[(m_S[m_i] + m_S[m_j]) % 256]);
        }

        private void swap(int i, int j) {
            int temp = m_S[i];
            m_S[i] = m_S[j];
            m_S[j] = temp;
        }

        // Erase the state
        void clear() {
            m_i = 0;
            m_j = 0;
            Arrays.fill(m_S, 0);
        }
    }
}

package com.teltetro.android.secrets;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/*
    The file "verifier.1" contains the salted SHA-256 hash of the key for the application,
    followed by the 10-byte salt.

    To verify this file, supply the key derived from the user's given password. The stored
    salt is then used to compare with the stored SHA-256 hash.
 */

public class KeyVerifierFile {
    static final int PREFERRED_SALT_LENGTH = 10; // in bytes
    static final String KEY_VERIFIER_FILENAME = "verifier.1";

    static void create(File a_dir, byte[] a_pKey) throws NoSuchAlgorithmException, IOException {
        byte[] salt = new byte[PREFERRED_SALT_LENGTH];
        Globals.m_rng.nextBytes(salt);
        byte[] pKey1 = Globals.getSHA256Hash(salt, a_pKey);

        // Write the salt and pKey1 to file
        File file = new File(a_dir, KEY_VERIFIER_FILENAME);
        try (OutputStream outFile = new FileOutputStream(file)) {
            // Write pKey1
            outFile.write(pKey1);

            // Write the salt
            outFile.write(salt);
        }
    }

    // true => verified, false => failed; exception => UNKNOWN!!!
    static boolean verify(File a_dir, byte[] a_pKey) throws IOException, NoSuchAlgorithmException {
        byte[] salt = new byte[PREFERRED_SALT_LENGTH];
        byte[] pKey1Stored = new byte[32]; // SHA-256 hash length in bytes
        File file = new File(a_dir, KEY_VERIFIER_FILENAME);
        try (DataInputStream inFile = new DataInputStream(new FileInputStream(file))) {
            // Load pKey1Stored
            inFile.readFully(pKey1Stored);

            // Load salt
            inFile.readFully(salt);
        }
        byte[] pKey1Now = Globals.getSHA256Hash(salt, a_pKey);

        return Arrays.equals(pKey1Now, pKey1Stored);
    }
}

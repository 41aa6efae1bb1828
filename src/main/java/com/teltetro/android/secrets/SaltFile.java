package com.teltetro.android.secrets;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
    SaltFile is used to generate keys from a password.
 */

public class SaltFile {
    static final String SALT_FILENAME = "salt.1";

    // Create a random salt and save it
    static void create(File a_dir) throws IOException {
        byte[] salt = new byte[Globals.PREFERRED_PBKDF2_SALT_SIZE];
        Globals.m_rngInsecure.nextBytes(salt);
        save(a_dir, salt);
    }

    static void save(File a_dir, byte[] a_salt) throws IOException {
        // Write the salt to file
        File file = new File(a_dir, SALT_FILENAME);
        try(OutputStream outFile = new FileOutputStream(file)) {
            outFile.write(a_salt);
        }
    }

    static byte[] load(File a_dir) throws IOException {
        byte[] salt = new byte[Globals.PREFERRED_PBKDF2_SALT_SIZE];

        // Read the salt from file
        File file = new File(a_dir, SALT_FILENAME);
        try(DataInputStream inFile = new DataInputStream(new FileInputStream(file))) {
            inFile.readFully(salt);
        }

        return salt;
    }
}

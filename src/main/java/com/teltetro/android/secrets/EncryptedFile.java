/*
 * Writes and reads a file made of a prefix of random cipher parameters in clear, followed by the
 * data encrypted with AES256RC4x under the given key and that prefix. load reads the prefix back,
 * decrypts the rest into memory and returns the plain bytes. It adds no integrity check of its
 * own.
 */
package com.teltetro.android.secrets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * Encrypted file without a hash: the random cipher parameters in clear, then the data.
 */

public class EncryptedFile {

    /**
     * unencrypted and each array in more are encrypted as one stream, so the file holds their
     * concatenation; an existing file is overwritten.
     */
    static void save(byte[] key, File f, byte[] unencrypted, byte[]... more)
            throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchPaddingException {
        try(OutputStream out = new BufferedOutputStream(new FileOutputStream(f))){
            byte[] misc = AES256RC4x.getRandomMisc(); /*Random cipher parameters, stored in clear before the data */
            out.write(misc);
            OutputStream encOut = AES256RC4x.getOutputStream(out, key, misc);
            encOut.write(unencrypted);
            for(byte[] m : more)
                encOut.write(m);
            // The cipher stream is closed before the try closes the file stream, so its output
            // reaches the file first.
            encOut.close();
        }
    }
    static byte[] load(byte[] key, File f)
            throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchPaddingException {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))){
            // The prefix is taken to be exactly PREFERRED_MISC_LEN bytes; a shorter file makes
            // readFully throw EOFException.
            byte[] misc = new byte[AES256RC4x.PREFERRED_MISC_LEN];
            in.readFully(misc);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try(InputStream decIn = AES256RC4x.getInputStream(in, key, misc)){
                byte[] tmp = new byte[1024];
                int sz;
                // Reading stops only at -1, so a read of zero bytes simply loops again.
                while ((sz = decIn.read(tmp, 0, tmp.length)) >= 0)
                    buf.write(tmp, 0, sz);
            }
            return buf.toByteArray();
        }
    }
}

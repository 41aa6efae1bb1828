/*
 * Saves and loads a byte array as an encrypted file that can be checked on load. save writes
 * random cipher parameters in clear, then encrypts the content followed by its SHA-256 hash and
 * any extra arrays. load reads those parameters, buffers the rest of the file, decrypts it and
 * splits off the last 32 bytes as the hash. A file that is too short, or whose hash does not
 * match, raises InvalidKeyException. That is how a wrong key or a damaged file shows up. Because
 * load takes the final 32 bytes as the hash, anything written after the content hash becomes part
 * of what is checked.
 */
package com.teltetro.android.secrets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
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
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;

/**
 * Encrypted file whose content is followed by its SHA-256 hash, which is checked when loading.
 */

public class EncryptedAuthenticFile {

    private static final int HASH_SIZE = 32; //SHA-256

    /**
     * Layout: misc parameters, then encrypted content, its hash and each additional array in
     * order; encOut is closed explicitly so the cipher output is flushed before the file stream
     * closes.
     */
    static void save(byte[] key, File f, byte[] unencrypted, byte[]... additionalHashes)
            throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchPaddingException {
        try(OutputStream out = new BufferedOutputStream(new FileOutputStream(f))){
            byte[] misc = AES256RC4x.getRandomMisc(); /*Random cipher parameters, stored in clear before the data */
            out.write(misc);
            OutputStream encOut = AES256RC4x.getOutputStream(out, key, misc);
            encOut.write(unencrypted);
            byte[] hash = Globals.getSHA256Hash(unencrypted); /*Hash of the content, checked on load */
            encOut.write(hash);
            for(byte[] ad : additionalHashes)
                encOut.write(ad);
            encOut.close();
        }
    }
    static byte[] load(byte[] key, File f)
            throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchPaddingException {
        byte[] thisFile;
        byte[] misc;
        try(DataInputStream out = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))){
            misc = new byte[AES256RC4x.PREFERRED_MISC_LEN];
            // Reads exactly PREFERRED_MISC_LEN bytes, so files only load if save wrote a misc
            // block of that length; a shorter file throws EOFException.
            out.readFully(misc);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int sz;
            while ((sz = out.read(tmp,0,tmp.length)) > 0)
                buf.write(tmp,0,sz);
            thisFile = buf.toByteArray();
        }
        // The decrypted data is collected into a buffer the size of the ciphertext.
        InputStream in = AES256RC4x.getInputStream(new ByteArrayInputStream(thisFile),key, misc);
        byte[] allData = new byte[thisFile.length];
        int fraction;
        int total = 0;
        while ((fraction = in.read(allData, total, allData.length - total)) > 0)
            total += fraction;
        in.close();
        // For example, 100 decrypted bytes give 68 bytes of content and a 32-byte hash; 20 bytes
        // are rejected here.
        if(total < HASH_SIZE) /*Too short to hold the hash */
            throw new InvalidKeyException("No MAC data.");
        byte[] content = new byte[total - HASH_SIZE];
        byte[] mac = new byte[HASH_SIZE];
        System.arraycopy(allData, 0, content, 0, content.length);
        System.arraycopy(allData, content.length, mac, 0, mac.length);
        // Recomputes the hash over the content and compares it with the stored one.
        if(!Arrays.equals(mac, Globals.getSHA256Hash(content)))
            throw new InvalidKeyException("MAC failure.");
        return content;
    }
}

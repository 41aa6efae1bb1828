/*
 * Keeps one setting, the auto-logout time (default 120), stored as a single big-endian int in
 * preferences.1 through EncryptedAuthenticFile. The constructor reads the file if present,
 * setAutoLogoutTime raises a dirty flag only on a real change, and save writes the value and
 * clears the flag, so callers can use isDirty to skip needless writes.
 */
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

import javax.crypto.NoSuchPaddingException;

// Preferences is a wrapper for preferences.1
public class Preferences implements Cloneable {
    private File m_dir;
    static final String PREFERENCES_FILENAME = "preferences.1";
    private int m_preferenceAutoLogoutTime;
    private boolean m_isDirty;

    @Override
    public Object clone() {
        // The class implements Cloneable, so the null branch only satisfies the checked exception;
        // the copy is shallow and shares m_dir.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    Preferences(byte[] a_key, File a_dir) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException {
        // This default stays when no file exists, and the object still starts clean, so a new
        // directory gets a file only through an explicit save.
        m_preferenceAutoLogoutTime = 120;
        m_isDirty = false;
        m_dir = a_dir;
        File file = new File(m_dir, PREFERENCES_FILENAME);
        if (file.exists()) {
            byte[] plaintextBuf = EncryptedAuthenticFile.load(a_key, file);
            DataInputStream inFile = new DataInputStream(new ByteArrayInputStream(
                    plaintextBuf));
            // Read contents to variables
            m_preferenceAutoLogoutTime = inFile.readInt();
            inFile.close();
        }
    }

    boolean isDirty() {
        return m_isDirty;
    }

    void save(byte[] a_key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidParameterSpecException,
            InvalidKeyException {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        DataOutputStream outFile = new DataOutputStream(byteOutStream);
        outFile.writeInt(m_preferenceAutoLogoutTime);
        // Closing flushes the data stream so toByteArray below returns all four bytes.
        outFile.close();
        EncryptedAuthenticFile.save(a_key, new File(m_dir, PREFERENCES_FILENAME),
                byteOutStream.toByteArray());
        // Cleared only after the write returns; an exception leaves the flag set.
        m_isDirty = false;
    }

    int getAutoLogoutTime() {
        return m_preferenceAutoLogoutTime;
    }

    void setAutoLogoutTime(int a_autoLogoutTime) {
        // Once set, the flag stays true until save even if the value is restored, e.g. 120 to 60
        // to 120 remains dirty.
        m_isDirty = m_isDirty || (m_preferenceAutoLogoutTime != a_autoLogoutTime);
        m_preferenceAutoLogoutTime = a_autoLogoutTime;
    }
}

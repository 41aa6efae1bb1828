/*
 * Keeps the list of notes in memory as an ordered map from key ID to EntryInfo, and stores each
 * note's content in its own EncryptedFile named by the decimal key ID. The constructor fills the
 * map from the index through EncryptedAuthenticFile, and save writes it back in the same field
 * order. saveFile, updateEntry and delFile change the map and the note files but not the index
 * file, so a caller must call save with the index key before those changes last.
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
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

/*
    The file "index.1" lists the notes: key ID, name, description, type and time of the last
    save of each. A note's content is in the EncryptedFile named by its decimal key ID.
 */

public class EncryptedDir {
    static final String INDEX_FILENAME = "index.1";
    private final File m_dir;
    /**
     * LinkedHashMap keeps insertion order, so save writes entries in the order they were loaded or
     * added, and getEntries returns them in that order.
     */
    private final Map<Integer, EntryInfo> m_entries = new LinkedHashMap<>();

    /**
     * The index stores the ordinal, so reordering or inserting constants changes how existing
     * index files read.
     */
    enum FileType {FILE_TYPE_TXT, FILE_TYPE_HTML}

    /**
     * A new EntryInfo has empty name and description, the text type and a timestamp of 0.
     */
    public static class EntryInfo implements Cloneable {
        int m_keyID;
        String m_friendlyName = "";
        String m_description = "";
        FileType m_type = FileType.FILE_TYPE_TXT;
        /**
         * Milliseconds since the epoch, set by saveFile from Date.getTime.
         */
        long m_updateTS;

        @Override
        public Object clone() {
            try {
                // A shallow copy is enough because every field is a primitive, a String or an enum
                // constant.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Not reached, since the class implements Cloneable.
                return null;
            }
        }

        @Override
        public boolean equals(Object a_other) {
            if (!(a_other instanceof EntryInfo)) {
                return false;
            }
            EntryInfo o = (EntryInfo) a_other;
            return m_keyID == o.m_keyID && m_friendlyName.equals(o.m_friendlyName)
                    && m_description.equals(o.m_description) && m_type == o.m_type
                    && m_updateTS == o.m_updateTS;
        }

        @Override
        public String toString() {
            // EntriesTest reads list rows through this, so a row shows the note's name.
            return m_friendlyName;
        }
    }

    // Loads the index if the file exists; otherwise an empty index
    EncryptedDir(byte[] a_key, File a_dir) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IOException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException {
        m_dir = a_dir;
        File file = new File(m_dir, INDEX_FILENAME);
        // A missing index means an empty directory, and then a_key is not checked at all.
        if (!file.exists()) {
            return;
        }
        // The whole index is decrypted into memory before any field is parsed.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                EncryptedAuthenticFile.load(a_key, file)))) {
            // The layout is a count, then for each entry the key ID, name, description, type
            // ordinal and timestamp; it must match save field for field.
            for (int count = in.readInt(); count > 0; --count) {
                EntryInfo e = new EntryInfo();
                e.m_keyID = in.readInt();
                e.m_friendlyName = in.readUTF();
                e.m_description = in.readUTF();
                // An ordinal outside FileType throws ArrayIndexOutOfBoundsException and aborts the
                // load.
                e.m_type = FileType.values()[in.readInt()];
                e.m_updateTS = in.readLong();
                // If the file holds a key ID twice, the later record replaces the earlier one but
                // keeps its place in the order.
                m_entries.put(e.m_keyID, e);
            }
        }
    }

    void save(byte[] a_key) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidParameterSpecException,
            InvalidKeyException {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        // Closing the DataOutputStream flushes it, so toByteArray below sees every record.
        try (DataOutputStream out = new DataOutputStream(byteOutStream)) {
            out.writeInt(m_entries.size());
            for (EntryInfo e : m_entries.values()) {
                out.writeInt(e.m_keyID);
                // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535
                // bytes.
                out.writeUTF(e.m_friendlyName);
                out.writeUTF(e.m_description);
                out.writeInt(e.m_type.ordinal());
                out.writeLong(e.m_updateTS);
            }
        }
        // This replaces the index file with the new contents.
        EncryptedAuthenticFile.save(a_key, new File(m_dir, INDEX_FILENAME), byteOutStream.toByteArray());
    }

    // Writes the note's file and stamps its entry, which is added if missing
    void saveFile(int a_keyID, byte[] a_fileKey, byte[] a_content) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            InvalidParameterSpecException, InvalidKeyException {
        // The content is written before the entry is touched, so if writing throws, the map is
        // unchanged.
        EncryptedFile.save(a_fileKey, new File(m_dir, Integer.toString(a_keyID)), a_content);
        EntryInfo e = m_entries.get(a_keyID);
        if (e == null) {
            e = new EntryInfo();
            e.m_keyID = a_keyID;
            m_entries.put(a_keyID, e);
        }
        // Both new and existing entries get the time of this save; a new entry keeps empty
        // metadata until updateEntry.
        e.m_updateTS = new Date().getTime();
    }

    EntryInfo getEntry(int a_keyID) {
        // Null for an unknown key ID; otherwise the stored object itself, so changes to it reach
        // the index.
        return m_entries.get(a_keyID);
    }

    Collection<EntryInfo> getEntries() {
        // A live view of the map, holding the stored EntryInfo objects.
        return m_entries.values();
    }

    // Takes the name, description and type of the entry with the same key ID
    void updateEntry(EntryInfo a_info) {
        // The key ID and timestamp are never copied, and an unknown key ID is ignored.
        EntryInfo e = m_entries.get(a_info.m_keyID);
        if (e != null) {
            e.m_friendlyName = a_info.m_friendlyName;
            e.m_description = a_info.m_description;
            e.m_type = a_info.m_type;
        }
    }

    void delFile(int a_keyID) {
        new File(m_dir, Integer.toString(a_keyID)).delete();
        // The entry is removed even when no file existed.
        m_entries.remove(a_keyID);
    }
}

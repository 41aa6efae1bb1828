/*
 * Robolectric tests for exporting entries as a Base64 packet and importing them again. Before each
 * test, @Before sets password pw, logs in and keeps the service in m_s, and the encode and decode
 * helpers drive the export and import screens. The export test decrypts the packet itself with
 * AES256RC4x to pin down its layout: a version byte, the misc bytes, then the encrypted entry
 * fields. The import tests check the restored copies and the refusal of bad input.
 */
package com.teltetro.android.secrets;

import static com.teltetro.android.secrets.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

/** The jobs that move entries out and in: export and import. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private ServiceSecret m_s;

    @Before
    public void logIn() {
        init("pw");
        m_s = login("pw");
    }

    /**
     * Opens the export screen from the given intent, waits on the service, encrypts under pwd and
     * returns the Base64 text the screen shows.
     */
    private String encode(Intent exportPage, String pwd) throws Exception {
        ActivityExport a = start(ActivityExport.class, exportPage);
        await(m_s);
        type(a, R.id.pwd, pwd);
        click(a, R.id.encode);
        return text(a, R.id.base64);
    }

    /**
     * Fills a fresh import screen with the text and password and presses decode, leaving the
     * caller to check the result.
     */
    private ActivityImport decode(String base64, String pwd) {
        ActivityImport a = start(ActivityImport.class, null);
        type(a, R.id.base64, base64);
        type(a, R.id.pwd, pwd);
        click(a, R.id.decode);
        return a;
    }

    @Test
    public void exportEncryptsTheEntryUnderThePasswordAndEmailsIt() throws Exception {
        int key = note(m_s, "n", "d", EncryptedDir.FileType.FILE_TYPE_HTML, "<i>t</i>");
        ActivityShow show = start(ActivityShow.class, new Intent(app(), ActivityShow.class).putExtra(ActivityShow.EXTRA_KEY_ID, key));
        await(m_s);
        menu(show, R.id.show_menu_export);
        ActivityExport a = start(ActivityExport.class, shadowOf(show).getNextStartedActivity());
        await(m_s);
        type(a, R.id.pwd, "xp");
        click(a, R.id.encode);
        String base64 = text(a, R.id.base64);
        byte[] raw = Base64.decode(base64, Base64.DEFAULT);
        // The first byte is the packet version, expected to be 1.
        assertEquals(1, raw[0]);
        // The header is the version byte followed by PREFERRED_MISC_LEN misc bytes, and everything
        // after it is ciphertext.
        int header = 1 + AES256RC4x.PREFERRED_MISC_LEN;
        // The key is the UTF-8 bytes of the export password sized to PREFERRED_KEYS_LEN by
        // Globals.fixSize; the decryption only succeeds if export builds its key the same way.
        byte[] key2 = Globals.fixSize("xp".getBytes("UTF-8"), AES256RC4x.PREFERRED_KEYS_LEN);
        DataInputStream in = new DataInputStream(AES256RC4x.getInputStream(new ByteArrayInputStream(raw, header, raw.length - header),
                key2, Arrays.copyOfRange(raw, 1, header)));
        // Each entry holds the type ordinal as an int, then the name and description as UTF
        // strings, then the content length as an int followed by that many bytes.
        assertEquals(EncryptedDir.FileType.FILE_TYPE_HTML.ordinal(), in.readInt());
        assertEquals("n", in.readUTF());
        assertEquals("d", in.readUTF());
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        assertEquals("<i>t</i>", new String(text, "UTF-8"));
        // End of stream here shows the packet holds only the one entry.
        assertEquals(-1, in.read());
        menu(a, R.id.export_menu_email);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped inside the chooser and must carry the same Base64 text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base64, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importBringsBackEveryExportedEntry() throws Exception {
        note(m_s, "one", "first", EncryptedDir.FileType.FILE_TYPE_TXT, "1st");
        note(m_s, "two", "", EncryptedDir.FileType.FILE_TYPE_HTML, "2nd");
        ActivityDir d = start(ActivityDir.class, null);
        menu(d, R.id.dir_menu_export);
        String base64 = encode(shadowOf(d).getNextStartedActivity(), "xp");
        ActivityImport a = decode(base64, "xp");
        await(m_s);
        assertTrue(a.isFinishing());
        // Entries are keyed by name in a TreeMap so the check does not depend on listing order.
        TreeMap<String, EncryptedDir.EntryInfo> byName = new TreeMap<>();
        for (EncryptedDir.EntryInfo e : m_s.getDirListing())
            byName.put(e.m_friendlyName, e);
        // Each imported copy is added beside its original under the same name with an "
        // (imported)" suffix.
        assertEquals("[one, one (imported), two, two (imported)]", byName.keySet().toString());
        assertEquals("first", byName.get("one (imported)").m_description);
        assertEquals(EncryptedDir.FileType.FILE_TYPE_HTML, byName.get("two (imported)").m_type);
        assertEquals("1st", load(m_s, byName.get("one (imported)").m_keyID));
        assertEquals("2nd", load(m_s, byName.get("two (imported)").m_keyID));
    }

    @Test
    public void importRefusesEmptyTextOtherVersionsAndBrokenPackets() throws Exception {
        ActivityImport a = decode("", "xp");
        assertEquals(toast(R.string.empty_file), ShadowToast.getTextOfLatestToast());
        // Empty text gives the empty_file toast and leaves decode enabled for another try.
        assertTrue(a.findViewById(R.id.decode).isEnabled());
        // A packet whose version byte is 2 is refused with bad_version.
        decode(Base64.encodeToString(new byte[] {2, 0, 0}, Base64.DEFAULT), "xp");
        assertEquals(toast(R.string.bad_version), ShadowToast.getTextOfLatestToast());
        // A malformed Base64 string must also leave decode enabled.
        assertTrue(decode("AQ=A", "xp").findViewById(R.id.decode).isEnabled());
        // Builds a packet with the right version and key whose content length claims
        // Integer.MAX_VALUE bytes but supplies none. Reading it must fail without adding an entry.
        byte[] misc = AES256RC4x.getRandomMisc();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(1);
        packet.write(misc);
        // The try block closes the stream before the packet bytes are taken below.
        try (DataOutputStream out = new DataOutputStream(AES256RC4x.getOutputStream(packet,
                Globals.fixSize("xp".getBytes("UTF-8"), AES256RC4x.PREFERRED_KEYS_LEN), misc))) {
            out.writeInt(0);
            out.writeUTF("n");
            out.writeUTF("d");
            out.writeInt(Integer.MAX_VALUE);
        }
        assertTrue(decode(Base64.encodeToString(packet.toByteArray(), Base64.DEFAULT), "xp").findViewById(R.id.decode).isEnabled());
        assertTrue(m_s.getDirListing().isEmpty());
    }

    @Test
    public void exportOfAnEmptyListJustCloses() {
        ActivityDir d = start(ActivityDir.class, null);
        menu(d, R.id.dir_menu_export);
        // With no entries the export screen finishes at once.
        assertTrue(start(ActivityExport.class, shadowOf(d).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void exportBeforeTheListIsLoadedStartsNothing() {
        // Making ServiceSecret unbindable keeps the directory list from loading, so the export
        // menu must start nothing.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), ServiceSecret.class));
        ActivityDir d = start(ActivityDir.class, null);
        // Clears activities started during setup, so only the menu click is checked.
        shadowOf(d).clearNextStartedActivities();
        menu(d, R.id.dir_menu_export);
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}

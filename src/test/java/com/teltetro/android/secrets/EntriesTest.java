/*
 * Drives the note screens under Robolectric through AppDriver, with a real ServiceSecret session
 * behind them. Before each test a master password is set and the session is logged into, and m_s
 * holds that session. Service operations run on its executor, so each step that starts one is
 * followed by await before results are checked. To show that changes reached the files and not
 * only memory, several tests log out and log in again before reading.
 */
package com.teltetro.android.secrets;

import static com.teltetro.android.secrets.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The jobs on entries: list, new, edit, view, delete. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    private static final EncryptedDir.FileType TXT = EncryptedDir.FileType.FILE_TYPE_TXT;
    private static final EncryptedDir.FileType HTML = EncryptedDir.FileType.FILE_TYPE_HTML;
    private ServiceSecret m_s;

    /**
     * Every test starts from a fresh password "pw" and a logged-in session.
     */
    @Before
    public void logIn() {
        init("pw");
        m_s = login("pw");
    }

    private static String row(ListView list, int position) {
        // The adapter's items are EntryInfo objects, so toString gives the note's name.
        return list.getAdapter().getItem(position).toString();
    }

    private ActivityController<ActivityEdit> edit(Intent open) throws Exception {
        // setup runs the activity through its creation steps; await then lets the service
        // operations started there finish and deliver their broadcasts.
        ActivityController<ActivityEdit> c = Robolectric.buildActivity(ActivityEdit.class, open).setup();
        await(m_s);
        return c;
    }

    private ActivityShow show(Intent open) throws Exception {
        ActivityShow a = start(ActivityShow.class, open);
        await(m_s);
        return a;
    }

    @Test
    public void dirListsTheEntriesByNameIgnoringCase() throws Exception {
        // Notes are added out of order, so the list must sort them rather than keep insertion
        // order.
        note(m_s, "beta", "", TXT, "");
        note(m_s, "Alpha", "", TXT, "");
        note(m_s, "gamma", "", TXT, "");
        ListView list = (ListView)start(ActivityDir.class, null).findViewById(R.id.entries);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alpha", row(list, 0));
        assertEquals("beta", row(list, 1));
        assertEquals("gamma", row(list, 2));
    }

    @Test
    public void newEntryOpensTheEditorOnAnEmptyFile() throws Exception {
        ActivityDir d = start(ActivityDir.class, null);
        // menu returns true only when the item was handled.
        assertTrue(menu(d, R.id.dir_menu_new));
        await(m_s);
        Intent opened = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), opened.getComponent().getClassName());
        int key = opened.getIntExtra(ActivityEdit.EXTRA_KEY_ID, -1);
        // The new note's file, named by its decimal key ID, must already exist on disk when the
        // editor opens.
        assertTrue(new File(app().getFilesDir(), Integer.toString(key)).exists());
        assertEquals(1, ((ListView)d.findViewById(R.id.entries)).getAdapter().getCount());
        ActivityEdit e = edit(opened).get();
        // The type spinner must be enabled for the new note, and its content must be empty.
        assertTrue(e.findViewById(R.id.content_type).isEnabled());
        assertEquals("", text(e, R.id.content));
    }

    @Test
    public void editIsSavedWhenTheScreenIsLeft() throws Exception {
        int key = note(m_s, "old", "", TXT, "");
        ActivityShow a = show(new Intent(app(), ActivityShow.class).putExtra(ActivityShow.EXTRA_KEY_ID, key));
        menu(a, R.id.show_menu_edit);
        ActivityController<ActivityEdit> c = edit(shadowOf(a).getNextStartedActivity());
        ActivityEdit e = c.get();
        type(e, R.id.friendly_name, "name");
        type(e, R.id.description, "about");
        ((Spinner)e.findViewById(R.id.content_type)).setSelection(HTML.ordinal());
        idle();
        type(e, R.id.content, "<b>secret</b>");
        // Pausing the editor is what saves it; await then waits for the save to finish.
        c.pause();
        await(m_s);
        m_s.watchdogStop();
        // Logging out and in again makes the checks below read the index and the note file rather
        // than memory.
        logout(m_s);
        m_s = login("pw");
        EncryptedDir.EntryInfo info = m_s.getDirListing(key);
        assertEquals("name", info.m_friendlyName);
        assertEquals("about", info.m_description);
        assertEquals(HTML, info.m_type);
        assertEquals("<b>secret</b>", load(m_s, key));
    }

    @Test
    public void textTypedBeforeATypeChangeReachesTheFile() throws Exception {
        int key = note(m_s, "n", "", TXT, "");
        ActivityController<ActivityEdit> c = edit(new Intent(app(), ActivityEdit.class).putExtra(ActivityEdit.EXTRA_KEY_ID, key));
        // The text is typed while the type is still plain text; after switching to HTML, the file
        // must hold the same text.
        type(c.get(), R.id.content, "<b>pw</b> abc");
        ((Spinner)c.get().findViewById(R.id.content_type)).setSelection(HTML.ordinal());
        idle();
        c.pause();
        await(m_s);
        m_s.watchdogStop();
        logout(m_s);
        m_s = login("pw");
        assertEquals("<b>pw</b> abc", load(m_s, key));
    }

    @Test
    public void showGivesTheNameDescriptionAndTextOrRenderedHtml() throws Exception {
        note(m_s, "plain", "", TXT, "a <b>text</b>");
        note(m_s, "rich", "about it", HTML, "<b>bold</b> end");
        ActivityDir d = start(ActivityDir.class, null);
        ListView list = (ListView)d.findViewById(R.id.entries);
        // Row 0 is "plain" and row 1 is "rich", since the list is sorted by name.
        shadowOf(list).performItemClick(0);
        ActivityShow a = show(shadowOf(d).getNextStartedActivity());
        assertEquals("plain", a.getTitle().toString());
        // An empty description hides its view.
        assertEquals(View.GONE, a.findViewById(R.id.description).getVisibility());
        // Plain text keeps its tags as typed.
        assertEquals("a <b>text</b>", text(a, R.id.content));
        shadowOf(list).performItemClick(1);
        a = show(shadowOf(d).getNextStartedActivity());
        assertEquals("rich", a.getTitle().toString());
        assertEquals("about it", text(a, R.id.description));
        // The HTML note is rendered, so its tags are dropped and "<b>bold</b> end" shows as "bold
        // end".
        assertEquals("bold end", text(a, R.id.content));
    }

    @Test
    public void deleteRemovesTheFileAndTheEntryForGood() throws Exception {
        int key = note(m_s, "gone", "", TXT, "x");
        ActivityShow a = show(new Intent(app(), ActivityShow.class).putExtra(ActivityShow.EXTRA_KEY_ID, key));
        menu(a, R.id.show_menu_delete);
        AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
        // Delete acts only after the confirm dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(m_s);
        assertTrue(a.isFinishing());
        assertFalse(new File(app().getFilesDir(), Integer.toString(key)).exists());
        logout(m_s);
        m_s = login("pw");
        // After logging in again the listing is empty, so the entry's removal reached the saved
        // index too.
        assertTrue(m_s.getDirListing().isEmpty());
    }
}

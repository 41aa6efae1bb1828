/*
 * Robolectric tests that drive the app's screens and ServiceSecret through the static helpers of
 * AppDriver. They cover setting the master password, logging in, the settings that carry over to
 * the login screen, changing the password, and each path to logout. Most tests begin with init and
 * login, which create the files and return the logged-in service. Work started by a click is
 * followed by runNoLogin or await before anything is checked. Assertions read toasts, started
 * services and activities, view state and files in the app's files directory.
 */
package com.teltetro.android.secrets;

import static com.teltetro.android.secrets.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** The jobs of the master password and the session: set it, log in, settings, logouts. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Expected input types for password fields in hidden and shown mode, compared against the
     * init, login and settings screens.
     */
    private static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    @Test
    public void initWritesTheFilesOnlyForMatchingPasswords() {
        ActivityInit a = start(ActivityInit.class, null);
        type(a, R.id.passwd, "pw");
        type(a, R.id.passwd_retype, "px");
        click(a, R.id.initialize);
        assertEquals(toast(R.string.pwd_mismatch), ShadowToast.getTextOfLatestToast());
        // A mismatch must stop before any service is started.
        assertNull(shadowOf(app()).peekNextStartedService());
        type(a, R.id.passwd_retype, "pw");
        click(a, R.id.initialize);
        runNoLogin();
        // Initializing must create each of these files in the app's files directory.
        for (String name : new String[] {"salt.1", "verifier.1", "keys.master.1", "keys.1", "index.1", "preferences.1"})
            assertTrue(name, new File(app().getFilesDir(), name).exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginStartsTheSessionOnlyWithTheRightPassword() {
        init("pw");
        serveSecret(null);
        ActivityLogin a = start(ActivityLogin.class, null);
        type(a, R.id.pwd, "wrong");
        click(a, R.id.login);
        // The button stays disabled while the password is being checked and comes back after a
        // wrong one.
        assertFalse(a.findViewById(R.id.login).isEnabled());
        runNoLogin();
        assertEquals(toast(R.string.bad_pwd), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(app()).peekNextStartedService());
        type(a, R.id.pwd, "pw");
        click(a, R.id.login);
        runNoLogin();
        // Only the correct password starts ServiceSecret, carrying EXTRA_IKEY. Passing that intent
        // to serveSecret gives a logged-in service, and the directory screen opens.
        Intent started = nextStartedService(ServiceSecret.class);
        assertNotNull(started.getByteArrayExtra(ServiceSecret.EXTRA_IKEY));
        assertTrue(serveSecret(started).isLoggedIn());
        assertEquals(ActivityDir.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hintAndShowPasswordReachTheLogin() throws Exception {
        init("pw");
        ServiceSecret s = login("pw");
        ActivitySettings settings = start(ActivitySettings.class, null);
        type(settings, R.id.passwd_hint, "the cat");
        click(settings, R.id.set_hint);
        // The hint and the show-password choice are set while logged in, and both must survive
        // logout and appear on the login screen.
        click(settings, R.id.show_pwd);
        assertEquals(SHOWN, ((EditText)settings.findViewById(R.id.passwd)).getInputType());
        logout(s);
        ActivityLogin a = start(ActivityLogin.class, null);
        assertEquals("the cat", text(a, R.id.pwd_hint));
        assertTrue(((CheckBox)a.findViewById(R.id.show_pwd)).isChecked());
        assertEquals(SHOWN, ((EditText)a.findViewById(R.id.pwd)).getInputType());
        // Unchecking on the login screen hides the password again.
        click(a, R.id.show_pwd);
        assertEquals(HIDDEN, ((EditText)a.findViewById(R.id.pwd)).getInputType());
        // The init screen is expected to start with the password hidden whatever the stored
        // choice.
        ActivityInit init = start(ActivityInit.class, null);
        assertFalse(((CheckBox)init.findViewById(R.id.show_pwd)).isChecked());
        assertEquals(HIDDEN, ((EditText)init.findViewById(R.id.passwd_retype)).getInputType());
    }

    @Test
    public void autoLogoutTimeIsClampedAndKept() throws Exception {
        init("pw");
        ServiceSecret s = login("pw");
        ActivitySettings a = start(ActivitySettings.class, null);
        // 120 is the value shown before anything is changed.
        assertEquals("120", text(a, R.id.auto_logout));
        type(a, R.id.auto_logout, "0");
        click(a, R.id.set_timeout);
        assertEquals(toast(R.string.set_timeout_done), ShadowToast.getTextOfLatestToast());
        // 0 is raised to the lower bound of 1.
        assertEquals(1, s.getSensitivePreferences().getAutoLogoutTime());
        // 99999 is cut to the upper bound of 36000, and the clamped value must survive logout and
        // a new login.
        type(a, R.id.auto_logout, "99999");
        click(a, R.id.set_timeout);
        logout(s);
        login("pw");
        assertEquals("36000", text(start(ActivitySettings.class, null), R.id.auto_logout));
    }

    @Test
    public void changedPasswordAloneLogsInAndKeepsTheEntries() throws Exception {
        init("old");
        ServiceSecret s = login("old");
        // The note is stored under the old password so the test can prove it is still readable
        // after the change.
        int key = note(s, "kept", "", EncryptedDir.FileType.FILE_TYPE_TXT, "still here");
        ActivitySettings a = start(ActivitySettings.class, null);
        type(a, R.id.passwd, "new");
        // Different retyped text must be refused without starting a service.
        type(a, R.id.passwd_retype, "newer");
        click(a, R.id.set_pwd);
        assertEquals(toast(R.string.pwd_mismatch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());
        type(a, R.id.passwd_retype, "new");
        click(a, R.id.set_pwd);
        runNoLogin();
        await(s);
        assertEquals(toast(R.string.set_password_done), ShadowToast.getTextOfLatestToast());
        logout(s);
        // After the change the old password no longer logs in, so login returns null.
        assertNull(login("old"));
        s = login("new");
        assertEquals("still here", load(s, key));
    }

    @Test
    public void watchdogLogsOutAtExpiry() throws Exception {
        init("pw");
        ServiceSecret s = login("pw");
        // A short auto logout lets the test wait for expiry instead of the default 120.
        s.setPreferencesAutoLogout(2);
        ActivityController<ActivityDir> c = Robolectric.buildActivity(ActivityDir.class).setup();
        idle();
        // Pausing the directory screen while logged in posts a notification whose channel must
        // exist and whose text shows the remaining time.
        c.pause();
        NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(app().getString(R.string.notification_time_remain, 2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Polls up to 50 times at 100 ms, about five seconds, for the watchdog to log out.
        for (int i = 0; i < 50 && s.isLoggedIn(); ++i)
            Thread.sleep(100);
        assertFalse(s.isLoggedIn());
        await(s);
        assertTrue(c.get().isFinishing());
        // The value set before expiry must have been saved by the forced logout.
        assertEquals(2, login("pw").getSensitivePreferences().getAutoLogoutTime());
    }

    @Test
    public void logoutSavesPreferencesStopsTheServiceAndAsksForThePassword() throws Exception {
        init("pw");
        ServiceSecret s = login("pw");
        s.setPreferencesAutoLogout(77);
        int key = note(s, "n", "", EncryptedDir.FileType.FILE_TYPE_TXT, "secret");
        ActivityDir d = start(ActivityDir.class, null);
        menu(d, R.id.dir_menu_logout);
        await(s);
        assertFalse(s.isLoggedIn());
        // After logout the service no longer hands out decrypted content for the note.
        assertNull(s.getEncryptedFileContent(key));
        assertTrue(d.isFinishing());
        assertTrue(shadowOf(s).isStoppedBySelf());
        ActivityDir again = start(ActivityDir.class, null);
        // A directory screen opened after logout must forward to ActivityLogin.
        assertEquals(ActivityLogin.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The logout must have saved the preference changed during the session.
        assertEquals(77, login("pw").getSensitivePreferences().getAutoLogoutTime());
    }

    @Test
    public void aClosedScreenNoLongerListensForLogouts() throws Exception {
        init("pw");
        login("pw");
        // Reads LocalBroadcastManager's private receiver map by reflection, because it offers no
        // public count of registered receivers.
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>)f.get(LocalBroadcastManager.getInstance(app()));
        int before = receivers.size();
        ActivityController<ActivityDir> c = Robolectric.buildActivity(ActivityDir.class).setup();
        // Repeated pause and resume cycles ending in destroy must bring the receiver count back to
        // its value from before the screen was built.
        c.pause().resume().pause().resume().pause().stop().destroy();
        assertEquals(before, receivers.size());
    }
}

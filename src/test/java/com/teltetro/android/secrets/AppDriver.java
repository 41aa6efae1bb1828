package com.teltetro.android.secrets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

/** Does the host's part in the tests: runs the services that Robolectric only records. */
class AppDriver {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A ServiceSecret for the screens to bind: started with the intent when there is one, else logged out. */
    static ServiceSecret serveSecret(Intent start) {
        ServiceController<ServiceSecret> c = (start == null) ? Robolectric.buildService(ServiceSecret.class)
                : Robolectric.buildService(ServiceSecret.class, start);
        ServiceSecret s = c.create().get();
        if (start != null)
            c.startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ServiceSecret.class), s.onBind(start));
        return s;
    }

    static Intent nextStartedService(Class<?> cls) {
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs the next intent sent to ServiceNoLogin, as Android would, and delivers its broadcast. */
    static void runNoLogin() {
        Robolectric.buildIntentService(ServiceNoLogin.class, nextStartedService(ServiceNoLogin.class)).create().handleIntent();
        idle();
    }

    /** Waits for the operations queued on the service's executor, then delivers their broadcasts. */
    static void await(ServiceSecret s) throws Exception {
        Field f = ServiceSecret.class.getDeclaredField("m_pool");
        f.setAccessible(true);
        ((ExecutorService)f.get(s)).submit(() -> {}).get();
        idle();
    }

    static <T extends Activity> T start(Class<T> cls, Intent i) {
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((TextView)a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    /** Clicks a view; the services started before, binds included, are forgotten. */
    static void click(Activity a, int id) {
        shadowOf(app()).clearStartedServices();
        a.findViewById(id).performClick();
        idle();
    }

    /** Runs a menu item as the action bar would, android:onClick and enabled state included. */
    static boolean menu(Activity a, int id) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        boolean done = menu.performIdentifierAction(id, 0);
        idle();
        return done;
    }

    /** Sets the master password through ActivityInit. */
    static void init(String pwd) {
        ActivityInit a = start(ActivityInit.class, null);
        type(a, R.id.passwd, pwd);
        type(a, R.id.passwd_retype, pwd);
        click(a, R.id.initialize);
        runNoLogin();
    }

    /** Logs in through ActivityLogin; the session that it started, or null when none was. */
    static ServiceSecret login(String pwd) {
        serveSecret(null);
        ActivityLogin a = start(ActivityLogin.class, null);
        type(a, R.id.pwd, pwd);
        click(a, R.id.login);
        runNoLogin();
        return (shadowOf(app()).peekNextStartedService() == null) ? null : serveSecret(nextStartedService(ServiceSecret.class));
    }

    /** Adds a note through the session; its key ID. */
    static int note(ServiceSecret s, String name, String description, EncryptedDir.FileType type, String text) throws Exception {
        EncryptedDir.EntryInfo info = new EncryptedDir.EntryInfo();
        info.m_friendlyName = name;
        info.m_description = description;
        info.m_type = type;
        int op = s.operationNewFile(info, text.getBytes("UTF-8"));
        await(s);
        return s.getOperationInfo(op).m_keyID;
    }

    /** The note's text as the session loads it from its file. */
    static String load(ServiceSecret s, int keyID) throws Exception {
        s.operationGetFile(keyID);
        await(s);
        return new String(s.getEncryptedFileContent(keyID), "UTF-8");
    }

    static String toast(int id) {
        return app().getString(id);
    }

    /** Logs out through ActivityDir's menu. */
    static void logout(ServiceSecret s) throws Exception {
        menu(start(ActivityDir.class, null), R.id.dir_menu_logout);
        await(s);
    }
}

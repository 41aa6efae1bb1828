/*
 * Keeps an unlocked session alive while activities come and go: the master key, key file,
 * directory listing, sensitive preferences and a small cache of decrypted contents. onStartCommand
 * opens all of these from the app's files directory using the key passed in the intent. After
 * that, activities call the operation methods, and each one takes a new ID, queues a task on one
 * single-thread executor and returns at once. Every task ends in taskCompleted, which stores an
 * OperationInfo under that ID and broadcasts it locally. Callers match results by ID, or look them
 * up with getOperationInfo. The watchdog drives the countdown notification and calls
 * operationLogout when it expires, and finishing a logout stops the service.
 */
package com.teltetro.android.secrets;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Holds state while Activities visit.  Start a background thread for all resource intensive crypto/IO operations. */
public class ServiceSecret extends Service implements Watchdog.OnTimerEvent {
    /**
     * The same ID is passed to startForeground and to every notify call, so each countdown update
     * replaces the foreground notification instead of adding a new one.
     */
    private static final int ANDROID_NOTIFICATION_ID = 1;
    static final String ANDROID_NOTIFICATION_CHANNEL_ID = "com.teltetro.android.secrets.ServiceSecret.notification_id";
    static final String BROADCAST_ACTION = "com.teltetro.android.secrets.ServiceSecret.broadcast.action";
    static final String BROADCAST_LOGOUT = "com.teltetro.android.secrets.ServiceSecret.broadcast.logout";
    static final String EXTRA_OPERATION_INFO = "com.teltetro.android.secrets.ServiceSecret.OperationInfo";
    static final String EXTRA_IKEY = "com.teltetro.android.secrets.ServiceSecret.IKEY";
    /**
     * Size limit and entry limit for the decrypted-content cache; the same pair is used again when
     * logout replaces the cache.
     */
    private static final int MAX_CACHE_MEMORY = 1000000; // in bytes
    private static final int MAX_CACHE_ENTRY_COUNT = 3;
    /**
     * taskCompleted evicts the oldest results once more than this many are stored, so results
     * older than the last 100 operations can no longer be fetched.
     */
    private static final int MAX_OPERATION_INFO_COUNT = 100;
    /**
     * Starts at 1 and grows by one per call; getAndAdd keeps IDs unique even when activities and
     * the timer thread request operations at the same time.
     */
    private final AtomicInteger m_nextOperationID = new AtomicInteger(1);
    /**
     * With one worker thread and zero delay, queued tasks run one at a time in the order they were
     * submitted, so two saves can never touch the files at once.
     */
    private ScheduledExecutorService m_pool = Executors.newSingleThreadScheduledExecutor();
    /**
     * The watchdog calls back into this service from its own timer thread, not the main thread.
     */
    private final Watchdog m_watchdog = new Watchdog(this);

    // Note: All reads and writes to the fields below, except m_contents, are guarded by ServiceSecret.class
    private MasterKey m_mk = null;
    private KeyFile m_kf = null;
    private final Collection<EncryptedDir.EntryInfo> m_entries = new LinkedList<>();
    private final Map<Integer, OperationInfo> m_infos = new HashMap<>();
    private Preferences m_pref = null;
    /** Cache of decrypted file contents, keyed by key ID. */
    private LRUCache m_contents = new LRUCache(MAX_CACHE_ENTRY_COUNT, MAX_CACHE_MEMORY);

    /**
     * Immutable result of one operation. It is Serializable so it can travel as an intent extra.
     * m_status is 0 for success, 1 when not logged in, 2 when out of keys and -1 when an exception
     * was thrown. m_keyID is 0 when no file applies.
     */
    static class OperationInfo implements Serializable {
        enum Type {TYPE_SET_PWD, TYPE_LOGOUT, TYPE_GET_FILE, TYPE_SAVE_FILE, TYPE_SAVE_INFO, TYPE_NEW_FILE, TYPE_DELETE_FILE};
        final Type m_type;
        final int m_ID;
        final int m_status;
        final String m_msg;
        final int m_keyID;
        OperationInfo(Type type, int ID, int status, String msg, int keyID) {
            m_type = type;
            m_ID = ID;
            m_status = status;
            m_msg = msg;
            m_keyID = keyID;
        }
    }
    /**
     * Returns null for an ID that has not finished yet or has already been evicted.
     */
    OperationInfo getOperationInfo(int ID) {
        synchronized (ServiceSecret.class) {
            return m_infos.get(ID);
        }
    }

    /**
     * Login state is defined only by the master key; onStartCommand sets it and operationLogout
     * clears it.
     */
    boolean isLoggedIn() {
        synchronized (ServiceSecret.class) {
            return m_mk != null;
        }
    }

    /**
     * Copies the list under the lock so callers can iterate without holding it; the entry objects
     * themselves are shared with the service, not copied.
     */
    Collection<EncryptedDir.EntryInfo> getDirListing() {
        Collection<EncryptedDir.EntryInfo> q = new LinkedList<>();
        synchronized (ServiceSecret.class) {
            q.addAll(m_entries);
        }
        return q;
    }

    /**
     * Returns a clone of the first entry with a matching key ID, or null when none matches.
     */
    EncryptedDir.EntryInfo getDirListing(int key) {
        synchronized (ServiceSecret.class) {
            for (final EncryptedDir.EntryInfo e : m_entries) {
                if (e.m_keyID == key) {
                    return (EncryptedDir.EntryInfo)e.clone();
                }
            }
            return null;
        }
    }

    /**
     * Reads from the content cache, which operationGetFile, operationSaveFile and operationNewFile
     * fill; callers read it after the matching completion broadcast.
     */
    byte[] getEncryptedFileContent(int key) {
        synchronized (ServiceSecret.class) {
            return m_contents.get(key);
        }
    }

    /**
     * Reads the timeout under the lock but resets outside it. When logged out the timeout is 0,
     * which makes the watchdog expire right away and run the logout path. The call can block while
     * the previous timer thread is joined.
     */
    void watchdogReset() throws InterruptedException {
        int timeout;
        synchronized (ServiceSecret.class) {
            timeout = (m_pref == null) ? 0 : m_pref.getAutoLogoutTime();
        }
        m_watchdog.reset(timeout);
    }

    void watchdogStop() throws InterruptedException {
        m_watchdog.stop();
    }

    /**
     * Returns a clone so callers cannot change the shared preferences object; returns null when
     * logged out.
     */
    Preferences getSensitivePreferences() {
        synchronized (ServiceSecret.class) {
            return (m_pref == null) ? null : (Preferences) m_pref.clone();
        }
    }

    /**
     * Clamps the value to 1 second through 36000 seconds (600 minutes): for example 0 becomes 1
     * and 40000 becomes 36000. Nothing happens when logged out; the new value is written to disk
     * only at logout, and only if the preferences report dirty.
     */
    void setPreferencesAutoLogout(int seconds) {
        if (seconds < 1) { // clamp time to reasonable minimum
            seconds = 1;
        }
        if (seconds > 600 * 60) { // clamp time to reasonable maximum
            seconds = 600 * 60;
        }
        synchronized (ServiceSecret.class) {
            if (m_pref != null) {
                m_pref.setAutoLogoutTime(seconds);
            }
        }
    }

    /**
     * Writes the new salt and key verifier, then re-saves the master key under the new IKEY.
     * Status is 1 when logged out and -1 with the exception message if any step throws.
     */
    int operationSetPwd(byte[] salt, byte[] keyIKEY) {
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final File dir = getFilesDir();
                final MasterKey mk;
                synchronized (ServiceSecret.class) {
                    mk = m_mk;
                }
                // The master key is copied out of the lock above, so a logout that happens after
                // this check does not stop the rewrite.
                if (mk == null) {
                    taskCompleted(OperationInfo.Type.TYPE_SET_PWD, operationID, 1, "Not logged in", 0);
                    return;
                }
                try { // assume user entered valid password when logging in
                    SaltFile.save(dir, salt);
                    KeyVerifierFile.create(dir, keyIKEY);
                    mk.save(keyIKEY);
                    taskCompleted(OperationInfo.Type.TYPE_SET_PWD, operationID, 0, "Password changed", 0);
                } catch (Exception e) {
                    String eMsg = "Password change: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_SET_PWD, operationID, -1, eMsg, 0);
                }
            }
        };
        // Zero delay: the task runs as soon as the single worker is free, after any earlier tasks.
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    /**
     * Captures the preferences and their key, then clears all login state in one locked block, so
     * isLoggedIn turns false before the background save runs. The logout completion stops the
     * service, including when already logged out. Synchronized, so a timer logout and a user
     * logout at once do not both pass the login check.
     */
    synchronized int operationLogout() {
        final int operationID = m_nextOperationID.getAndAdd(1);
        if (!isLoggedIn()) {
            taskCompleted(OperationInfo.Type.TYPE_LOGOUT, operationID, 1, "Not Logged in", 0);
            return operationID;
        }
        final byte[] prefKey;
        final Preferences pref;
        synchronized (ServiceSecret.class) {
            // Key index 1 holds the preferences key. It is captured here because m_kf is cleared
            // just below, and the background save still needs it.
            final int prefKeyID = m_kf.getKeyID(1);
            prefKey = m_kf.getKey(prefKeyID);
            pref = m_pref;
            m_mk = null;
            m_kf = null;
            m_entries.clear();
            m_pref = null;
            // Replaces the cache instead of clearing it, so decrypted bytes held only by the cache
            // can no longer be reached through the service.
            m_contents = new LRUCache(MAX_CACHE_ENTRY_COUNT, MAX_CACHE_MEMORY);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (pref.isDirty()) {
                        pref.save(prefKey);
                    }
                } catch (Exception e) {
                    String eMsg = e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_LOGOUT, operationID, -1, eMsg, 0);
                    return;
                }
                // Completing a logout, whether it succeeded or failed, stops the service through
                // taskCompleted.
                taskCompleted(OperationInfo.Type.TYPE_LOGOUT, operationID, 0, null, 0);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    int operationSaveFile(final int keyID, final byte[] decryptedContent) {
        // The cache is updated before the write is queued, so getEncryptedFileContent returns the
        // new content even while the disk write is pending or if it later fails.
        m_contents.update(keyID, decryptedContent);
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final byte[] fileKey;
                final byte[] dirKey;
                synchronized (ServiceSecret.class) {
                    fileKey = (m_kf == null) ? null : m_kf.getKey(keyID);
                    // Key index 0 is the directory key, used to decrypt and re-encrypt the
                    // directory listing file.
                    dirKey = (m_kf == null) ? null : m_kf.getKey(m_kf.getKeyID(0));
                }
                if ((fileKey == null) || (dirKey == null)) {
                    taskCompleted(OperationInfo.Type.TYPE_SAVE_FILE, operationID, 1, "Not Logged in", keyID);
                    return;
                }
                try {
                    File dir = getFilesDir();
                    // Loads the directory from disk again on each save, writes the file under its
                    // own key, then saves the directory so its entry matches the new file.
                    EncryptedDir encryptedDir = new EncryptedDir(dirKey, dir);
                    encryptedDir.saveFile(keyID, fileKey, decryptedContent);
                    encryptedDir.save(dirKey);
                } catch (Exception e) {
                    String eMsg = "Save EncryptedFile: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_SAVE_FILE, operationID, -1, eMsg, keyID);
                    return;
                }
                m_contents.update(keyID, decryptedContent);
                taskCompleted(OperationInfo.Type.TYPE_SAVE_FILE, operationID, 0, null, keyID);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    /** Update the cached directory listing before saving the actual version.
     * @param info New entry to go in the cached directory listing.
     * @return the ID of this operation.
     */
    int operationSaveInfo(final EncryptedDir.EntryInfo info) {
        // Updates every in-memory entry with the same key ID first, so getDirListing shows the new
        // name and description before the disk write finishes. If no entry matches, only the disk
        // copy is updated.
        synchronized (ServiceSecret.class) {
            for (final EncryptedDir.EntryInfo entry : m_entries) {
                if (entry.m_keyID == info.m_keyID) {
                    entry.m_friendlyName = info.m_friendlyName;
                    entry.m_description = info.m_description;
                    entry.m_type = info.m_type;
                }
            }
        }
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final File dir;
                final byte[] dirKey;
                synchronized (ServiceSecret.class) {
                    dirKey = (m_kf == null) ? null : m_kf.getKey(m_kf.getKeyID(0));
                }
                // Key index 0 is read as the directory key; a null result means the key file is
                // gone, which is treated as logged out.
                if (dirKey == null) {
                    taskCompleted(OperationInfo.Type.TYPE_SAVE_INFO, operationID, 1, "Not Logged in", info.m_keyID);
                    return;
                }
                try {
                    dir = getFilesDir();
                    EncryptedDir encryptedDir = new EncryptedDir(dirKey, dir);
                    encryptedDir.updateEntry(info);
                    encryptedDir.save(dirKey);
                } catch (Exception e) {
                    String eMsg = "Save EncryptedDir: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_SAVE_INFO, operationID, -1, eMsg, info.m_keyID);
                    return;
                }
                taskCompleted(OperationInfo.Type.TYPE_SAVE_INFO, operationID, 0, null, info.m_keyID);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    /**
     * Decrypts the file whose name is the decimal key ID (key 7 is read from files/7). On success
     * it fills the cache and broadcasts; the caller then reads the bytes with
     * getEncryptedFileContent.
     */
    int operationGetFile(final int keyID) {
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final byte[] fileKey;
                synchronized (ServiceSecret.class) {
                    fileKey = (m_kf == null) ? null : m_kf.getKey(keyID);
                }
                if (fileKey == null) {
                    taskCompleted(OperationInfo.Type.TYPE_GET_FILE, operationID, 1, "Not Logged in", keyID);
                    return;
                }
                byte[] decryptedContent;
                try {
                    File dir = getFilesDir();
                    decryptedContent = EncryptedFile.load(fileKey, new File(dir, Integer.toString(keyID)));
                } catch (Exception e) {
                    String eMsg = "Load EncryptedFile: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_GET_FILE, operationID, -1, eMsg, keyID);
                    return;
                }
                m_contents.update(keyID, decryptedContent);
                taskCompleted(OperationInfo.Type.TYPE_GET_FILE, operationID, 0, null, keyID);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    /**
     * Allocates a fresh key from the key file and creates an empty or filled encrypted file for
     * it. It copies the type, friendly name and description from info into the new directory
     * entry, then saves the directory and the key file. The completion reports the new key ID.
     */
    int operationNewFile(EncryptedDir.EntryInfo info, byte[] content) {
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final MasterKey mk;
                final KeyFile kf;
                synchronized (ServiceSecret.class) {
                    mk = m_mk;
                    kf = m_kf;
                }
                if (kf == null) {
                    taskCompleted(OperationInfo.Type.TYPE_NEW_FILE, operationID, 1, "Not Logged in", 0);
                    return;
                }
                final int newKey = kf.requestKey();
                // requestKey returns a negative value when no key is free; this is reported as
                // status 2.
                if (newKey < 0) {
                    taskCompleted(OperationInfo.Type.TYPE_NEW_FILE, operationID, 2, "Out of keys", 0);
                    return;
                }
                try {
                    File dir = getFilesDir();
                    byte[] fileKey = kf.getKey(newKey);
                    byte[] dKey = kf.getKey(kf.getKeyID(0));
                    EncryptedDir encryptedDir = new EncryptedDir(dKey, dir);
                    // A null content is stored as an empty array, both on disk and in the cache
                    // below.
                    encryptedDir.saveFile(newKey, fileKey, (content == null) ? new byte[0] : content);
                    EncryptedDir.EntryInfo entry = encryptedDir.getEntry(newKey);
                    entry.m_type = info.m_type;
                    entry.m_friendlyName = info.m_friendlyName;
                    entry.m_description = info.m_description;
                    encryptedDir.updateEntry(entry);
                    synchronized (ServiceSecret.class) {
                        m_entries.add(encryptedDir.getEntry(newKey));
                    }
                    m_contents.update(newKey, (content == null) ? new byte[0] : content);
                    encryptedDir.save(dKey);
                    // The key file is saved last, encrypted with both master key halves, so the
                    // newly allocated key stays allocated after a restart.
                    kf.save(mk.m_key1, mk.m_key2);
                } catch (Exception e) {
                    String eMsg = "Disk IO: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_NEW_FILE, operationID, -1, eMsg, newKey);
                    return;
                }
                taskCompleted(OperationInfo.Type.TYPE_NEW_FILE, operationID, 0, null, newKey);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    int operationDeleteFile(final int keyID) {
        // Removes the entry from the in-memory listing right away, so it disappears from
        // getDirListing before the disk delete runs; only the first match is removed.
        synchronized (ServiceSecret.class) {
            for (final Iterator<EncryptedDir.EntryInfo> iterator = m_entries.iterator(); iterator.hasNext(); ) {
                final EncryptedDir.EntryInfo entry = iterator.next();
                if (entry.m_keyID == keyID) {
                    iterator.remove();
                    break;
                }
            }
        }
        final int operationID = m_nextOperationID.getAndAdd(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!isLoggedIn()) {
                    taskCompleted(OperationInfo.Type.TYPE_DELETE_FILE, operationID, 1, "Not Logged in", keyID);
                    return;
                }
                final MasterKey mk;
                final KeyFile kf;
                synchronized (ServiceSecret.class) {
                    mk = m_mk;
                    kf = m_kf;
                }
                try {
                    File dir = getFilesDir();
                    byte[] dKey = kf.getKey(kf.getKeyID(0));
                    EncryptedDir encryptedDir = new EncryptedDir(dKey, dir);
                    // Deletes the file, drops it from the cache and frees its key, then saves the
                    // directory and the key file so the freed key can be given out again.
                    encryptedDir.delFile(keyID);
                    m_contents.remove(keyID);
                    kf.releaseKey(keyID);
                    encryptedDir.save(dKey);
                    kf.save(mk.m_key1, mk.m_key2);
                } catch (Exception e) {
                    String eMsg = "Disk IO: " + e.getLocalizedMessage();
                    taskCompleted(OperationInfo.Type.TYPE_DELETE_FILE, operationID, -1, eMsg, keyID);
                    return;
                }
                taskCompleted(OperationInfo.Type.TYPE_DELETE_FILE, operationID, 0, null, keyID);
            }
        };
        m_pool.schedule(task, 0, TimeUnit.NANOSECONDS);
        return operationID;
    }

    /**
     * Stores the result and trims the map back to 100 entries by removing the smallest ID each
     * round. For example, with IDs 1 through 101 stored, ID 1 is removed. The broadcast is sent
     * outside the lock. A logout result also stops the foreground notification and the service.
     */
    private void taskCompleted(OperationInfo.Type type, int operationID, int status, String msg, int keyID) {
        final OperationInfo info;
        synchronized (ServiceSecret.class) {
            info = new OperationInfo(type, operationID, status, msg, keyID);
            m_infos.put(operationID, info);
            while (m_infos.size() > MAX_OPERATION_INFO_COUNT) {
                // The search starts from the current ID, which is the highest one stored, so any
                // smaller ID found replaces it.
                int lowest = operationID;
                for (final OperationInfo v : m_infos.values()) {
                    if (v.m_ID < lowest) {
                        lowest = v.m_ID;
                    }
                }
                m_infos.remove(lowest);
            }
        }
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_OPERATION_INFO, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (type == OperationInfo.Type.TYPE_LOGOUT) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Gives in-process clients that bind to the service a direct reference to the service object.
     */
    class BinderSecret extends Binder {
        ServiceSecret getService() {
            return ServiceSecret.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderSecret();
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks that are already queued finish but rejects new ones.
        m_pool.shutdown();
        super.onDestroy();
    }

    /**
     * Goes foreground first, then opens the master key, key file, directory and preferences with
     * the IKEY from the intent. The four fields are published together under the lock only if
     * every step succeeds. On failure a toast is shown and the service stays logged out.
     * START_NOT_STICKY means the system does not restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startID) {
        startForeground(ANDROID_NOTIFICATION_ID, getNotificationBuilder().build());
        byte[] keyIKEY = intent.getByteArrayExtra(EXTRA_IKEY);
        try { // assume ikey is valid
            File dir = getFilesDir();
            final MasterKey mk = new MasterKey(keyIKEY, dir);
            final KeyFile kf = new KeyFile(mk.m_key1, mk.m_key2, dir);
            final int dKeyID = kf.getKeyID(0);
            final byte[] dKey = kf.getKey(dKeyID);
            EncryptedDir encryptedDir = new EncryptedDir(dKey, dir);
            final int pKeyID = kf.getKeyID(1);
            final byte[] pKey = kf.getKey(pKeyID);
            Preferences pref = new Preferences(pKey, dir);
            synchronized (ServiceSecret.class) {
                m_mk = mk;
                m_kf = kf;
                m_entries.addAll(encryptedDir.getEntries());
                m_pref = pref;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Login: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the timer thread: it queues the logout, then broadcasts BROADCAST_LOGOUT so that
     * visible activities can react.
     */
    @Override
    public void onTimerExpire() {
        operationLogout();
        Intent intent = new Intent(BROADCAST_LOGOUT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reposts the base notification without the countdown text when the timer is stopped early.
     */
    @Override
    public void onTimerAbort() {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(ANDROID_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Converts the end time to whole seconds left, rounding down. For example, 10700 ms remaining
     * shows 10, and a time already past shows 0.
     */
    @Override
    public void onTimerTick(long timeEnd) {
        long timeNow = new Date().getTime();
        int seconds = (timeEnd >= timeNow) ? (int)((timeEnd - timeNow) / 1000L) : 0;
        onTimerReset(seconds);
    }

    /**
     * Stops the service if nobody is logged in; otherwise shows the seconds left in the
     * notification, and tapping it opens ActivityDir as a new task.
     */
    @Override
    public void onTimerReset(int seconds) {
        if (!isLoggedIn()) { // not logged in
            stopForeground(true);
            stopSelf();
            return;
        }
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentText(getString(R.string.notification_time_remain, seconds));
        Intent notificationIntent = new Intent(this, ActivityDir.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent,0);
        notificationBuilder.setContentIntent(pendingIntent); // tapping the notification opens ActivityDir
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(ANDROID_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Secret visibility hides the notification on the lock screen, and alert-once keeps the
     * updates sent every tick from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, ANDROID_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.greenkey) // mandatory
                .setContentTitle(getString(R.string.app_name)) // mandatory
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOnlyAlertOnce(true)
                .setContentIntent(null);
        return b;
    }
}

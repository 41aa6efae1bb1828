package com.teltetro.android.secrets;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ServiceNoLogin extends IntentService {
    // IDs
    private static final AtomicInteger m_nextID = new AtomicInteger(1);
    private static Bundle m_lastResult = null;

    // Actions
    static final String ACTION_LOGIN = "com.teltetro.android.secrets.action.LOGIN";
    static final String ACTION_INIT = "com.teltetro.android.secrets.action.INIT";
    static final String ACTION_IKEY = "com.teltetro.android.secrets.action.IKEY";

    // Parameters
    //   Inputs
    static final String EXTRA_ID = "com.teltetro.android.secrets.extra.ID";
    private static final String EXTRA_PWD = "com.teltetro.android.secrets.extra.PWD";
    //   Outputs
    static final String EXTRA_IKEY = "com.teltetro.android.secrets.extra.IKEY";
    static final String EXTRA_SALT = "com.teltetro.android.secrets.extra.SALT";

    public ServiceNoLogin() {
        super("ServiceNoLogin");
    }

    public static Bundle getLastResult() {
        synchronized(ServiceNoLogin.class) {
            return (m_lastResult == null) ? null : (Bundle)m_lastResult.clone();
        }
    }

    public static int startActionLogin(Context context, String pwd) {
        // Get new ID
        int id = m_nextID.getAndAdd(1);

        // Start intent
        Intent intent = new Intent(context, ServiceNoLogin.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PWD, pwd);
        context.startService(intent);

        return id;
    }

    public static int startActionInit(Context context, String pwd) {
        // Get new ID
        int id = m_nextID.getAndAdd(1);

        // Start intent
        Intent intent = new Intent(context, ServiceNoLogin.class);
        intent.setAction(ACTION_INIT);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PWD, pwd);
        context.startService(intent);

        return id;
    }

    public static int startActionIKey(Context context, String pwd) {
        // Get new ID
        int id = m_nextID.getAndAdd(1);

        // Start intent
        Intent intent = new Intent(context, ServiceNoLogin.class);
        intent.setAction(ACTION_IKEY);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PWD, pwd);
        context.startService(intent);

        return id;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            int id = intent.getIntExtra(EXTRA_ID, 0);

            if (ACTION_LOGIN.equals(action)) {
                final String pwd = intent.getStringExtra(EXTRA_PWD);
                handleActionLogin(id, pwd);
            } else if (ACTION_INIT.equals(action)) {
                final String pwd = intent.getStringExtra(EXTRA_PWD);
                handleActionInit(id, pwd);
            } else if (ACTION_IKEY.equals(action)) {
                final String pwd = intent.getStringExtra(EXTRA_PWD);
                handleActionIKey(id, pwd);
            }
        }
    }

    /**
     * Handle action Login in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLogin(int a_id, String a_pwdStr) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID, a_id);

        File dir = this.getFilesDir();
        try {
            // Load the salt from file
            byte[] salt = SaltFile.load(dir);
            // Generate a password key
            byte[] pKey = Globals.deriveKeyPBKDF2(a_pwdStr.toCharArray(), salt,
                    Globals.PREFERRED_PBKDF2_ITER, AES256RC4x.PREFERRED_KEYS_LEN);
            if(KeyVerifierFile.verify(dir, pKey)) { // Do verification
                // Verified
                bundle.putByteArray(EXTRA_IKEY, pKey);
            }
        } catch(Exception e) {
        }

        synchronized(ServiceNoLogin.class) {
            m_lastResult = (Bundle)bundle.clone();
        }
        Intent localIntent = new Intent(ACTION_LOGIN);
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Handle action Init in the provided background thread with the provided
     * parameters.
     */
    private void handleActionInit(int a_id, String a_pwdStr) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID, a_id);

        try {
            File dir = this.getFilesDir();

            // Generate a salt; not a secret, so use instance that completes quickly
            SaltFile.create(dir);
            // Load the salt from file
            byte[] salt = SaltFile.load(dir);
            // Generate a password key
            byte[] pKey = Globals.deriveKeyPBKDF2(a_pwdStr.toCharArray(), salt,
                    Globals.PREFERRED_PBKDF2_ITER, AES256RC4x.PREFERRED_KEYS_LEN);
            // Write the verifier for pKey to file
            KeyVerifierFile.create(dir, pKey);

            // Generate necessary keys & files
            // First, create and save MasterKey
            MasterKey master = new MasterKey(new byte[0], dir);
            //   MasterKey constructor will generate random values if file does not exist
            master.save(pKey);

            // Second, create and save a KeyFile
            KeyFile key = new KeyFile(new byte[0], new byte[0], dir);
            int keyID0 = key.requestKey(0); // Master index key
            int keyID1 = key.requestKey(1); // Editable preferences key
            key.save(master.m_key1, master.m_key2);

            // Third, create and save an index
            byte[] pKey0 = key.getKey(keyID0);
            EncryptedDir index = new EncryptedDir(new byte[0], dir);
            index.save(pKey0);

            // Fourth, create preferences
            byte[] pKey1 = key.getKey(keyID1);

            Preferences prefs = new Preferences(pKey1, dir);
            prefs.save(pKey1);
        } catch(Exception e) {
            Toast toast = Toast.makeText(this, "Initialization: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG);
            toast.show();
        }
        synchronized(ServiceNoLogin.class) {
            m_lastResult = (Bundle)bundle.clone();
        }
        Intent localIntent = new Intent(ACTION_INIT);
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Handle action IKey in the provided background thread with the provided
     * parameters.
     */
    private void handleActionIKey(int a_id, String a_pwdStr) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID, a_id);

        // Generate a random salt
        byte[] salt = new byte[Globals.PREFERRED_PBKDF2_SALT_SIZE];
        Globals.m_rng.nextBytes(salt);
        bundle.putByteArray(EXTRA_SALT, salt);
        try {
            // Generate an initialization key
            byte[] iKey = Globals.deriveKeyPBKDF2(a_pwdStr.toCharArray(), salt,
                    Globals.PREFERRED_PBKDF2_ITER, AES256RC4x.PREFERRED_KEYS_LEN);
            bundle.putByteArray(EXTRA_IKEY, iKey);
        } catch(Exception e) {
        }
        synchronized(ServiceNoLogin.class) {
            m_lastResult = (Bundle)bundle.clone();
        }
        Intent localIntent = new Intent(ACTION_IKEY);
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

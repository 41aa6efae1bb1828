/*
 * Login screen: on Android 8 and later it first creates the notification channel used by
 * ServiceSecret, then opens ActivityInit if no master key file exists, and binds to ServiceSecret
 * so that an existing login jumps straight to ActivityDir. A login click passes the password to
 * ServiceNoLogin, which returns a task ID. The result comes back as a local ACTION_LOGIN broadcast
 * carrying that ID. On success, ServiceSecret is started with the returned ikey and the directory
 * screen replaces this one. The pending task ID survives recreation, and onStart replays
 * ServiceNoLogin.getLastResult because the receiver only exists between onStart and onStop.
 */
package com.teltetro.android.secrets;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Log in screen. Redirects to the init screen when no master key exists yet, and to the directory
 * listing once logged in.
 */
public class ActivityLogin extends AppCompatActivity {

    private static final String STATE_LOGIN_TASK_ID="com.example.secret.ActivityLogin.state.LOGIN_TASK_ID";

    /**
     * ID of the login task whose broadcast is awaited; 0 means none is pending, and the replay in
     * onStart only runs when it is positive.
     */
    private int m_loginTaskID;
    private BroadcastReceiver m_recv;
    private ServiceConnection m_connect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.android_8_channel_name);
            String description = getString(R.string.android_8_channel_description);
            NotificationChannel channel = new NotificationChannel(ServiceSecret.ANDROID_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        if(!new File(getFilesDir(), MasterKey.MASTER_FILENAME).exists()){
            startActivity(new Intent(this, ActivityInit.class));
        }
        if(savedInstanceState != null)
            m_loginTaskID = savedInstanceState.getInt(STATE_LOGIN_TASK_ID, 0);
        else
            m_loginTaskID = 0;
        // Keeps the button disabled while a restored task is still pending, so a second login
        // cannot start before the first result arrives.
        findViewById(R.id.login).setEnabled(m_loginTaskID == 0);
        m_connect = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes ServiceSecret's onBind returns its BinderSecret; any other
                // binder would throw here.
                ServiceSecret.BinderSecret binder= (ServiceSecret.BinderSecret) service;
                if(binder.getService().isLoggedIn()){
                    Intent startIntent = new Intent(ActivityLogin.this, ActivityDir.class);
                    startActivity(startIntent);
                    finish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Flags 0 omit BIND_AUTO_CREATE, so binding does not create the service; the connection
        // only reports once ServiceSecret has been started, as it is after a successful login.
        bindService(new Intent(this, ServiceSecret.class), m_connect, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate; both run once per instance.
        unbindService(m_connect);
        m_connect = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LOGIN_TASK_ID, m_loginTaskID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_recv=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops broadcasts for other task IDs, such as a result left over from an earlier
                // attempt.
                if(intent.getIntExtra(ServiceNoLogin.EXTRA_ID, 0) != m_loginTaskID)
                    return;
                // Clearing the ID before handling means a later onStart replay of the same stored
                // result is not processed again.
                m_loginTaskID = 0;
                byte[] ikey = intent.getByteArrayExtra(ServiceNoLogin.EXTRA_IKEY);
                if(ikey != null) {
                    Context ctx = ActivityLogin.this;
                    Intent serviceIntent = new Intent(ctx, ServiceSecret.class);
                    serviceIntent.putExtra(ServiceSecret.EXTRA_IKEY, ikey);
                    // Android 8 and later need startForegroundService to start a service from
                    // here; older versions use startService.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ActivityLogin.this.startForegroundService(serviceIntent);
                    else
                        ActivityLogin.this.startService(serviceIntent);
                    Intent startIntent = new Intent(ActivityLogin.this, ActivityDir.class);
                    startActivity(startIntent);
                    finish();
                }else { //Login failed because of incorrect password
                    Toast.makeText(ActivityLogin.this, R.string.bad_pwd, Toast.LENGTH_LONG).show();
                    findViewById(R.id.login).setEnabled(true);
                }
            }
        };
        IntentFilter fi = new IntentFilter(ServiceNoLogin.ACTION_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_recv, fi);
        // Replays a result that was broadcast while the activity was stopped and its receiver
        // unregistered. For example, task 7 finishes during a rotation, so the stored bundle with
        // ID 7 is re-sent to the new receiver.
        if(m_loginTaskID > 0){
            Bundle result = ServiceNoLogin.getLastResult();
            if(result != null && m_loginTaskID == result.getInt(ServiceNoLogin.EXTRA_ID, 0)){
                Intent inRec = new Intent(ServiceNoLogin.ACTION_LOGIN);
                inRec.putExtras(result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(inRec);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recv);
        m_recv = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView)findViewById(R.id.pwd_hint)).setText(AndroidPreferences.getPasswordHint(this));
        applyPasswordDisplayPreference();
    }

    public void onClickShowPwd(View v){
        AndroidPreferences.setIsShowPassword(this, ((CheckBox)findViewById(R.id.show_pwd)).isChecked());
        applyPasswordDisplayPreference();
    }

    public void onClickLogin(View v){
        // Disabled until the broadcast for this task arrives, which re-enables it only on failure.
        findViewById(R.id.login).setEnabled(false);
        m_loginTaskID = ServiceNoLogin.startActionLogin(this, ((TextView)findViewById(R.id.pwd)).getText().toString());
    }

    /**
     * Syncs the checkbox and the password field's input type with the stored preference, switching
     * between visible and masked password text.
     */
    private void applyPasswordDisplayPreference(){
        boolean isPwdVisible = AndroidPreferences.getIsShowPassword(this);
        CheckBox cb = (CheckBox)findViewById(R.id.show_pwd);
        cb.setChecked(isPwdVisible);
        int fmt = isPwdVisible?InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                :InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        ((EditText)findViewById(R.id.pwd)).setInputType(fmt);
    }
}

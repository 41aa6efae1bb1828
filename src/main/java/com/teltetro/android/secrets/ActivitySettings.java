/*
 * Settings screen: every control starts disabled and is enabled in onServiceSecretBind, once
 * ActivityBase delivers the ServiceSecret binder, because the auto-logout value and password
 * change go through that service. The hint and show-password flag are plain app preferences. A
 * password change checks that both fields match, then asks ServiceNoLogin for a salt and ikey
 * under a task ID. The ACTION_IKEY broadcast result is handed to operationSetPwd. The receiver
 * exists only between onResume and onPause, and it ignores results until the binder is set. So the
 * stored last result is replayed from both onResume and onServiceSecretBind, and whichever of the
 * two runs later delivers it.
 */
package com.teltetro.android.secrets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings screen: auto logout time, password hint, password display and password change.
 */

public class ActivitySettings extends ActivityBase {
    private BroadcastReceiver m_recv;
    /**
     * Null until the service binds; the receiver and the click handlers that call the service rely
     * on their controls being disabled until then.
     */
    private ServiceSecret.BinderSecret m_secret;
    /**
     * Pending password-change task ID, 0 when none; saved in the instance state so a rotation
     * keeps waiting for the same result.
     */
    private int m_ikeyTaskID;

    private static final String STATE_IKEY_TASK_ID="com.example.secret.ActivityLogin.state.IKEY_TASK_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.auto_logout).setEnabled(false);
        findViewById(R.id.set_timeout).setEnabled(false);
        findViewById(R.id.passwd_hint).setEnabled(false);
        findViewById(R.id.set_hint).setEnabled(false);
        findViewById(R.id.set_pwd).setEnabled(false);
        if(savedInstanceState != null)
            m_ikeyTaskID = savedInstanceState.getInt(STATE_IKEY_TASK_ID);
        else
            m_ikeyTaskID = 0;
        m_secret = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_IKEY_TASK_ID, m_ikeyTaskID);
    }

    @Override
    protected void onOperationDone(ServiceSecret.OperationInfo info) {
    }

    protected void onResume(){
        super.onResume();
        m_recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Returning while m_secret is null leaves the task ID set, so the replay in
                // onServiceSecretBind can still deliver the result.
                if(intent.getIntExtra(ServiceNoLogin.EXTRA_ID, 0) != m_ikeyTaskID || m_secret == null)
                    return;
                // Cleared first so the same stored result replayed later is ignored.
                m_ikeyTaskID = 0;
                byte[] salt = intent.getByteArrayExtra(ServiceNoLogin.EXTRA_SALT);
                byte[] ikey = intent.getByteArrayExtra(ServiceNoLogin.EXTRA_IKEY);
                // Hands the new salt and derived key to the service, which applies the password
                // change.
                m_secret.getService().operationSetPwd(salt, ikey);
                Toast.makeText(ActivitySettings.this, R.string.set_password_done, Toast.LENGTH_LONG).show();
                Button but = (Button)findViewById(R.id.set_pwd);
                but.setText(R.string.set_password);
                but.setEnabled(true);
            }
        };
        IntentFilter fi = new IntentFilter(ServiceNoLogin.ACTION_IKEY);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_recv, fi);
        // Covers a result broadcast while paused; if the binder is not yet set, the receiver drops
        // it and onServiceSecretBind replays it.
        if(m_ikeyTaskID > 0){
            Bundle result = ServiceNoLogin.getLastResult();
            if(result != null && m_ikeyTaskID == result.getInt(ServiceNoLogin.EXTRA_ID, 0)){
                Intent inRec = new Intent(ServiceNoLogin.ACTION_IKEY);
                inRec.putExtras(result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(inRec);
            }
        }
        applyPasswordDisplayPreference();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recv);
        m_recv = null;
    }

    @Override
    protected void onServiceSecretBind(ServiceSecret.BinderSecret secret) {
        m_secret = secret;
        findViewById(R.id.set_timeout).setEnabled(true);
        Preferences pref = m_secret.getService().getSensitivePreferences();
        TextView auto = (TextView)findViewById(R.id.auto_logout);
        // Shown as a plain integer string so onClickSetTimeout can parse it back.
        auto.setText(Integer.toString(pref.getAutoLogoutTime()));
        auto.setEnabled(true);
        TextView hint = (TextView)findViewById(R.id.passwd_hint);
        hint.setText(AndroidPreferences.getPasswordHint(this));
        hint.setEnabled(true);
        findViewById(R.id.set_hint).setEnabled(true);
        // Password change stays disabled while a task from before recreation is still pending.
        findViewById(R.id.set_pwd).setEnabled(m_ikeyTaskID == 0);
        // Needed when the binder arrives after onResume: the earlier replay was ignored because
        // m_secret was still null.
        if(m_ikeyTaskID > 0){
            Bundle result = ServiceNoLogin.getLastResult();
            if(result != null && m_ikeyTaskID == result.getInt(ServiceNoLogin.EXTRA_ID, 0)){
                Intent inRec = new Intent(ServiceNoLogin.ACTION_IKEY);
                inRec.putExtras(result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(inRec);
            }
        }
    }

    public void onClickSetTimeout(View v){
        // Only reachable after binding, since set_timeout is enabled in onServiceSecretBind;
        // m_secret is non-null here.
        String timeStr = ((TextView) findViewById(R.id.auto_logout)).getText().toString();
        try{
            // For example "300" is passed to the service as 300, while "5m" or an empty field
            // throws and is ignored without a message.
            int time = Integer.parseInt(timeStr);
            m_secret.getService().setPreferencesAutoLogout(time);
            Toast.makeText(this, R.string.set_timeout_done, Toast.LENGTH_LONG).show();
        }catch(NumberFormatException exc){
            //Not a number: leave the setting unchanged
        }
    }

    public void onClickSetPwdHint(View v){
        // Stored in app preferences rather than the service's sensitive preferences, so the login
        // screen can show it before any login.
        AndroidPreferences.setPasswordHint(ActivitySettings.this, ((TextView) findViewById(R.id.passwd_hint)).getText().toString());
    }

    public void onClickShowPwd(View v){
        AndroidPreferences.setIsShowPassword(this, ((CheckBox)findViewById(R.id.show_pwd)).isChecked());
        applyPasswordDisplayPreference();
    }

    public void onClickSetPwd(View v){
        TextView pwd_text = ((TextView) findViewById(R.id.passwd));
        TextView pwd_again_text = ((TextView) findViewById(R.id.passwd_retype));
        String pwd = pwd_text.getText().toString();
        String pwd_again = pwd_again_text.getText().toString();
        // On a mismatch no task starts and the button stays enabled.
        if(!pwd.equals(pwd_again)) {
            Toast.makeText(ActivitySettings.this, R.string.pwd_mismatch, Toast.LENGTH_LONG).show();
        }else {
            Button but = (Button) findViewById(R.id.set_pwd);
            but.setEnabled(false);
            but.setText(R.string.set_password_in_progress);
            // Button state is restored by the receiver once the broadcast for this task ID
            // arrives.
            m_ikeyTaskID = ServiceNoLogin.startActionIKey(this, pwd);
        }
    }

    /**
     * Applies the show-password preference to the checkbox and to both password fields, so the new
     * password and its retype always share one input type.
     */
    private void applyPasswordDisplayPreference(){
        boolean isPwdVisible = AndroidPreferences.getIsShowPassword(this);
        CheckBox cb = (CheckBox)findViewById(R.id.show_pwd);
        cb.setChecked(isPwdVisible);
        int fmt = isPwdVisible?InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                :InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        ((EditText)findViewById(R.id.passwd)).setInputType(fmt);
        ((EditText)findViewById(R.id.passwd_retype)).setInputType(fmt);
    }
}

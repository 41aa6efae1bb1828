/*
 * Sets up the initial store from a password entered twice. A matching pair starts an init task in
 * ServiceNoLogin, and the screen closes when a local broadcast carries that task's ID. The task ID
 * survives recreation through saved state. A result that arrived while the activity was stopped is
 * broadcast again on the next start from the service's last stored result. The show-password
 * checkbox is saved as a preference and applied to both password fields.
 */
package com.teltetro.android.secrets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityInit
	extends AppCompatActivity
{
	/**
	 * Zero means no init task has been started; a nonzero value keeps the button disabled and
	 * names the broadcast to wait for.
	 */
	private int m_initTaskID;
	/**
	 * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
	 * are missed unless sent again.
	 */
	private BroadcastReceiver m_recv;
	private static final String STATE_INIT_TASK_ID = "com.teltetro.secret.ActivityLogin.state.INIT_TASK_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		if (savedInstanceState != null)
		{
			// Restores the running task's ID after recreation, so its result can still close this
			// screen.
			m_initTaskID = savedInstanceState.getInt(STATE_INIT_TASK_ID, 0);
		}
		else
		{
			m_initTaskID = 0;
		}
		
		// Set the button
		findViewById(R.id.initialize).setEnabled(m_initTaskID == 0);
		
		// Apply the password show/hide preference to the UI
		applyPasswordDisplayPreference();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_INIT_TASK_ID, m_initTaskID);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		m_recv = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int id = intent.getIntExtra(ServiceNoLogin.EXTRA_ID, 0);
				// Broadcasts for other task IDs are ignored.
				if (id == m_initTaskID)
				{
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ServiceNoLogin.ACTION_INIT);
		LocalBroadcastManager.getInstance(this).registerReceiver(m_recv, filter);
		
		// Re-deliver the last result if it belongs to the task we started
		if (m_initTaskID > 0)
		{
			// Covers a result broadcast while the receiver was unregistered; sending it again lets
			// the receiver above finish the activity.
			Bundle bun = ServiceNoLogin.getLastResult();
			if (bun != null)
			{
				int taskID = bun.getInt(ServiceNoLogin.EXTRA_ID, 0);
				if (m_initTaskID == taskID)
				{
					Intent intentResult = new Intent(ServiceNoLogin.ACTION_INIT);
					intentResult.putExtras(bun);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
				}
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recv);
		m_recv = null;
	}

	public void onClickShowPwd(View view)
	{
		final boolean isShow = ((CheckBox)findViewById(R.id.show_pwd)).isChecked();
		AndroidPreferences.setIsShowPassword(this, isShow);
		applyPasswordDisplayPreference();
	}
	
	public void onClickInit(View view)
	{
		// Sanity check
		if (m_initTaskID != 0)
		{
			// A task is already running, so a second one is not started.
			return;
		}
        
		// Get the passwords and check
		TextView txtPwd = (TextView)findViewById(R.id.passwd);
		TextView txtPwdRetype = (TextView)findViewById(R.id.passwd_retype);
		String pwd = txtPwd.getText().toString();
		if (!pwd.equals(txtPwdRetype.getText().toString()))
		{
			Toast toast = Toast.makeText(this, R.string.pwd_mismatch, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		// Disable button so we don't have re-entracy issues
		findViewById(R.id.initialize).setEnabled(false);
		
		// Initialize
		m_initTaskID = ServiceNoLogin.startActionInit(this, pwd);
	}
	
	private void applyPasswordDisplayPreference()
	{
		boolean isShow = AndroidPreferences.getIsShowPassword(this);
		CheckBox ckShow = (CheckBox)findViewById(R.id.show_pwd);
		ckShow.setChecked(isShow);

		int inputType = InputType.TYPE_CLASS_TEXT | (isShow ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// Both fields get the same input type, so the retype field always matches the first in
		// visibility.
		EditText txtPwd = (EditText) findViewById(R.id.passwd);
		txtPwd.setInputType(inputType);
		EditText txtPwd2 = (EditText) findViewById(R.id.passwd_retype);
		txtPwd2.setInputType(inputType);
	}
}

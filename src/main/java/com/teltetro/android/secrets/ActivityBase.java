/*
 * Base for screens that must run only while the secret service reports a logged-in session. It
 * binds to ServiceSecret on create and sends the user to the login screen when a check finds the
 * service logged out. It stops the service's logout watchdog on resume, restarts it on pause, and
 * finishes on a logout broadcast. It tracks one operation ID at a time, handing its completion to
 * the subclass from a broadcast or, if that was missed, by polling the service on bind and on
 * resume.
 */
package com.teltetro.android.secrets;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public abstract class ActivityBase extends AppCompatActivity {

	/**
	 * Registered only between onResume and onPause, so completion broadcasts arriving while paused
	 * are missed and picked up by polling instead.
	 */
	private BroadcastReceiver m_recvAction;
	/**
	 * Kept across pauses and unregistered only in onDestroy, so a logout finishes this activity
	 * even when it is in the background.
	 */
	private BroadcastReceiver m_recvLogout;
	
	private ServiceSecret.BinderSecret m_secret;
	private ServiceConnection m_connect;
	
	/**
	 * Lets the connection callback tell whether onResume already ran while m_secret was still null
	 * and skipped its watchdog step.
	 */
	private boolean m_isResumed;
	
	private static final String STATE_OPERATION_ID = "com.teltetro.secret.ActivityBase.state.OPERATION_ID";
	/**
	 * Zero means no operation is monitored; it is saved in the instance state so a recreated
	 * activity keeps watching the same operation.
	 */
	private int m_operationID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		m_isResumed = false;
		
		// never allow any screenshot to this activity...
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);

		// restore pending ID if necessary
		if (savedInstanceState != null)
			m_operationID = savedInstanceState.getInt(STATE_OPERATION_ID, 0);
		else
			m_operationID = 0;

		// sync with the service
		m_secret = null;
		m_connect = new ServiceConnection() {

	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service) {

	    		m_secret = (ServiceSecret.BinderSecret)service;
	    		
				// MUST return to the login page
				if (!m_secret.getService().isLoggedIn()) {

					startActivity(new Intent(ActivityBase.this, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK));
					finish();
					return;
				}

		    	// The bind finished after onResume, whose watchdog and login checks ran with
		    	// m_secret null, so they are repeated here.
		    	if (m_isResumed) {

		    		try {
		    			m_secret.getService().watchdogStop();
		    		} catch (InterruptedException e) {}
		    		
					if (!m_secret.getService().isLoggedIn()) {

						startActivity(new Intent(ActivityBase.this, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_NEW_TASK));
						finish();
						return;
					}
		    	}

		    	// complete an operation if necessary...
	    		ServiceSecret.OperationInfo info = m_secret.getService().getOperationInfo(m_operationID);
	    		// Covers an operation that finished before the bind, for example across a
	    		// recreation.
	    		if (info != null)
	    			operationDone(info);
	            
	    		// call the customized onBind() code
	            onServiceSecretBind(m_secret);
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	            
	        	m_secret = null;
	        }
	    };

		bindService(new Intent(this, ServiceSecret.class), m_connect, BIND_AUTO_CREATE);

	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		unbindService(m_connect);
		m_connect = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvLogout);
		m_recvLogout = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_OPERATION_ID, m_operationID);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		m_isResumed = true;
		
		// cancel any pending logout or sessions have to log back in...
		if (m_secret != null) {

			try {
				// Stops the countdown that onPause starts with watchdogReset; the login check
				// follows since the session may have ended while paused.
				m_secret.getService().watchdogStop();
			} catch (InterruptedException e) {}

			if (!m_secret.getService().isLoggedIn()) {

				startActivity(new Intent(this, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}
		}

		// create a receiver to check for interesting actions...
		m_recvAction = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				ServiceSecret.OperationInfo info = (ServiceSecret.OperationInfo)intent.getSerializableExtra(
					ServiceSecret.EXTRA_OPERATION_INFO);
				
				// Broadcasts for any other operation are ignored.
				if (info.m_ID == m_operationID) {

					// the monitored operation has finished
					operationDone(info);
				}
			}
		};
		IntentFilter send = new IntentFilter(ServiceSecret.BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(m_recvAction, send);
		
		// create receiver to check for logouts, in place of the one of an earlier resume
		if (m_recvLogout != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvLogout);
		m_recvLogout = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				finish();
			}
		};
		IntentFilter logout = new IntentFilter(ServiceSecret.BROADCAST_LOGOUT);
		LocalBroadcastManager.getInstance(this).registerReceiver(m_recvLogout, logout);
		
		// if possible, complete a pending operation
		if (m_secret != null) {

			// Catches an operation that finished while paused, when m_recvAction was not
			// registered.
			ServiceSecret.OperationInfo info = m_secret.getService().getOperationInfo(m_operationID);
			
			if (info != null)
				operationDone(info);
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		m_isResumed = false;
		
		// start the logout watchdog
		if (m_secret != null) {
			
			try {
				m_secret.getService().watchdogReset();
			} catch (InterruptedException e) {}
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_recvAction);
		m_recvAction = null;
	}
	
	/**
	 * The ID is cleared before the subclass hook runs, so the hook can start and monitor a new
	 * operation.
	 */
	private void operationDone(ServiceSecret.OperationInfo completed) {
		
		// clear out the pending ID
		m_operationID = 0;

		// give the user feedback if necessary
		if (completed.m_msg != null)
			Toast.makeText(this, completed.m_msg, Toast.LENGTH_LONG).show();
		
		// call the customized onOperationDone() code
		onOperationDone(completed);
	}
	
	protected abstract void onServiceSecretBind(ServiceSecret.BinderSecret secret);
	
	protected abstract void onOperationDone(ServiceSecret.OperationInfo completed);

	protected boolean isMonitoringOperation() {
		
		return (m_operationID > 0);
	}
	
	protected int monitorOperation(final int operationID) {
		
		// Returns the previously monitored ID; that operation's completion is no longer delivered,
		// since both the receiver and the polling compare against m_operationID.
		final int prev = m_operationID;
		
		m_operationID = operationID;
		
		return prev;
	}
}

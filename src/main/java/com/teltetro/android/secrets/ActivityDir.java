package com.teltetro.android.secrets;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

/**
 * Lists directory entries sorted by friendly name; tapping one opens it in ActivityShow.
 */
public class ActivityDir extends ActivityBase {

	private EncryptedDir.EntryInfo[] m_entries;
	
	/**
	 * Separate from the base class's binding. It stays null until onServiceSecretBind, and the
	 * list and menu are gated on it.
	 */
	private ServiceSecret.BinderSecret m_secret;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dir);

		// when selecting something, go the the view page
		ListView entries = (ListView)findViewById(R.id.entries);
		entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes m_entries directly, which holds because the adapter is built
				// from this same array.
				EncryptedDir.EntryInfo info = m_entries[position];
	        	final Intent open = new Intent(ActivityDir.this, ActivityShow.class);
	        	open.putExtra(ActivityShow.EXTRA_KEY_ID, info.m_keyID);
	 			startActivity(open);
			}
		});

		// the sync is still occurring...don't show an empty list...
		m_secret = null;
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// is it old or new info?
		if (m_secret != null)
			syncEntriesUI();	
	}
	
	@Override
	protected void onServiceSecretBind(ServiceSecret.BinderSecret secret) {

		// update the old/new entries and menu if necessary...
        m_secret = secret;
	
        syncEntriesUI();
        
        invalidateOptionsMenu();
	}
	
	@Override
	protected void onOperationDone(ServiceSecret.OperationInfo info) {

		// new entry created?
		if (info.m_status == 0 &&
				info.m_type == ServiceSecret.OperationInfo.Type.TYPE_NEW_FILE) {

			// make sure the list is updated...then go to edit page where the entry can be named, etc
			syncEntriesUI();
			
	    	final Intent edit_new = new Intent(ActivityDir.this, ActivityEdit.class);
			edit_new.putExtra(ActivityEdit.EXTRA_KEY_ID, info.m_keyID);
			startActivity(edit_new);
		}
		
		// finally make sure the menu items are actually available...
		invalidateOptionsMenu();
	}

	/**
	 * New and Import stay disabled until bound and while an operation is pending.
	 * invalidateOptionsMenu after bind, on start and on completion re-runs this check.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_dir_menu, menu);

		// most menu items require the service, probably a good idea to turn them off if not exist
		menu.findItem(R.id.dir_menu_new).setEnabled(m_secret != null && !isMonitoringOperation());
		menu.findItem(R.id.dir_menu_import).setEnabled(m_secret != null && !isMonitoringOperation());
		
		return true;
	}
	
	// starts the new file operation in the secret service and refreshes the menu
	public void onClickMenuNew(MenuItem item) {
		
		// default entry info for the new file
		EncryptedDir.EntryInfo newInfo = new EncryptedDir.EntryInfo();
		newInfo.m_friendlyName = "";
		newInfo.m_description = "";
		newInfo.m_type = EncryptedDir.FileType.FILE_TYPE_TXT; // must choose something to be default...
		newInfo.m_keyID = 0;
		newInfo.m_updateTS = (new Date()).getTime();

		// m_secret is non-null here only because this menu item is disabled until bound. The new
		// file starts with empty content.
		final int newID = m_secret.getService().operationNewFile(newInfo, new byte[0]);
		
		monitorOperation(newID);
		// Disables New and Import until this operation completes.
		invalidateOptionsMenu();
	}
	
	public void onClickMenuImport(MenuItem item) {

		// go to the import page...
		final Intent import_page = new Intent(this, ActivityImport.class);
		startActivity(import_page);
	}

	/**
	 * Exports every listed entry, in the sorted display order; nothing before the list is loaded.
	 */
	public void onClickMenuExport(MenuItem item) {

		if (m_entries == null)
			return;

		// ID's of all content...space-delimited
		StringBuilder b = new StringBuilder();
		
		for (EncryptedDir.EntryInfo i : m_entries) {

			b.append(i.m_keyID);
			b.append(' ');
		}
		
		// IDs are joined with a trailing space: IDs 3 and 7 give "3 7 ", and an empty list gives
		// "".
		final String keyID_str = b.toString();
		
		// go to the export page...
		final Intent export_page = new Intent(this, ActivityExport.class);
		export_page.putExtra(ActivityExport.EXTRA_KEY_ID, keyID_str);
		startActivity(export_page);
	}
	
	public void onClickMenuSettings(MenuItem item) {
		
		// go to the settings page...
		final Intent settings = new Intent(this, ActivitySettings.class);
		startActivity(settings);
	}

	public void onClickMenuLogout(MenuItem item) {
		
		if (m_secret == null)
			return;
		
		m_secret.getService().operationLogout();
		
		// let the current activity popped from the stack...go back to login after onResume occurs
		finish();
	}
	
	/**
	 * Rebuilds m_entries and the adapter together so click positions stay aligned. Entries sort
	 * case-insensitively by friendly name, which must be non-null. Each row shows the entry's
	 * toString().
	 */
	private void syncEntriesUI() {
		
		Collection<EncryptedDir.EntryInfo> coll = m_secret.getService().getDirListing();
		
		m_entries = new EncryptedDir.EntryInfo[coll.size()];
		coll.toArray(m_entries);
		Arrays.sort(m_entries, new Comparator<EncryptedDir.EntryInfo>() {
			
			@Override
			public int compare(EncryptedDir.EntryInfo i1, EncryptedDir.EntryInfo i2) {

				return i1.m_friendlyName.compareToIgnoreCase(i2.m_friendlyName);
			}
		});
		
		ListView entries = (ListView)findViewById(R.id.entries);
		entries.setAdapter(new ArrayAdapter<EncryptedDir.EntryInfo>(this,
			android.R.layout.simple_list_item_1, m_entries));
	}
}

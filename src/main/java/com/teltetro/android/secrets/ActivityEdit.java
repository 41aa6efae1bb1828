package com.teltetro.android.secrets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Edits one entry's name, description, type and content. All fields stay disabled until the
 * content has been fetched through a service operation, and changes are saved on pause.
 */
public class ActivityEdit extends ActivityBase {

	static final String EXTRA_KEY_ID = "com.teltetro.android.secrets.ActivityEdit.keyID";
	private int m_keyID;
	
	private ServiceSecret.BinderSecret m_secret;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		// turn off the static UI stuff right now
		findViewById(R.id.friendly_name).setEnabled(false);
		findViewById(R.id.description).setEnabled(false);
		
		Spinner selector = (Spinner)findViewById(R.id.content_type);
		selector.setEnabled(false);
		selector.setAdapter(new ArrayAdapter<EncryptedDir.FileType>(this,
			android.R.layout.simple_list_item_1, EncryptedDir.FileType.values()));
		selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// initiate the replacement with an earlier round of edits
			    FragmentManager manager = getSupportFragmentManager();
			    Fragment cur = manager.findFragmentById(R.id.fragment_container);

				// No editor exists until the content arrives, so the setSelection in
				// onServiceSecretBind does not build one early. Later type changes save the
				// edited bytes, then carry them into an editor for the new type.
				if (cur != null) {

					byte[] content = ((ContentEditor)cur).getEditedContent();
					if (((ContentEditor)cur).isContentDirty())
						m_secret.getService().operationSaveFile(m_keyID, content);
				
					// values()[position] relies on the adapter being built from values() in the
					// same order.
					Fragment next = getEditor(EncryptedDir.FileType.values()[position]);
					((ContentEditor)next).setInitialContent(content);
				
				    FragmentTransaction transaction = manager.beginTransaction();
				    transaction.replace(R.id.fragment_container, next);
				    transaction.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// -1 when the extra is missing.
		m_keyID = getIntent().getIntExtra(EXTRA_KEY_ID, -1);
		m_secret = null;
	}

	@Override
	protected void onPause() {

		super.onPause();
		
		// there are two steps...first update the name/description/etc
		if (m_secret != null) {

			EncryptedDir.EntryInfo info = m_secret.getService().getDirListing(m_keyID);
			EncryptedDir.EntryInfo edit = new EncryptedDir.EntryInfo();
			TextView name_edit = (TextView)findViewById(R.id.friendly_name);
			TextView desc_edit = (TextView)findViewById(R.id.description);
			Spinner selector = (Spinner)findViewById(R.id.content_type);
			edit.m_friendlyName = name_edit.getText().toString();
			edit.m_description = desc_edit.getText().toString();
			edit.m_type = EncryptedDir.FileType.values()[selector.getSelectedItemPosition()];
			// Timestamp and ID come from the stored info, so edit can differ from it only in name,
			// description and type.
			edit.m_updateTS = info.m_updateTS;
			edit.m_keyID = info.m_keyID;

			// save it?
			if (!edit.equals(info))
				m_secret.getService().operationSaveInfo(edit);

			// now update the content if necessary!
			ContentEditor editor = (ContentEditor)getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			// Content is written only if the editor reports changes, as a separate operation from
			// the info save.
			if (editor != null && editor.isContentDirty())
				m_secret.getService().operationSaveFile(m_keyID, editor.getEditedContent());
		}
	}
	
	@Override
	protected void onServiceSecretBind(ServiceSecret.BinderSecret secret) {

		// update the old/new entries and menu if necessary...
        m_secret = secret;
        
        // update the static UI stuff right away...
		EncryptedDir.EntryInfo info = m_secret.getService().getDirListing(m_keyID);
		TextView name_edit = (TextView)findViewById(R.id.friendly_name);
		TextView desc_edit = (TextView)findViewById(R.id.description);
		Spinner selector = (Spinner)findViewById(R.id.content_type);
		name_edit.setText(info.m_friendlyName);
		desc_edit.setText(info.m_description);
		// The ordinal matches the spinner position because the adapter lists FileType.values().
		selector.setSelection(info.m_type.ordinal());
		
		// now try to get the content...immediately
		monitorOperation(m_secret.getService().operationGetFile(m_keyID));
        	
        // file contents are needed to create fragment...do that in onOperationDone()
	}

	@Override
	protected void onOperationDone(ServiceSecret.OperationInfo info) {

		// ActivityBase can call this before onServiceSecretBind has set m_secret. Any non-zero
		// status leaves every field disabled.
		if (m_secret == null)
			return;
		
		// we got the contents then OK...create the appropriate fragment now...
		if (info.m_status == 0) {

			EncryptedDir.EntryInfo now = m_secret.getService().getDirListing(m_keyID);
			
			// put the editor for the current type in place...
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    Fragment editor = getEditor(now.m_type);
		    transaction.replace(R.id.fragment_container, editor);
		    transaction.commit();
        	
			// commit() is asynchronous, so the content is handed to the fragment object before it
			// is attached.
			byte[] content_plain = m_secret.getService().getEncryptedFileContent(m_keyID);
			((ContentEditor)editor).setInitialContent(content_plain);
		    
			// re-enable the static stuff...
			findViewById(R.id.friendly_name).setEnabled(true);
			findViewById(R.id.description).setEnabled(true);
			// Type selection is enabled last, so a type change only happens once an editor is in
			// place.
			findViewById(R.id.content_type).setEnabled(true);
		}
	}
	
	/**
	 * Both known types, and any other type, map to the text editor.
	 */
	private Fragment getEditor(final EncryptedDir.FileType type) {
		
		switch (type) {

		case FILE_TYPE_TXT:
		case FILE_TYPE_HTML:
			
			return FragmentEditTxt.newInstance();
		}

		return FragmentEditTxt.newInstance();
	}
	
	// implemented by the content editor fragments
	interface ContentEditor {

		/**
		 * Every fragment placed in fragment_container must implement this, because the activity
		 * casts to it without checking.
		 */
		public void setInitialContent(byte[] content);
		
		public byte[] getEditedContent();
		
		public boolean isContentDirty();
	}
}

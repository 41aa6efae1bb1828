/*
 * Packs one or more stored entries, chosen by ID, into a single plaintext payload, encrypts it
 * with a password the user types, and shows the result as Base64 text that can be shared by email.
 * onCreate reads the IDs from the launching intent. Once the secret service binds, the IDs are
 * fetched one at a time through monitored operations, and onOperationDone appends each entry and
 * starts the next fetch until the queue is empty. onClickEncode does nothing until the whole
 * payload is built, and any password edit clears the output shown.
 */
package com.teltetro.android.secrets;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.StringTokenizer;

/**
 * @brief
 * Allows the user to choose a key to export
 * 
 * The key will be exported with a master password in a manner in which it can be reimported by this app
 * 
 */
public class ActivityExport
	extends ActivityBase
{
	/**
	 * Intent extra holding entry IDs as whitespace-separated decimal text; for example "3 7"
	 * queues 3, then 7.
	 */
	static final String EXTRA_KEY_ID = "com.teltetro.android.secrets.ActivityExport.keyID";
	/**
	 * IDs still to fetch, taken from the head by pop so entries are exported in the order given.
	 */
	private ArrayDeque<Integer> m_exportFiles;
	private ServiceSecret.BinderSecret m_secret;
	/**
	 * Finished plaintext; stays null until every queued entry has been appended, so onClickEncode
	 * cannot run on a partial payload.
	 */
	private byte[] m_plaintextPayload;
	/**
	 * Collects entries while fetches are in progress; set to null once its bytes move into
	 * m_plaintextPayload.
	 */
	private ByteArrayOutputStream m_plaintextPayloadOS;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		
		TextView plaintext = (TextView)findViewById(R.id.pwd);
		plaintext.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {	}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A password edit makes the previous encoding stale, so the output is cleared and
				// must be produced again with the encode button.
				TextView base64 = (TextView)findViewById(R.id.base64);
				base64.setText("");
			}
		});
		
		// Setup variables
		m_secret = null;
		String strKeyID = getIntent().getStringExtra(EXTRA_KEY_ID);
		StringTokenizer st = new StringTokenizer(strKeyID);
		m_exportFiles = new ArrayDeque<>(10);
		while(st.hasMoreElements())
		{
			String strKey = st.nextToken();
			m_exportFiles.add(Integer.parseInt(strKey));
		}
		if (m_exportFiles.isEmpty())
		{
			// With no IDs there is nothing to fetch, so the screen closes at once.
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_export_menu, menu);
		return true;
	}

	@Override
	protected void onServiceSecretBind(ServiceSecret.BinderSecret secret)
	{
		// Setup variables
		m_secret = secret;
		
		// Nothing to export: onCreate has already finished this screen
		if (m_exportFiles.isEmpty())
		{
			return;
		}
		
		// Start to traverse the list
		int opID = m_exportFiles.pop();
		// Only one fetch is in flight at a time; onOperationDone starts the next one.
		monitorOperation(m_secret.getService().operationGetFile(opID));
	}
	
	@Override
	protected void onOperationDone(ServiceSecret.OperationInfo result)
	{
		// Sanity check
		if (m_secret == null)
		{
			// A result that arrives before the service is bound cannot be read through it.
			return;
		}
		
		// Get the data
		EncryptedDir.EntryInfo info = m_secret.getService().getDirListing(result.m_keyID);
		byte[] contents = m_secret.getService().getEncryptedFileContent(result.m_keyID);
		
		// Append to our list
		if (m_plaintextPayloadOS == null)
		{
			m_plaintextPayloadOS = new ByteArrayOutputStream();
		}
		try
		{
		    // Each entry is written as an int type ordinal, a modified-UTF-8 name, a
		    // modified-UTF-8 description, an int content length and the content bytes;
		    // ActivityImport reads the same sequence.
		    DataOutputStream dos = new DataOutputStream(m_plaintextPayloadOS);
		    try
		    {
		    	dos.writeInt(info.m_type.ordinal());
		    	dos.writeUTF(info.m_friendlyName);
		    	dos.writeUTF(info.m_description);
		    	dos.writeInt(contents.length);
		    	dos.write(contents);
		    }
		    finally
		    {
		    	// Closing the wrapper also closes the ByteArrayOutputStream, which has no effect
		    	// on it, so later entries still append to the same buffer.
		    	dos.close();
		    }
		}
		catch (IOException ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			// On a write failure the queue is not advanced, so the payload stays incomplete and
			// encoding stays unavailable.
			return;
		}
		
		// Move on to the next file
		if (!m_exportFiles.isEmpty())
		{
			int opID = m_exportFiles.pop();
			monitorOperation(m_secret.getService().operationGetFile(opID));
		}
		else
		{
			// This one has finished
			try
			{
				m_plaintextPayloadOS.close();
			}
			catch (IOException ex)
			{
			}
			// Every entry is now in the buffer, so the payload becomes available to onClickEncode.
			m_plaintextPayload = m_plaintextPayloadOS.toByteArray();
			m_plaintextPayloadOS = null;
		}
	}
	
	public void onClickMenuEmail(MenuItem item)
	{
		// Sanity check
		if (m_secret == null)
		{
			return;
		}
		
		// Retrieve base64 string
		TextView text = (TextView)findViewById(R.id.base64);
		String encoded = text.getText().toString();
		if (encoded.length() == 0)
		{
			// Nothing is shared until an encoding has been produced.
			return;
		}
		
		// Send to email
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, encoded);
		startActivity(Intent.createChooser(intent, "Export Data"));
	}

	public void onClickEncode(View view)
	{
		// Sanity check
		if (m_plaintextPayload == null)
		{
			return;
		}
		
		byte[] encKey;
		try
		{
			// Generate the encryption key
			encKey = Globals.fixSize(((TextView)findViewById(R.id.pwd)).getText().toString().getBytes(Charset.forName("UTF-8")), AES256RC4x.PREFERRED_KEYS_LEN);
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		// Generate the misc header
		byte[] encMisc = AES256RC4x.getRandomMisc();
		
		byte[] encrypted;
		try
		{
			// Encrypt the data
			ByteArrayOutputStream destBytes = new ByteArrayOutputStream();
			try
			{
				// try-with-resources closes the cipher stream before the buffer is read, so any
				// output it holds back until close is included.
				try(OutputStream out = AES256RC4x.getOutputStream(destBytes, encKey, encMisc))
				{
					out.write(m_plaintextPayload);
				}
				encrypted = destBytes.toByteArray();
			}
			finally
			{
				destBytes.close();
			}
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		// Base64 encode
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		OutputStream bytesB64 = new Base64OutputStream(bytesOut, Base64.DEFAULT);
		try
		{
			// The layout is one version byte (1), the random misc bytes, which are new for each
			// encoding and stored unencrypted, then the ciphertext; ActivityImport checks the
			// version and reads PREFERRED_MISC_LEN misc bytes to rebuild the cipher.
			bytesB64.write(1); // Version 1
			bytesB64.write(encMisc); // Misc
			bytesB64.write(encrypted);
		}
		catch (IOException ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		finally
		{
			try
			{
				bytesB64.close();
			}
			catch (IOException ex)
			{
			}
		}
		// Read only after the Base64 stream is closed, because closing writes the final encoded
		// group and its padding.
		byte[] bytes = bytesOut.toByteArray();
		
		// Display the results
		String strBase64 = new String(bytes, Charset.forName("US-ASCII"));
		TextView text = (TextView)findViewById(R.id.base64);
		text.setText(strBase64);
	}
}

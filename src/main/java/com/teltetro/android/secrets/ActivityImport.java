/*
 * Reverses the export format. The pasted Base64 is decoded, and its version byte and misc header
 * are checked. The rest is decrypted with a key built from the typed password, and each entry read
 * from the plaintext is added as a new file through the secret service. The decode button stays
 * disabled until the service binds and while a run is in progress. The screen closes after the
 * last add operation reports success, or at once when the packet held no entries.
 */
package com.teltetro.android.secrets;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * @brief
 * Allows the user to import a key into the system
 * 
 */
public class ActivityImport
	extends ActivityBase
{
	/**
	 * Null until the service binds; onClickDecode relies on the button staying disabled until
	 * then.
	 */
	private ServiceSecret.BinderSecret m_secret;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		
		// Disable buttons until initialization complete
		findViewById(R.id.decode).setEnabled(false);
		
		// Setup variables
		m_secret = null;
	}
	
	@Override
	protected void onServiceSecretBind(ServiceSecret.BinderSecret secret)
	{
		m_secret = secret;
		// An add started before the activity was recreated may still be monitored, so the button
		// stays disabled until it completes.
		if (!isMonitoringOperation())
		{
			findViewById(R.id.decode).setEnabled(true);
		}
	}
	
	@Override
	protected void onOperationDone(ServiceSecret.OperationInfo result)
	{
		if (result.m_status == 0)
		{
			// Status 0 counts as success for the last added file, so the import is finished; any
			// other status lets the user try again.
			finish();
		}
		else
		{
			findViewById(R.id.decode).setEnabled(true);
		}
	}

	public void onClickDecode(View view)
	{
		byte[] decKey;
		
		// Disable button for the duration of this run
		view.setEnabled(false);
		
		try
		{
			// Generate the encryption key
			decKey = Globals.fixSize(((TextView)findViewById(R.id.pwd)).getText().toString().getBytes(Charset.forName("UTF-8")), AES256RC4x.PREFERRED_KEYS_LEN);
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		
		// Extract the base64 from the GUI
		TextView txtBase64 = (TextView)findViewById(R.id.base64);
		byte[] doubleEncryptedSourceBytes;
		try
		{
			doubleEncryptedSourceBytes = Base64.decode(txtBase64.getText().toString(), Base64.DEFAULT);
		}
		catch (IllegalArgumentException ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		if (doubleEncryptedSourceBytes.length < 1)
		{
			Toast toast = Toast.makeText(this, R.string.empty_file, Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		if (doubleEncryptedSourceBytes[0] != 1)
		{
			Toast toast = Toast.makeText(this, R.string.bad_version, Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		
		// Read the header
		int headerLen = 1+AES256RC4x.PREFERRED_MISC_LEN;
		// The header is the version byte plus PREFERRED_MISC_LEN misc bytes, and the ciphertext
		// starts right after it.
		if (doubleEncryptedSourceBytes.length < headerLen)
		{
			Toast toast = Toast.makeText(this, "Packet too short; missing header", Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		byte[] decMisc = new byte[AES256RC4x.PREFERRED_MISC_LEN];
		System.arraycopy(doubleEncryptedSourceBytes, 1, decMisc, 0, decMisc.length);
		
		// Data
		int opID = 0;
		try
		{
			// Create a stream out of the source bytes but with offset
			ByteArrayInputStream source = new ByteArrayInputStream(doubleEncryptedSourceBytes, headerLen, doubleEncryptedSourceBytes.length-headerLen);
			try
			{
				// Decrypt the stream
				try(InputStream decStream = AES256RC4x.getInputStream(source, decKey, decMisc))
				{
					DataInputStream dis = new DataInputStream(decStream);
					try
					{
						while (true)
						{
							int fileTypeVal;
							try
							{
								// An end of stream at an entry boundary ends the loop normally; an
								// EOF inside an entry goes to the outer catch.
								fileTypeVal = dis.readInt();
							}
							catch (EOFException ex)
							{
								break;
							}
							
							// Append "(imported)" to the original title
							String fname = dis.readUTF() + " (imported)";
							String fdesc = dis.readUTF();
							// The text can't be longer than the packet that holds it
							int encLen = dis.readInt();
							if (encLen > doubleEncryptedSourceBytes.length)
							{
								throw new EOFException("Packet too short; missing data");
							}
							byte[] encdata = new byte[encLen];
							dis.readFully(encdata);
							
							// Add the file
							EncryptedDir.EntryInfo info = new EncryptedDir.EntryInfo();
							info.m_keyID = 0;
							// An ordinal outside the FileType range throws and stops the rest of
							// the import through the outer catch.
							info.m_type = EncryptedDir.FileType.values()[fileTypeVal];
							info.m_friendlyName = fname;
							info.m_description = fdesc;
							info.m_updateTS = new Date().getTime();
							
							// Entries added before a later failure stay added; only the ID of the
							// last add is kept for monitoring.
							opID = m_secret.getService().operationNewFile(info, encdata);
						}
					}
					finally
					{
						dis.close();
					}
				}
			}
			finally
			{
				source.close();
			}
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
			view.setEnabled(true);
			return;
		}
		
		// Wait for the last added file, or leave when nothing was added
		if (opID > 0)
		{
			// Only the last operation is watched; onOperationDone then finishes the screen or
			// re-enables the button.
			monitorOperation(opID);
		}
		else
		{
			finish();
		}
	}
}

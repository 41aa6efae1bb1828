/*
 * Shows one stored entry, picked by the key ID in EXTRA_KEY_ID. Once ActivityBase delivers the
 * ServiceSecret binder, the activity starts operationGetFile for that ID and monitors it. When the
 * operation finishes with status 0, it reads the entry's listing and decrypted content from the
 * service, sets the title and description, picks a fragment for the entry type and swaps it into
 * the container. Menu actions open the editor and close this screen, open export with the ID as a
 * string, or delete after a confirmation dialog.
 */
package com.teltetro.android.secrets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ActivityShow extends ActivityBase {

    static final String EXTRA_KEY_ID = "com.teltetro.android.secrets.ActivityShow.keyID";

    private ServiceSecret.BinderSecret m_secret;

    /**
     * Contract for content fragments: the fragment chosen in onOperationDone is cast to this type,
     * so each one must implement it.
     */
    interface ContentDisplay{
        void setContent(byte[] content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        m_secret = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_menu, menu);
        return true;
    }

    @Override
    protected void onServiceSecretBind(ServiceSecret.BinderSecret secret) {
        m_secret = secret;
        Intent intent = getIntent();
        // A missing extra gives -1, which is still sent to the service as the key ID.
        int keyID = intent.getIntExtra(EXTRA_KEY_ID, -1);
        monitorOperation(m_secret.getService().operationGetFile(keyID));
    }

    protected void onOperationDone(ServiceSecret.OperationInfo info) {
        // Results that arrive before the binder is set are ignored.
        if(m_secret == null)
            return;
        // Only status 0 fills the screen; any other status leaves it as it was.
        if(info.m_status == 0) {
            EncryptedDir.EntryInfo einfo = m_secret.getService().getDirListing(info.m_keyID);
            setTitle(einfo.m_friendlyName);
            TextView desc = (TextView)findViewById(R.id.description);
            // An empty description hides the view so it takes no space.
            if(einfo.m_description.length() == 0)
                desc.setVisibility(View.GONE);
            else
                desc.setText(einfo.m_description);

            byte[] content = m_secret.getService().getEncryptedFileContent(info.m_keyID);
            Fragment cont;
            // Types other than text and HTML fall back to the text fragment.
            switch(einfo.m_type){
                case FILE_TYPE_TXT: cont = FragmentShowTxt.newInstance(); break;
                case FILE_TYPE_HTML: cont = FragmentShowHTML.newInstance(); break;
                default: cont = FragmentShowTxt.newInstance(); break;
            }
            ((ContentDisplay)cont).setContent(content);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.fragment_container, cont);
            trans.commit();
        }
    }


    public void onClickMenuEdit(MenuItem mi){
        Intent intent = getIntent();
        int keyID = intent.getIntExtra(EXTRA_KEY_ID, -1);
        Intent newIntent = new Intent(this, ActivityEdit.class);
        newIntent.putExtra(ActivityEdit.EXTRA_KEY_ID, keyID);
        startActivity(newIntent);
        // Finishing here means going back from the editor skips this screen, which would show the
        // content as it was before editing.
        this.finish();
    }

    public void onClickMenuExport(MenuItem mi){
        Intent intent = getIntent();
        int keyID = intent.getIntExtra(EXTRA_KEY_ID, -1);
        Intent newIntent = new Intent(this, ActivityExport.class);
        // Export takes the key ID as a string, unlike the int extras used by the other screens.
        newIntent.putExtra(ActivityExport.EXTRA_KEY_ID, Integer.toString(keyID));
        startActivity(newIntent);
    }

    public void onClickMenuDelete(MenuItem mi){
        // Before binding there is no listing to name the entry, so the click does nothing.
        if(m_secret == null)
            return;
        Intent intent = getIntent();
        final int keyID = intent.getIntExtra(EXTRA_KEY_ID, -1);
        EncryptedDir.EntryInfo einfo = m_secret.getService().getDirListing(keyID);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_title, einfo.m_friendlyName))
                .setMessage(R.string.delete_msg)
                .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is started and the screen closes at once, without waiting for
                        // the operation to finish.
                        m_secret.getService().operationDeleteFile(keyID);
                        finish();
                    }
                });
        builder.create().show();
    }


}

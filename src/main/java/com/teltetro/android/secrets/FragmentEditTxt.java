package com.teltetro.android.secrets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Edits a note's content as UTF-8 text. The content is handed over before the view exists, so it
 * is kept and put into the field in onCreateView.
 */
public class FragmentEditTxt extends Fragment implements ActivityEdit.ContentEditor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private byte[] m_content = new byte[0];
    private EditText m_edit;

    static FragmentEditTxt newInstance() {
        return new FragmentEditTxt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_txt, container, false);
        m_edit = (EditText)v.findViewById(R.id.content);
        m_edit.setText(new String(m_content, UTF8));
        return v;
    }

    @Override
    public void setInitialContent(byte[] content) {
        m_content = content;
    }

    @Override
    public byte[] getEditedContent() {
        return (m_edit == null) ? m_content : m_edit.getText().toString().getBytes(UTF8);
    }

    @Override
    public boolean isContentDirty() {
        return !Arrays.equals(m_content, getEditedContent());
    }
}

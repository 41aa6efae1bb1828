package com.teltetro.android.secrets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.Charset;

/**
 * Shows a note's content as read-only UTF-8 text. The content is handed over before the view
 * exists, so it is kept and shown in onCreateView.
 */
public class FragmentShowTxt extends Fragment implements ActivityShow.ContentDisplay {

    private byte[] m_content = new byte[0];

    static FragmentShowTxt newInstance() {
        return new FragmentShowTxt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_show, container, false);
        ((TextView)v.findViewById(R.id.content)).setText(toDisplay(new String(m_content, Charset.forName("UTF-8"))));
        return v;
    }

    @Override
    public void setContent(byte[] content) {
        m_content = content;
    }

    CharSequence toDisplay(String text) {
        return text;
    }
}

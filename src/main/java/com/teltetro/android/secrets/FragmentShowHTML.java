package com.teltetro.android.secrets;

import android.text.Html;

/**
 * Shows a note's content rendered as HTML.
 */
public class FragmentShowHTML extends FragmentShowTxt {

    static FragmentShowHTML newInstance() {
        return new FragmentShowHTML();
    }

    @Override
    CharSequence toDisplay(String text) {
        return Html.fromHtml(text);
    }
}

/*
 * Shows one padded TextView built in code, with no layout file, whose text comes from text(),
 * which subclasses override.
 */
package com.pritelin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pritelin.R;

/** A page of text: how the app is used. */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(text());
        setContentView(text);
    }

    /**
     * Called once from onCreate; AboutActivity overrides it.
     */
    public CharSequence text() {
        return getString(R.string.help_text);
    }
}

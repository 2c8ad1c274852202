/*
 * Fills HelpActivity's text page with the about_text string, formatted with the app name and this
 * package's versionName.
 */
package com.pritelin.activity;

import android.content.pm.PackageManager;

import com.pritelin.R;

/** The app's name and version. */
public class AboutActivity extends HelpActivity {

    @Override
    public CharSequence text() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package manager cannot find this package; the text is then
            // formatted without a version.
            version = "";
        }
        return getString(R.string.about_text, getString(R.string.app_name), version);
    }
}

package com.github.shadowsocks.preference;

import androidx.preference.PreferenceDataStore;

/** Stand-in for the Shadowsocks library: told when a key of a store changes. */
public interface OnPreferenceDataStoreChangeListener {

    void onPreferenceDataStoreChanged(PreferenceDataStore store, String key);
}

/*
 * Gives one shared PublicStore whose change listeners sit in a copy-on-write list.
 */
package com.github.shadowsocks.preference;

import androidx.preference.PreferenceDataStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Shadowsocks library: its settings store, with the listeners of its changes. */
public class DataStore {

    public static final DataStore INSTANCE = new DataStore();

    private final PublicStore publicStore = new PublicStore();

    public PublicStore getPublicStore() {
        return publicStore;
    }

    public static class PublicStore extends PreferenceDataStore {
        public final List<OnPreferenceDataStoreChangeListener> listeners = new CopyOnWriteArrayList<>();

        public void registerChangeListener(OnPreferenceDataStoreChangeListener listener) {
            listeners.add(listener);
        }

        public void unregisterChangeListener(OnPreferenceDataStoreChangeListener listener) {
            listeners.remove(listener);
        }
    }
}

package com.github.shadowsocks.preference;

import androidx.preference.PreferenceDataStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Shadowsocks library: its settings (serviceMode ...), in memory. */
public class DataStore {

    public static final DataStore INSTANCE = new DataStore();

    private final PublicStore publicStore = new PublicStore();

    public PublicStore getPublicStore() {
        return publicStore;
    }

    public static class PublicStore extends PreferenceDataStore {
        private final Map<String, String> values = new HashMap<>();
        private final List<OnPreferenceDataStoreChangeListener> listeners = new CopyOnWriteArrayList<>();

        public void registerChangeListener(OnPreferenceDataStoreChangeListener listener) {
            listeners.add(listener);
        }

        public void unregisterChangeListener(OnPreferenceDataStoreChangeListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
            for (OnPreferenceDataStoreChangeListener listener : listeners) {
                listener.onPreferenceDataStoreChanged(this, key);
            }
        }

        @Override
        public String getString(String key, String defValue) {
            return values.containsKey(key) ? values.get(key) : defValue;
        }
    }
}

/*
 * Reads and writes typed values in the preferences file share_data, choosing the getter or putter
 * from the runtime type of the default or the value. Serializable objects are stored as Base64
 * text of their Java serialisation in a file the caller names. Writes go through apply, so they
 * reach disk asynchronously but later reads in the process see them at once.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's settings and cache in shared preferences: plain values in file share_data, and
 * serialised objects in the file that the caller names.
 */
public class CacheStore {

    public static final String FILE = "share_data";

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The stored value of key, of the type of defaultValue, or defaultValue. */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context, FILE);
        // The default's runtime type picks the getter: 0 reads an int and 0L a long. A default
        // that is not an Integer, Boolean, Long, String or null throws ClassCastException.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, FILE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Every other type, Float included, is stored as its String.valueOf text, so null
            // becomes "null", and get reads it back only as a String.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context, FILE).contains(key);
    }

    public static void putObject(Context context, Object object, String file, String key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the Base64 on one line and matches the decode in getObject.
            prefs(context, file).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            // A non-Serializable object makes writeObject throw NotSerializableException, an
            // IOException. It is rethrown unchecked and nothing is stored.
            throw new IllegalArgumentException("Not serialisable: " + object, e);
        }
    }

    /** The object stored under key, or null when there is none or it no longer reads. */
    public static Object getObject(Context context, String file, String key) {
        String data = prefs(context, file).getString(key, null);
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}

package util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pritelin.base.base.BaseApplication;

public class CountryUtils {

    /** The country of the mobile network, lower case, or "" when there is none. */
    public static String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) BaseApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getNetworkCountryIso();
        // Null becomes "", so callers never get null.
        return code == null ? "" : code;
    }

    /** The drawable named after the lower-case country code, or 0 for no flag. */
    public static int getFlagResId(Context context, String code) {
        // Returns 0 when no drawable has that name, so check for 0 before using the id.
        return context.getResources().getIdentifier(code, "drawable", context.getPackageName());
    }
}

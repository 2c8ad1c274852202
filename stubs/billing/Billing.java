package billing;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * unpaid; only a test's own call to setPaidForTest makes it answer paid, with a purchase token.
 */
public class Billing {

    public interface PurchaseListener {
        void onPurchase(boolean paid, String productId, String purchaseToken);
    }

    private static boolean paid;

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchase(paid, productId, paid ? UUID.randomUUID().toString() : null);
    }
}

/*
 * Starts a billing connection in the constructor and records the set-up's response code; an OK
 * set-up asks the listener to refresh its purchases. Purchases then reach the listener's
 * onPurchasesUpdated by two paths, a queryPurchases call or a finished purchase flow, and in both
 * only when the response is OK. destroy ends the connection, and a disconnect puts responseCode
 * back to -1.
 */
package tortatec.apps.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects a billing client when made and hands the purchases found to its listener.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    // -1 until the set-up has answered; then the set-up's response code, 0 when ready.
    private int responseCode = -1;

    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void refreshPurchases();
    }

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(this);
    }

    /**
     * Callers can compare with 0 to tell whether billing is ready; -1 means no answer yet or a
     * lost connection.
     */
    public int getBillingClientResponseCode() {
        return responseCode;
    }

    public void queryPurchases() {
        // Only in-app products are asked for; on a non-OK result the listener hears nothing.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK)
            listener.onPurchasesUpdated(result.getPurchasesList());
    }

    public void initiatePurchaseFlow(String productId, String type) {
        billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(productId).setType(type).build());
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        this.responseCode = responseCode;
        if (responseCode == BillingClient.BillingResponse.OK)
            listener.refreshPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        responseCode = -1;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancelled or failed flow, or an OK with a null list, is dropped without any call to
        // the listener.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
    }
}

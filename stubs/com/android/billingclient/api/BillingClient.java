// Stand-in for the Play billing client, which no registry here serves. There is no store, so it
// answers unpaid: set-up succeeds, a purchase flow ends as cancelled, and the purchases found are
// only those a test's own call put into `purchases`.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0, USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final List<Purchase> purchases = new ArrayList<>();
    public static BillingFlowParams lastFlow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Ignores skuType and returns the static list with OK; the library queries the store.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every flow ends cancelled with null purchases; the library opens the store's
                // purchase screen.
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Routes billing callbacks to one of several hosts, picked by the kind given at construction.
 * Every callback checks kind first and ignores calls that do not match. For kind 0, a purchases
 * result is timed from timeBegin and, on success, passed to the BillingRunnable's manager. Kind 19
 * passes its result on unchanged, and kind 17 hands product details to the task's listener. A
 * updates the ad-free preference and the status text for kind 21.
 */
package android.support.v4.media;

import com.android.billingclient.api.Purchase;
import com.lorrevo.apps.popupnotifier.R;
import com.lorrevo.apps.popupnotifier.RemoveAdsActivity;

import java.util.List;

import app.popup.BillingManager;
import app.popup.BillingRunnable;
import app.popup.NotifyUtils;
import app.popup.ProductQueryTask;
import billingclient.ProductDetails;
import billingclient.StoreClient;
import util.Logger;

/**
 * Billing listeners merged into one class; kind picks the one: 0 = timed "inapp" query of
 * BillingRunnable, 17 = product details of ProductQueryTask, 19 = re-query after "already owned",
 * 21 = purchases of RemoveAdsActivity.
 */
public final class c implements StoreClient.PurchasesListener, StoreClient.ProductDetailsListener {
    public final Object host;
    public final int kind;
    /**
     * The start of the purchases query in epoch milliseconds. It stays 0 for every kind but 0, and
     * only the elapsed-time log reads it.
     */
    public final long timeBegin;

    public c(Object host, int kind) {
        this.host = host;
        this.kind = kind;
        this.timeBegin = 0L;
    }

    public c(BillingRunnable host, long timeBegin) {
        this.host = host;
        this.kind = 0;
        this.timeBegin = timeBegin;
    }

    @Override
    public final void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases) {
        if (kind == 0) {
            Logger.info("billing", "Querying purchases elapsed time: " + (System.currentTimeMillis() - timeBegin) + "ms");
            // On a failed query the error is logged and the manager is never called.
            if (responseCode != 0) {
                Logger.warn("billing", "queryPurchases() got an error response code: " + responseCode);
                return;
            }
            ((BillingRunnable) host).manager.onPurchasesUpdated(0, purchases);
        } else if (kind == 19) {
            ((BillingManager) host).onPurchasesUpdated(responseCode, purchases);
        }
    }

    @Override
    public final void onProductDetailsResponse(int responseCode, List<ProductDetails> details) {
        if (kind == 17) {
            ((ProductQueryTask) host).listener.onProductDetailsResponse(responseCode, details);
        }
    }

    /**
     * The verified purchases: the remove-ads product among them turns the ad-free licence on.
     * Without it, the licence is left as it was.
     */
    public final void A(List purchases, int responseCode) {
        if (kind != 21) return;
        RemoveAdsActivity activity = (RemoveAdsActivity) host;
        boolean owned = false;
        for (Object purchase : purchases) {
            if (RemoveAdsActivity.REMOVE_ADS_PRODUCT_ID.equals(((Purchase) purchase).c.optString("productId"))) {
                owned = true;
            }
        }
        if (owned) {
            NotifyUtils.getAdsPreferences(activity).edit().putBoolean("has_ad_free_license", true).apply();
        }
        // The status text shows only this call's result, so it can read "not purchased" while a
        // licence stored earlier is still on.
        if (activity.statusView != null) {
            activity.statusView.setText(owned ? R.string.remove_ads_status_purchased : R.string.remove_ads_status_not_purchased);
        }
    }
}

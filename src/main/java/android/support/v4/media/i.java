package android.support.v4.media;

import com.android.billingclient.api.Purchase;
import com.lorrevo.apps.popupnotifier.R;
import com.lorrevo.apps.popupnotifier.RemoveAdsActivity;

import java.util.List;

import app.popup.BillingManager;
import billing.BillingFlow;
import billingclient.ProductDetails;
import billingclient.StoreClient;
import util.Logger;

/**
 * Billing listeners merged into one class; kind picks the one: 20 = connection of BillingManager
 * (arg: the Runnable to run once connected), 21 = acknowledgement (arg: the Purchase),
 * 22 = remove-ads product details of RemoveAdsActivity.
 */
public final class i implements StoreClient.StateListener, StoreClient.AcknowledgeListener, StoreClient.ProductDetailsListener {
    public final int kind;
    public final Object host;
    public final Object arg;

    public i(int kind, Object host, boolean unused, Object arg) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    @Override
    public final void onBillingSetupFinished(int responseCode) {
        if (kind != 20) return;
        BillingManager manager = (BillingManager) host;
        manager.resultCode = responseCode;
        if (responseCode == 0) {
            manager.ready = true;
            ((Runnable) arg).run();
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
        if (kind == 20) ((BillingManager) host).ready = false;
    }

    /** An acknowledged purchase joins the pending list only with a valid signature. */
    @Override
    public final void onAcknowledgePurchaseResponse(int responseCode) {
        if (kind != 21) return;
        BillingManager manager = (BillingManager) host;
        Purchase purchase = (Purchase) arg;
        if (responseCode != 0) {
            Logger.warn("billing", "acknowledgePurchase() got response code: " + responseCode);
            return;
        }
        if (!BillingManager.verifyPurchase(purchase.a, purchase.b)) {
            Logger.info("billing", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        manager.pendingPurchases.add(purchase);
        manager.listener.A(manager.pendingPurchases, 0);
    }

    /** Shows the price and starts the purchase flow, or shows that no product is available. */
    @Override
    public final void onProductDetailsResponse(int responseCode, List<ProductDetails> details) {
        if (kind != 22) return;
        RemoveAdsActivity activity = (RemoveAdsActivity) host;
        if (responseCode != 0 || details == null || details.isEmpty()) {
            activity.priceView.setText(R.string.remove_ads_price_none);
            return;
        }
        activity.priceView.setText(details.get(0).formattedPrice);
        activity.billingHelper.client.launchBillingFlow(activity, new BillingFlow(details.get(0)));
    }
}

// Stand-in for the Play Billing BillingClient.Builder.
package billingclient;

import android.content.Context;

import app.popup.BillingManager;
import callbacks.ResponseCallback;

public final class StoreClientBuilder {
    public final Context context;
    public ResponseCallback pendingPurchasesSupport;
    public BillingManager purchasesListener;

    public StoreClientBuilder(Context context) {
        this.context = context;
    }

    /** The alternative client is never chosen here. */
    public boolean isExtended() {
        return false;
    }
}

// Stand-in for the Play Billing client's alternative implementation (behaves as StoreClient).
package billingclient;

import android.content.Context;

import app.popup.BillingManager;
import callbacks.ResponseCallback;

public final class ExtendedStoreClient extends StoreClient {
    public ExtendedStoreClient(ResponseCallback pendingPurchases, Context context, BillingManager purchasesListener, StoreClientBuilder builder) {
        super(pendingPurchases, context, purchasesListener, builder);
    }

    public ExtendedStoreClient(ResponseCallback pendingPurchases, Context context, StoreClientBuilder builder) {
        super(pendingPurchases, context, builder);
    }
}

// Stand-in for the Play Billing PendingPurchasesParams (kind 4) and for purchase-query listeners that keep nothing (kinds 15, 16).
package callbacks;

import com.android.billingclient.api.Purchase;

import java.util.List;

import billingclient.StoreClient;

public final class ResponseCallback implements StoreClient.PurchasesListener {
    public final int kind;

    public ResponseCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases) {
    }
}

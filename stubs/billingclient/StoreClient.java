// Stand-in for the Play Billing BillingClient: a store that connects and answers unpaid (no purchases, no products, a purchase flow that ends without a purchase).
package billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import app.billing.Product;
import app.billing.QueryParams;
import app.popup.BillingManager;
import billing.BillingFlow;
import billingparams.RequestParams;
import callbacks.ResponseCallback;

public class StoreClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    /** Test hooks: the store holds no purchases and no products; only a test's own call adds some. */
    public static final List<Purchase> purchasesForTest = new ArrayList<>();
    public static final List<ProductDetails> productsForTest = new ArrayList<>();

    public interface StateListener {
        void onBillingSetupFinished(int responseCode);

        void onBillingServiceDisconnected();
    }

    public interface PurchasesListener {
        void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases);
    }

    public interface AcknowledgeListener {
        void onAcknowledgePurchaseResponse(int responseCode);
    }

    public interface ProductDetailsListener {
        void onProductDetailsResponse(int responseCode, List<ProductDetails> details);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BillingManager purchasesListener;
    private boolean ready;

    public StoreClient(ResponseCallback pendingPurchases, Context context, BillingManager purchasesListener, StoreClientBuilder builder) {
        this.purchasesListener = purchasesListener;
    }

    public StoreClient(ResponseCallback pendingPurchases, Context context, StoreClientBuilder builder) {
        this(pendingPurchases, context, null, builder);
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers on the main thread, as the store does. */
    public void connect(StateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchases(RequestParams params, PurchasesListener listener) {
        List<Purchase> owned = "inapp".equals(params.value) ? new ArrayList<>(purchasesForTest) : new ArrayList<>();
        main.post(() -> listener.onQueryPurchasesResponse(OK, owned));
    }

    public void acknowledge(RequestParams params, AcknowledgeListener listener) {
        int code = ITEM_NOT_OWNED;
        for (Purchase p : purchasesForTest) {
            if (params.value.equals(p.c.optString("token", p.c.optString("purchaseToken")))) code = OK;
        }
        int result = code;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void queryProductDetails(QueryParams params, ProductDetailsListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (Object product : params.productList) {
            for (ProductDetails details : productsForTest) {
                if (details.productId.equals(((Product) product).productId)) found.add(details);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(OK, found));
    }

    /** No payment can be made here: the flow ends as if the buyer left it, without a purchase. */
    public void launchBillingFlow(Activity activity, BillingFlow flow) {
        if (purchasesListener != null) main.post(() -> purchasesListener.onPurchasesUpdated(USER_CANCELED, null));
    }
}

/*
 * Connects to the Play billing library through a StoreClient, checks and acknowledges purchases,
 * and passes accepted ones to a listener. The constructor builds the client with this manager as
 * the purchases listener, then connects it and hands over BillingRunnable task 0 to run on
 * connection. Later work goes through runWhenConnected. It runs a task at once when ready is set
 * and otherwise reconnects with the task attached. Purchase updates arrive in onPurchasesUpdated,
 * which routes each purchase through handlePurchase and shares one pendingPurchases list across
 * calls.
 */
package app.popup;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import billingclient.ExtendedStoreClient;
import billingclient.StoreClient;
import billingclient.StoreClientBuilder;
import billingparams.RequestParams;
import callbacks.ResponseCallback;
import security.SignatureChecker;
import util.Logger;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public final class BillingManager {

    /**
     * Read by runWhenConnected to decide between running a task now and connecting again first.
     */
    public boolean ready;
    /**
     * Accumulates each purchase that handlePurchase accepts. After every successful update,
     * onPurchasesUpdated hands the whole list to listener.
     */
    public final ArrayList pendingPurchases = new ArrayList<>();
    public int resultCode = -1;
    public final AppCompatActivity activity;
    public StoreClient client;
    public final android.support.v4.media.c listener;

    public BillingManager(AppCompatActivity activity, android.support.v4.media.c purchaseResultListener) {
        this.activity = activity;
        StoreClientBuilder builder = new StoreClientBuilder(activity);
        builder.pendingPurchasesSupport = new ResponseCallback(4);
        builder.purchasesListener = this;
        if (builder.purchasesListener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (builder.pendingPurchasesSupport == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        StoreClient b;
        if (builder.purchasesListener != null) {
            ResponseCallback pendingSupport = builder.pendingPurchasesSupport;
            BillingManager updatesListener = builder.purchasesListener;
            // isExtended picks the client subclass. Both receive the same pending-purchase
            // callback, context, listener and builder.
            if (builder.isExtended()) {
                b = new ExtendedStoreClient(pendingSupport, activity, updatesListener, builder);
            } else {
                b = new StoreClient(pendingSupport, activity, updatesListener, builder);
            }
        } else {
            ResponseCallback pendingSupport = builder.pendingPurchasesSupport;
            if (builder.isExtended()) {
                b = new ExtendedStoreClient(pendingSupport, activity, builder);
            } else {
                b = new StoreClient(pendingSupport, activity, builder);
            }
        }
        this.client = b;
        this.listener = purchaseResultListener;
        // Task 0 runs once the first connection is made and queues the two startup queries through
        // runWhenConnected.
        BillingRunnable connected = new BillingRunnable(this, 0);
        b.connect(
                new android.support.v4.media.i(
                        20,
                        this,
                        false,
                        connected
                )
        );
    }

    /**
     * An IOException from SignatureChecker is logged and returned as false, so a purchase that
     * cannot be checked is treated like one with a bad signature.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        try {
            return SignatureChecker.verify(signedData, signature);
        } catch (IOException e) {
            Log.e("billing", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public final void runWhenConnected(Runnable runnable) {
        // Exceptions from running the task or from reconnecting are logged and swallowed, so
        // callers get no failure signal.
        if (ready) {
            try {
                runnable.run();
                return;
            } catch (Exception e) {
                Logger.warn("billing", e.toString());
                return;
            }
        }
        try {
            this.client.connect(
                    new android.support.v4.media.i(
                            20,
                            this,
                            false,
                            runnable
                    )
            );
            return;
        } catch (Exception execInConnection) {
            Logger.warn("billing", execInConnection.toString());
            return;
        }
    }

    /**
     * Missing JSON fields take the defaults given: no purchaseState counts as 1 and no
     * acknowledged counts as true. State 4 is ignored. An acknowledged purchase is queued only if
     * verifyPurchase accepts it. An unacknowledged one is sent for acknowledgement and is not
     * queued here. Example: purchaseState 0, acknowledged false and purchaseToken x trigger an
     * acknowledge request carrying x.
     */
    public final void handlePurchase(Purchase purchase) {
        JSONObject data = purchase.c;
        if (data.optInt("purchaseState", 1) != 4) {
            if (data.optBoolean("acknowledged", true)) {
                if (!verifyPurchase(purchase.a, purchase.b)) {
                    Logger.info("billing", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                    return;
                }
                purchase.toString();
                pendingPurchases.add(purchase);
                return;
            }
            String token = data.optString("token", data.optString("purchaseToken"));
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            RequestParams acknowledgeParams = new RequestParams(1);
            acknowledgeParams.value = token;
            this.client.acknowledge(acknowledgeParams, new android.support.v4.media.i(21, this, false, purchase));
            return;
        }
    }

    /**
     * Code 0 with a list runs every purchase through handlePurchase and then gives listener the
     * accumulated list. Code 7 starts a fresh query of in-app purchases, and code 1 is logged as a
     * user cancel. Anything else, including code 0 with a null list, is logged as an error.
     */
    public final void onPurchasesUpdated(int responseCode, List purchases) {
        if (responseCode == 0 && purchases != null) {
            for (Purchase currentPurchase : (List<Purchase>) purchases) {
                handlePurchase(currentPurchase);
            }
            ArrayList purchaseList = this.pendingPurchases;
            listener.A(purchaseList, 0);
            return;
        }
        if (responseCode == 7) {
            StoreClient billingClient = this.client;
            RequestParams billingCall = new RequestParams(2);
            billingCall.value = "inapp";
            billingClient.queryPurchases(billingCall.build(), new android.support.v4.media.c(this, 19));
            return;
        }
        if (responseCode == 1) {
            Logger.info("billing", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            return;
        }
        Logger.error("billing", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
    }
}

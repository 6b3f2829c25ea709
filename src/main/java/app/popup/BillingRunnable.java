/*
 * Runs one of three billing tasks for a BillingManager, chosen by taskId. Task 0 is the startup
 * task: it queues task 2 and then task 1 through runWhenConnected, so both wait for a connection
 * if the manager is not ready. Task 1 queries in-app purchases. Any other id queries both in-app
 * and subscription purchases.
 */
package app.popup;

import billingclient.StoreClient;
import billingparams.RequestParams;
import callbacks.ResponseCallback;

public final class BillingRunnable implements Runnable {
    public final int taskId;
    public final BillingManager manager;

    public BillingRunnable(BillingManager manager, int taskId) {
        this.taskId = taskId;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                BillingManager billingManager = this.manager;
                BillingRunnable onConnectedComplete = new BillingRunnable(billingManager, 2);
                billingManager.runWhenConnected(onConnectedComplete);

                BillingRunnable queryAllPurchases = new BillingRunnable(billingManager, 1);
                billingManager.runWhenConnected(queryAllPurchases);
                return;
            }

            case 1: {
                // Taken before the query starts, so the callback receives the time the request
                // began.
                long timeBegin = System.currentTimeMillis();
                StoreClient billingClient = this.manager.client;
                RequestParams queryPurchaseRequest = new RequestParams(2);
                queryPurchaseRequest.value = "inapp";

                billingClient.queryPurchases(queryPurchaseRequest.build(), new android.support.v4.media.c(this, timeBegin));
                return;
            }

            default: {
                RequestParams queryPurchaseRequestInApp = new RequestParams(2);
                queryPurchaseRequestInApp.value = "inapp";
                RequestParams inAppParams = queryPurchaseRequestInApp.build();
                BillingManager billingManager = this.manager;
                // The subscription query below is issued right away, without waiting for this
                // result.
                billingManager.client.queryPurchases(inAppParams, new ResponseCallback(15));

                RequestParams queryPurchaseRequestSubs = new RequestParams(2);
                queryPurchaseRequestSubs.value = "subs";
                RequestParams subsParams = queryPurchaseRequestSubs.build();
                billingManager.client.queryPurchases(subsParams, new ResponseCallback(16));
                return;
            }
        }
    }
}

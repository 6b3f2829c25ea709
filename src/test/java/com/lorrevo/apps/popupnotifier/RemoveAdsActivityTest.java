/*
 * Drives RemoveAdsActivity under Robolectric against StoreClient, whose purchases and products
 * come from static lists that a test fills before open and emptyStore clears afterwards. open
 * builds and sets up the activity through a controller kept for a later destroy. buy clicks the
 * billing button and drains the main looper so the store's answers land before the assertions. The
 * tests read the status and price texts, the billing helper's client and pending purchases, and
 * the ad-free licence flag in the ads preferences.
 */
package com.lorrevo.apps.popupnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import app.popup.NotifyUtils;
import billingclient.ProductDetails;
import billingclient.StoreClient;

/** The remove-ads screen against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    private ActivityController<RemoveAdsActivity> controller;

    @After
    public void emptyStore() {
        // The lists are static, so without clearing them a product or purchase added by one test
        // would appear in the next.
        StoreClient.purchasesForTest.clear();
        StoreClient.productsForTest.clear();
    }

    private RemoveAdsActivity open() {
        // The controller is kept in the field so a test can destroy the same activity later.
        controller = Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        return controller.get();
    }

    private String text(RemoveAdsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void buy(RemoveAdsActivity activity) {
        // The click asks the store for the product, and idle lets the answer reach the price text
        // before the test reads it.
        activity.findViewById(R.id.remove_ads_billing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean licensed(RemoveAdsActivity activity) {
        // The key the popup test sets to remove ads; an absent entry reads as false.
        return NotifyUtils.getAdsPreferences(activity).getBoolean("has_ad_free_license", false);
    }

    @Test
    public void showsNotPurchasedAndNoProductThenEndsTheConnection() {
        RemoveAdsActivity activity = open();
        // With both lists empty the status reads not purchased, and after buy the price reads
        // none.
        assertEquals(activity.getString(R.string.remove_ads_status_not_purchased), text(activity, R.id.remove_ads_status));
        buy(activity);
        assertEquals(activity.getString(R.string.remove_ads_price_none), text(activity, R.id.remove_ads_price));

        // The client is held in a local before destroy so its readiness can still be checked after
        // the helper drops it.
        StoreClient client = activity.billingHelper.client;
        assertTrue(client.isReady());
        // The home item finishes the activity, and destroying it ends the connection and leaves
        // the helper's client null.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertFalse(client.isReady());
        assertNull(activity.billingHelper.client);
    }

    @Test
    public void purchaseFlowShowsThePriceAndEndsUnpaid() {
        // With a product listed, buy shows its price and launches the purchase flow, which comes
        // back cancelled.
        StoreClient.productsForTest.add(new ProductDetails(RemoveAdsActivity.REMOVE_ADS_PRODUCT_ID, "$1.99"));
        RemoveAdsActivity activity = open();
        // Clearing the log after open leaves only the messages written during buy to search.
        ShadowLog.clear();
        buy(activity);
        assertEquals("$1.99", text(activity, R.id.remove_ads_price));
        // The flow was launched and its cancelled result came back to the billing manager.
        assertTrue(ShadowLog.getLogsForTag("billing").stream().anyMatch(l -> l.msg.contains("user cancelled the purchase flow")));
        assertEquals(activity.getString(R.string.remove_ads_status_not_purchased), text(activity, R.id.remove_ads_status));
        // A cancelled flow leaves no licence and no pending purchase.
        assertFalse(licensed(activity));
        assertTrue(activity.billingHelper.pendingPurchases.isEmpty());
    }

    @Test
    public void purchasesReportedByTheStoreFailTheSignatureCheck() throws Exception {
        // One already acknowledged, one acknowledged here first: neither has a valid signature.
        StoreClient.purchasesForTest.add(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\","
                + "\"purchaseState\":0,\"acknowledged\":true}", "c2lnbmF0dXJl"));
        StoreClient.purchasesForTest.add(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t2\","
                + "\"purchaseState\":0,\"acknowledged\":false}", "c2lnbmF0dXJl"));
        // There is no buy here: draining the looper after open is enough for the reported
        // purchases to be handled, leaving nothing pending and no licence.
        RemoveAdsActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.billingHelper.pendingPurchases.isEmpty());
        assertFalse(licensed(activity));
        assertEquals(activity.getString(R.string.remove_ads_status_not_purchased), text(activity, R.id.remove_ads_status));
    }
}

/*
 * Screen for buying the "remove_ads" in-app product. onCreate builds a BillingManager around a c
 * instance before theming and inflating the layout. If that construction throws, the error text is
 * shown as a toast and billingHelper stays null. Both startPurchase and onDestroy check for that
 * null. The billing button goes through ViewClickListener code 3, startPurchase hands a
 * one-product query to the manager, and onDestroy ends a ready client connection.
 */
package com.lorrevo.apps.popupnotifier;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.c;
import android.support.v4.media.i;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import listeners.ViewClickListener;

import billing.BillingFlow;
import billingclient.StoreClient;

import app.billing.Product;
import app.popup.BillingManager;
import app.popup.DialogResultListener;
import app.popup.NotifyUtils;
import app.popup.ProductQueryTask;

public class RemoveAdsActivity extends AppCompatActivity implements DialogResultListener {

    /** The in-app product that removes the ads. */
    public static final String REMOVE_ADS_PRODUCT_ID = "remove_ads";

    public BillingFlow billing = null;
    public BillingManager billingHelper;
    public TextView priceView;
    public TextView statusView;


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A failure here does not stop the screen from opening. It only leaves billingHelper null,
        // which disables the purchase path.
        try {
            c connectionHelper = new c(this, 21);
            billingHelper = new BillingManager(this, connectionHelper);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // The dark flag wins. Otherwise "theme_color" values "1" to "7" pick a style, and any
        // other value or an exception gives the default.
        if (NotifyUtils.getDefaultPreferences(this).getBoolean("theme_color_dark", false)) {

            setTheme(R.style.AppTheme_Black_Dark);

        } else {
            try {
                switch (NotifyUtils.getDefaultPreferences(this).getString("theme_color", "1")) {
                    case "1":
                        setTheme(R.style.AppTheme_Default);
                        break;

                    case "2":
                        setTheme(R.style.AppTheme_Black);
                        break;

                    case "3":
                        setTheme(R.style.AppTheme_Blue);
                        break;

                    case "4":
                        setTheme(R.style.AppTheme_LightBlue);
                        break;

                    case "5":
                        setTheme(R.style.AppTheme_Orange);
                        break;

                    case "6":
                        setTheme(R.style.AppTheme_Pink);
                        break;

                    case "7":
                        setTheme(R.style.AppTheme_Purple);
                        break;

                    default:
                        setTheme(R.style.AppTheme_Default);
                        break;
                }
            } catch (Exception ignored) {
                setTheme(R.style.AppTheme_Default);
            }
        }
        setContentView(R.layout.activity_remove_ads);
        priceView = findViewById(R.id.remove_ads_price);
        statusView = findViewById(R.id.remove_ads_status);
        final Button billingButton = findViewById(R.id.remove_ads_billing);
        billingButton.setOnClickListener(new ViewClickListener(this,3));

        final ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (final Exception ignored) {
        }
    }

    @Override

    public final void onDestroy(){
        // release the billing connection
        if (billingHelper != null) {
            final StoreClient billingClient = billingHelper.client;
            // The connection is ended and the field cleared only when the client reports ready. A
            // client that exists but is not ready is left untouched.
            if (billingClient != null && billingClient.isReady()) {
                billingHelper.client.endConnection();
                billingHelper.client = null;
            }
        }
        super.onDestroy();
    }

    /**
     * The remove-ads button: queries the product, shows its price and opens the purchase flow.
     */
    public final void startPurchase() {
        // This happens when BillingManager construction failed in onCreate, so there is nothing to
        // query.
        if (billingHelper == null) {
            return;
        }
        // Collections.singletonList gives an immutable list holding exactly one product.
        final List<Product> products = Collections.singletonList(new Product(REMOVE_ADS_PRODUCT_ID));
        // The query task gets the manager, the product list and an i instance, and it is passed to
        // runWhenConnected rather than run directly.
        billingHelper.runWhenConnected(new ProductQueryTask(billingHelper, products, new i(22, this, false, null)));
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResult(String dialogTag, int requestCode, @Nullable Bundle extraData, @NonNull Dialog dialog, Bundle formData) {
        if (requestCode == 120) {

            // For request code 120, positive and negative both just dismiss. Any other button
            // value leaves the dialog open.
            final int res = extraData.getInt("result_bundle");
            switch (res) {

                case Dialog.BUTTON_POSITIVE:
                    //Close dialog
                    dialog.dismiss();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    //Close dialog
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public final void onDialogClose(String tag) {

    }
}

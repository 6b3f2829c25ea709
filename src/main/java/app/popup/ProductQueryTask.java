/*
 * Builds product-details query parameters from a list of products and asks the billing manager's
 * client to run the query. The results go to a callback built around this task. A null or empty
 * list throws before any query is made. So does a null result when the list is converted for the
 * parameters.
 */
package app.popup;

import com.google.android.gms.internal.play_billing.zzbt;

import java.util.HashSet;
import java.util.List;

import app.billing.Product;
import app.billing.QueryParams;

public final class ProductQueryTask implements Runnable {
    public final BillingManager client;
    public final List products;
    public final android.support.v4.media.i listener;

    public ProductQueryTask(BillingManager client, List products, android.support.v4.media.i listener) {
        this.client = client;
        this.products = products;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Holds only the converted list. A fresh params object carrying the same list is what gets
        // sent.
        QueryParams params = new QueryParams();
        List products = this.products;
        if (products != null && !products.isEmpty()) {
            // Every product is queried as an in-app product.
            HashSet productTypes = new HashSet<>();
            for (Product product : (List<Product>) products) {
                // Dereferences each product, so a null element throws a NullPointerException here.
                product.getClass();
                productTypes.add("inapp");
            }
            // Every product adds the same type string, so the set holds at most one entry and this
            // branch does not throw.
            if (productTypes.size() > 1) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            } else if ((params.productList = zzbt.zzj(products)) == null) {
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            } else {
                QueryParams params2 = new QueryParams();
                params2.productList = params.productList;
                // The query runs on the manager's underlying client.
                this.client.client.queryProductDetails(params2, new android.support.v4.media.c(this, 17));
            }
        } else {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
    }
}

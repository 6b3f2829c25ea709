// Stand-in for the Play Billing BillingFlowParams: the product a purchase flow is for.
package billing;

import billingclient.ProductDetails;

public final class BillingFlow {
    public final ProductDetails product;

    public BillingFlow(ProductDetails product) {
        this.product = product;
    }
}

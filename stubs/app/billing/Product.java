// Stand-in for the Play Billing QueryProductDetailsParams.Product (one-time products only).
package app.billing;

public final class Product {
    public final String productId;

    public Product(String productId) {
        this.productId = productId;
    }
}

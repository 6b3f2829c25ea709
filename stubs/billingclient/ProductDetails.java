// Stand-in for the Play Billing ProductDetails of a one-time product.
package billingclient;

public final class ProductDetails {
    public final String productId;
    public final String formattedPrice;

    public ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }
}

// Stand-in for the Play Billing AcknowledgePurchaseParams (kind 1, value = purchase token) and QueryPurchasesParams (kind 2, value = product type).
package billingparams;

public final class RequestParams {
    public final int kind;
    public String value;

    public RequestParams(int kind) {
        this.kind = kind;
    }

    public RequestParams build() {
        return this;
    }
}

// Stand-in for the Play Billing QueryProductDetailsParams.
package app.billing;

import java.util.List;

public final class QueryParams {
    public List productList;
}

/* Stand-in for the anjlab in-app billing library's PurchaseData: the product and whether it renews. */
package com.anjlab.android.iab.v3;

public class PurchaseData {

    public final String productId;
    public final boolean autoRenewing;

    public PurchaseData(String productId, boolean autoRenewing) {
        this.productId = productId;
        this.autoRenewing = autoRenewing;
    }
}

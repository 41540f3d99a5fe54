// Stand-in for a purchase of the Play billing library, under the name BillingController uses:
// d() gives its product id, b() its purchase token.
package com.android.billingclient.api;

public class g {
    private final String productId;
    private final String token;

    public g(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    public String d() {
        return productId;
    }

    public String b() {
        return token;
    }
}

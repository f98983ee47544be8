package net.belnetec.androidsdk.inapp;

import org.json.JSONException;

/** Interim compile-only placeholder until issue 4 writes the class (see interim/README.md). */
public class Purchase {
    public Purchase(String itemType, String json, String signature) throws JSONException {
        throw new UnsupportedOperationException("Purchase: issue 4");
    }
    public String getSku() { throw new UnsupportedOperationException(); }
    public String getToken() { throw new UnsupportedOperationException(); }
    public String getOrderId() { throw new UnsupportedOperationException(); }
    public String getOriginalJson() { throw new UnsupportedOperationException(); }
    public String getSignature() { throw new UnsupportedOperationException(); }
    public ProductImpl getProduct() { throw new UnsupportedOperationException(); }
    public void setProduct(ProductImpl product) { throw new UnsupportedOperationException(); }
}

package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend stand-in's in-app purchase endpoints: the game's products (seed "products"),
 * validation and consumption. The stand-in has no store to confirm a payment with, so validation
 * refuses every purchase (406), after checking that the purchase data matches what was sent.
 */
class InApp {
    static void register(Backend b) {
        b.route("GET", "/in_app_purchases", call -> {
            if (!"android".equals(call.query.get("platform"))) {
                throw new Backend.Failure(400, "Unknown platform", "bad_request");
            }
            return b.seedArray("products");
        });
        b.route("POST", "/in_app_purchases/validate", call -> {
            call.player();
            JSONObject body = call.json();
            JSONObject product = product(b, body);
            JSONObject data;
            try {
                data = new JSONObject(body.optString("purchase_data"));
            } catch (Exception e) {
                throw new Backend.Failure(406, "Unreadable purchase data", "invalid");
            }
            if (!data.optString("productId").equals(product.optString("platform_id"))
                    || !data.optString("purchaseToken").equals(body.optString("purchase_token"))) {
                throw new Backend.Failure(406, "Purchase data does not match the purchase", "invalid");
            }
            throw new Backend.Failure(406, "Purchase not confirmed by the store", "invalid");
        });
        b.route("PUT", "/in_app_purchases/consume", call -> {
            call.player();
            JSONObject body = call.json();
            product(b, body);
            if (body.optString("purchase_token").isEmpty()) {
                throw new Backend.Failure(400, "Missing purchase_token", "bad_request");
            }
            return new JSONObject().put("status", true);
        });
    }

    /** The seeded product that the body's identifier names on its platform; 404 when there is none. */
    private static JSONObject product(Backend b, JSONObject body) throws Backend.Failure {
        if (!"android".equals(body.optString("platform"))) {
            throw new Backend.Failure(400, "Unknown platform", "bad_request");
        }
        JSONArray products = b.seedArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (p != null && p.optString("identifier").equals(body.optString("identifier"))) {
                return p;
            }
        }
        throw new Backend.Failure(404, "No such product: " + body.optString("identifier"), "not_found");
    }
}

/*
 * Talks to the backend over HTTP for in-app purchases. It fetches the product catalogue as a JSON
 * array, validates purchases by posting their store data, and reports consumption with a PUT.
 * validatePurchaseList runs checkPurchaseValid over a list and sorts each purchase into one of
 * three caller-supplied lists, while createProducts joins catalogue entries with store SKU
 * details. All methods are static and share no state; the catalogue request is sent without an
 * account, whereas validation and consumption are sent with the main account.
 */
package net.belnetec.androidsdk.inapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendHelper {
    public static ArrayList<ProductInfo> queryProductInfo()
            throws IOException, ServerSideException, JSONException {
        Log.d("Requesting product infos...");

        // request http GET list and send request
        final HttpGet request = HttpHelper.requestGet(ClientConfig.getInAppPurchasesListUrl());
        // A body that is not a JSON array makes the JSONArray constructor throw JSONException,
        // which reaches the caller.
        final HttpHelper.Response response = HttpHelper.sendRequestNoAuth(-1, request);

        // parse json array
        final JSONArray jsonArray = new JSONArray(response.Data);

        // parse each json item and create product info
        final ArrayList<ProductInfo> products = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject obj = jsonArray.getJSONObject(i);
            // An element that is not an object makes getJSONObject throw and aborts the whole list
            // rather than skipping the entry; an empty array gives an empty list.
            final ProductInfo productInfo = new ProductInfo(obj);
            products.add(productInfo);
        }

        Log.d("Got " + products.size() + " product infos");
        return products;
    }

    /**
     * Returns null when the backend accepts the purchase and a readable reason when it rejects it,
     * so callers test for null. Transport errors and server errors other than 406 are thrown
     * instead.
     */
    public static String checkPurchaseValid(Purchase purchase, InAppFlowScheme flowScheme)
            throws IOException, ServerSideException, JSONException {
        // create json object: {"device_id":"","identifier":"","platform":"android","purchase_token":"","purchase_data":"","data_signature":""}
        final JSONObject jsonBody = new JSONObject();
        jsonBody.put("device_id", DeviceCredentials.instance().getUid());
        jsonBody.put("identifier", purchase.getProduct().getProductId());
        jsonBody.put("platform", "android");
        jsonBody.put("purchase_token", purchase.getToken());
        jsonBody.put("purchase_data", purchase.getOriginalJson());
        jsonBody.put("data_signature", purchase.getSignature());

        try {
            // include flag 'consume' in request to tell backend to consume purchase
            // if in remote consumption flow
            final boolean consume = flowScheme == InAppFlowScheme.RemoteConsumption;
            // Always sent, and false for any scheme other than RemoteConsumption, so the backend
            // gets an explicit value either way.
            jsonBody.put("consume", consume);

            // request http POST and send request
            final String response = HttpHelper.sendRequest(-1,
                    HttpHelper.requestPost(ClientConfig.getInAppPurchaseValidateUrl(), jsonBody),
                    SdkInternal.getMainAccount());

            // parse validation response json
            final JSONObject jsonResp = new JSONObject(response);
            // optBoolean gives false when "status" is missing or not a boolean, so an unexpected
            // body counts as a rejection, not a success.
            final boolean status = jsonResp.optBoolean("status");

            // For example, {"status":false} with no message gives "RSL backend: unknown error".
            return status ? null : "RSL backend: " + jsonResp.optString("message", "unknown error");
        } catch (ServerSideException ex) {
            // special case: backend rejected purchase as invalid (status code 406)
            Log.w("Validation of '" + purchase.getOrderId() + "' failed with exception: ", ex);
            // A 406 becomes a returned reason, so validatePurchaseList files the purchase as
            // invalid rather than as an error; any other code leaves by the rethrow below.
            if (ex.getStatusCode() == 406) {
                return ex.getMessage();
            }

            // other errors re-thrown
            throw ex;
        }
    }

    /**
     * Returns true only when the backend answers with status true. A 4xx response or a JSON
     * failure returns false, while other server status codes and IOExceptions are logged and
     * rethrown.
     */
    public static boolean sendPurchaseConsumed( final String sku, final String token, final String orderId)
            throws IOException, ServerSideException {
        // consume purchase on backend server
        boolean status = false;

        try {
            // create json object: { "platform":"android", "identifier":"", "purchase_token": "" }
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("platform", "android");
            jsonBody.put("identifier", sku);
            jsonBody.put("purchase_token", token);

            // send PUT request
            final String response = HttpHelper.sendRequest(-1,
                    HttpHelper.requestPut(ClientConfig.getInAppPurchaseConsumeUrl(), jsonBody),
                    SdkInternal.getMainAccount());

            // success if backend explicitly returns status = true
            final JSONObject jsonObject = new JSONObject(response);
            // A missing or non-boolean status reads as false and is logged as a rejection.
            status = jsonObject.optBoolean("status");
            if (!status) {
                Log.w("Consumption of '" + orderId + "' rejected by server");
            }

        } catch (ServerSideException ex) {
            // For example, 404 falls in this range and gives false, while 500 goes to the rethrow.
            if (ex.getStatusCode() >= 400 && ex.getStatusCode() < 500) {
                // client error code -> return false
                Log.w("Consumption of '" + orderId + "' rejected by server: ", ex);
                status = false;
            } else {
                // other errors re-thrown
                Log.w("Consumption of '" + orderId + "' failed with exception: ", ex);
                throw ex;
            }
        } catch (IOException ex) {
            Log.w("Consumption of '" + orderId + "' failed with exception: ", ex);
            throw ex;
        } catch (JSONException ex) {
            // This is swallowed, and status is still false here because it is only assigned after
            // the reply parses, so a malformed reply returns false.
            Log.e("JSON exception", ex);
        }

        return status;
    }

    /**
     * Each purchase is added to exactly one output list: valid when checkPurchaseValid returns
     * null, invalid when it returns a reason, and error when it throws. The output lists are
     * appended to, not cleared, and input order is kept.
     */
    public static void validatePurchaseList(
            List<Purchase> purchaseList,
            InAppFlowScheme flowScheme,
            List<Purchase> validList,
            List<Purchase> invalidList,
            List<Purchase> errorList) {
        // validate each purchase
        for (Purchase purchase : purchaseList) {
            try {
                final String failedReason = BackendHelper.checkPurchaseValid(purchase, flowScheme);
                if (failedReason != null) {
                    Log.i("Purchase '" + purchase.getOrderId() + "' (" + purchase.getSku() + ") IS NOT VALID: " + failedReason);
                    invalidList.add(purchase);
                } else {
                    Log.d("Purchase '" + purchase.getOrderId() + "' (" + purchase.getSku() + ") is valid");
                    validList.add(purchase);
                }
            } catch (Exception e) {
                // Catching every exception keeps one failed request from stopping the loop, so the
                // remaining purchases are still checked.
                Log.e("Verification of '" + purchase.getOrderId() + "' (" + purchase.getSku() + ") failed with exception: ", e);
                errorList.add(purchase);
            }
        }
    }

    /**
     * Keeps only catalogue entries whose SKU has store details, in catalogue order. For example,
     * three ProductInfos with details found for two give a two-element list; store SKUs absent
     * from the catalogue are ignored.
     */
    public static ArrayList<ProductImpl> createProducts(
            ArrayList<ProductInfo> productList,
            ArrayList<SkuDetails> skuList) {
        ArrayList<ProductImpl> list = new ArrayList<>();

        for (final ProductInfo p: productList) {
            // find sku -> product info
            final SkuDetails details = SearchUtils.findSkuDetailsBySku(p.getSku(), skuList);
            if (details != null) {
                list.add(ProductImpl.create(p, details));
            }
        }

        return list;
    }
}

package net.belnetec.androidsdk.common;

/**
 * A PATCH request.
 */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {
    public HttpPatch(String uri) {
        super(uri);
    }
}

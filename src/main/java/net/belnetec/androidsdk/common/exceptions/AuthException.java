/*
 * Server-side exception that passes message, status code, reason and domain straight to
 * ServerSideException.
 */
package net.belnetec.androidsdk.common.exceptions;

public class AuthException extends ServerSideException {
    public AuthException(String message, int statusCode, String reason, String domain) {
        super(message, statusCode, reason, domain);
    }
}

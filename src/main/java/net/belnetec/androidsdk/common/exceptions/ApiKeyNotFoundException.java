package net.belnetec.androidsdk.common.exceptions;

/**
 * Signals that the API token is not defined.
 */
public class ApiKeyNotFoundException extends ClientSideException {

    /**
     * The message is fixed text, since no constructor sets one.
     */
    @Override
    public String getMessage() {
        return "Api Token is not defined!";
    }
}

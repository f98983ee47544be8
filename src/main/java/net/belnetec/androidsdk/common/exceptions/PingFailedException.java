package net.belnetec.androidsdk.common.exceptions;

/**
 * Signals an error in communication to server.
 */
public class PingFailedException extends Exception {
    private static final long serialVersionUID = -911449186377316672L;
	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public PingFailedException(String detailMessage) {
        super(detailMessage);
    }
}

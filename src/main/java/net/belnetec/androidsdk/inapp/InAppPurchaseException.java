/*
 * Checked exception for billing failures. Two constructors build the message with ErrorFormatter
 * from response codes; the others wrap a message, a cause or both.
 */
package net.belnetec.androidsdk.inapp;

import net.belnetec.androidsdk.common.ErrorFormatter;

public class InAppPurchaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InAppPurchaseException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public InAppPurchaseException(String detailMessage)
	{
		super(detailMessage);
	}
	
	public InAppPurchaseException(String message, int responseCode, String responseDesc)
	{
		super(new ErrorFormatter(message, responseCode, responseDesc).toString());
	}
	
	/**
	 * Same as the previous constructor, with resultCode also passed to the formatter.
	 */
	public InAppPurchaseException(String message, int resultCode, int responseCode, String responseDesc)
	{
		super(new ErrorFormatter(message, resultCode, responseCode, responseDesc).toString());
	}

	public InAppPurchaseException(Throwable throwable)
	{
		super(throwable);
	}
}

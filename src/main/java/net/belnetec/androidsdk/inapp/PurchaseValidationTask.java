/*
 * Runs the backend purchase check on an AsyncTask background thread. validate starts the task and
 * blocks the caller until it finishes, after which getResult and getError expose the outcome.
 */
package net.belnetec.androidsdk.inapp;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import net.belnetec.androidsdk.common.Log;

public class PurchaseValidationTask extends AsyncTask<Purchase, Void, Void>
{
	private InAppFlowScheme mFlowScheme;
	private Exception mException;

	private boolean mResult;
	private String mError;

	protected PurchaseValidationTask(InAppFlowScheme flowScheme)
	{
		mFlowScheme = flowScheme;
	}

	@Override
	protected Void doInBackground(Purchase... params)
	{
		try {
			mError = BackendHelper.checkPurchaseValid(params[0], mFlowScheme);
			// A null error string from the backend check means the purchase is valid.
			mResult = (mError == null);
		} catch (Exception e) {
			Log.e("Purchase validation failed", e);
			mException = e;
		}

		return null;
	}

	public boolean getResult() throws Exception
	{
		// An exception from the background check is rethrown to the caller in place of a result.
		if (mException != null) {
			throw mException;
		}

		return mResult;
	}

	public String getError()
	{
		return mError;
	}

	public static PurchaseValidationTask validate(Purchase purchase, InAppFlowScheme flowScheme) throws Exception
	{
		PurchaseValidationTask task = new PurchaseValidationTask(flowScheme);
		task.execute(purchase);

		// Waits at most 60 seconds, and a timeout throws TimeoutException out of validate; the
		// fields read afterwards are set before get returns.
		task.get(60, TimeUnit.SECONDS);

		return task;
	}
}

/*
 * Gets a push registration ID for the app context, asking GcmRegistrar for one only when none is
 * stored, and passes the outcome to an AsyncTaskWithResultListener<String>. It registers itself as
 * GcmRegistrar's listener before calling register, so the asynchronous result comes back through
 * onRegistrationSucceeded or onRegistrationFailed.
 */
package net.belnetec.androidsdk.push;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

public class RegistrationManager implements RegistrationListener {

	private String mRegId;
	/**
	 * Once dispose() sets this, later registration results still update mRegId but reach no
	 * listener.
	 */
	private boolean mDisposed;
	private AsyncTaskWithResultListener<String> mListener;
	
	public void init(String senderId, AsyncTaskWithResultListener<String> listener) {
        mRegId = GcmRegistrar.getRegistrationId(CurrentContextStorage.getAppContext());
        // An empty stored ID means not registered. Otherwise the listener succeeds at once with
        // null in place of an old ID.
        if (mRegId.equals("")) {
        	Log.d("Registering device for push notification");
        	mListener = listener;
            GcmRegistrar.setRegistrationListener(this);
            GcmRegistrar.register(CurrentContextStorage.getAppContext(), senderId);
        } else {
        	Log.d("Device already registered. RegId = " + mRegId);
        	if (listener != null)
        		listener.onTaskSucceeded(null);
        }
	}
	
	public String getToken() {
		return mRegId;
	}
	
	public void dispose() {
		mDisposed = true;
		GcmRegistrar.onDestroy(CurrentContextStorage.getAppContext());
	}

	@Override
	public void onRegistrationSucceeded(String registrationId, String oldRegistrationId) throws Exception {		
		mRegId = registrationId;
		if (!mDisposed && mListener != null)
			mListener.onTaskSucceeded(oldRegistrationId);
	}

	@Override
	public void onRegistrationFailed(String errorId) {
		if (!mDisposed && mListener != null)
			mListener.onTaskFailed(errorId);
	}
}

/*
 * Fetches competitions from the server for an account and reports each outcome through a listener
 * proxy tied to a QueryLogger. Each query method builds an anonymous AsyncRequest or
 * AsyncRequestArray subclass. Its parseJson turns each JSON object into a CompetitionImpl or
 * CompetitionInfoImpl, and the method then starts a GET with a retry delay of 10. Only
 * queryPlayerCompetitions stores its result, in the array returned by getPlayerCompetitions, which
 * stays null until that query first succeeds. dispose sets a flag that all three request types
 * report through isCancelled.
 */
package net.belnetec.androidsdk.competitions;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionManagerImpl implements CompetitionManager
{
	@Override
	public Competition[] getPlayerCompetitions() {
		// Null before the first successful queryPlayerCompetitions; the cached array is returned
		// directly, not copied.
		return _competitions;
	}
	@Override
	public void queryPlayerCompetitions(UUID accountId, AsyncTaskListener taskListener){
		final QueryLogger log = new QueryLogger("Query competitions list");
		final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(taskListener, log);
		AsyncRequestArray<Competition> query = new AsyncRequestArray<Competition>(SdkInternal.getAccount(accountId), log.getId()) {
			
			@Override
			protected void onSuccess(List<Competition> result) {
				// Replaces the cache wholesale. parseJson creates only CompetitionImpl objects or
				// nulls, so copying into the narrower array type succeeds.
				_competitions = result.toArray(new CompetitionImpl[0]);
				listener.onTaskSucceeded();
			}
			
			@Override
			protected void onFailure(Exception e) {
				// Passes the exception object itself, whereas the other two queries pass only its
				// localized message.
				listener.onTaskFailed(e);
			}
			
			@Override
			protected Competition parseJson(JSONObject json) throws JSONException, ParseException {
                // An empty JSON object maps to null instead of reaching CompetitionImpl, whose
                // required "friendly_id" read would throw.
                return json.length()>0 ? new CompetitionImpl(json):null;
			}
			
			@Override
			protected boolean isCancelled() {
				// Once dispose has been called, every request created here reports itself
				// cancelled.
				return _disposed;
			}
		};
		query.startGet(ClientConfig.getQueryCompetitionsListUrl(), RetryDelay);		
	}
	
	@Override
	public void queryCompetition(String competitionId, int period, UUID accountId, AsyncTaskWithResultListener<Competition> taskListener){
		final QueryLogger log = new QueryLogger("Query competition '"+competitionId+"' for period '"+period+"'");		
		final AsyncTaskWithResultListenerProxy<Competition> listener = new AsyncTaskWithResultListenerProxy<Competition>(taskListener, log);
		
        // A null or empty ID fails at once without sending anything, and returning here keeps a
        // null ID out of the URL builder.
        if (competitionId == null || competitionId.length() == 0) {
        	listener.onTaskFailed("Competition id is empty");
        	return;
        }

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // A negative period leaves the parameter out; for example, -1 sends no period while 3
        // sends period=3.
        if (period >= 0)
            params.add(new BasicNameValuePair("period", Integer.toString(period)));
        
        AsyncRequest<Competition> query = new AsyncRequest<Competition>(SdkInternal.getAccount(accountId), log.getId()) {
			
			@Override
			protected void onSuccess(Competition result) {
				listener.onTaskSucceeded(result);
			}
			
			@Override
			protected void onFailure(Exception e) {
				// Only the localized message string reaches the listener, not the exception.
				listener.onTaskFailed(e.getLocalizedMessage());
			}
			
			@Override
			protected Competition parseJson(JSONObject json) throws JSONException, ParseException {
                // As in the list query, an empty object yields null rather than a constructor
                // failure.
                return json.length()>0 ? new CompetitionImpl(json):null;
			}
			
			@Override
			protected boolean isCancelled() {
				return _disposed;
			}
		};
		// Uses the overload that appends the optional period parameters to the query URL.
		query.startGet(ClientConfig.getQueryCompetitionUrl(competitionId), params, RetryDelay);	
	}

	@Override
	public void queryCompetitionInfo(String competitionId, UUID accountId, AsyncTaskWithResultListener<CompetitionInfo> taskListener) {
		final QueryLogger log = new QueryLogger("Query competition info for '"+competitionId+"'");
		final AsyncTaskWithResultListenerProxy<CompetitionInfo> listener = new AsyncTaskWithResultListenerProxy<CompetitionInfo>(taskListener, log);
		
        // Same guard as queryCompetition: no request is made for a missing ID.
        if (competitionId == null || competitionId.length() == 0) {
        	listener.onTaskFailed("Competition id is empty");
        	return;
        }

        AsyncRequest<CompetitionInfo> query = new AsyncRequest<CompetitionInfo>(SdkInternal.getAccount(accountId), log.getId()) {
			
			@Override
			protected void onSuccess(CompetitionInfo result) {
				listener.onTaskSucceeded(result);
			}
			
			@Override
			protected void onFailure(Exception e) {
				listener.onTaskFailed(e.getLocalizedMessage());
			}
			
			@Override
			protected CompetitionInfo parseJson(JSONObject json) throws JSONException, ParseException {
                // An empty object yields null, since CompetitionInfoImpl requires several keys.
                return json.length()>0 ? new CompetitionInfoImpl(json):null;
			}
			
			@Override
			protected boolean isCancelled() {
				return _disposed;
			}
		};
		query.startGet(ClientConfig.getQueryCompetitionInfoUrl(competitionId), RetryDelay);
	}
	/**
	 * Written only by queryPlayerCompetitions' success callback.
	 */
	private CompetitionImpl[] _competitions;
    /**
     * One-way switch: nothing clears the flag, so this manager cannot be reused after disposal.
     */
    public void dispose(){ _disposed = true;}
	private boolean _disposed;
    /**
     * Shared retry delay passed to every startGet call.
     */
    private final float RetryDelay = 10f;
}

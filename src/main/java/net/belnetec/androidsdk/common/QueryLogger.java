/*
 * Tags log lines for one query with a number from RequestId and logs the formatted message at
 * Debug on construction. The success, debug, verbose and warning methods check the level first, so
 * disabled lines are never formatted. Above Debug, failures name the full message instead of the
 * query number, since the line tying number to message was not written.
 */
package net.belnetec.androidsdk.common;

public class QueryLogger
{
    private String mMessage;
    private int mId;

    public QueryLogger(String message, Object... args)
    {
        // message is a format template; args are applied here even when nothing gets logged.
        mMessage = String.format(message, args);
        mId = RequestId.obtainId();
        if (Log.checkLogLevel(LogLevel.Debug))
        	Log.fd("%s: %s.", getPrefix(), mMessage);
    }

    public int getId() { return mId; }

    public void success()
    {
        success("Complete successfully.");
    }

    public void success(String msg)
    {
    	if (Log.checkLogLevel(LogLevel.Debug))
    		Log.fd("%s: %s", getPrefix(), msg);
    }

    public void failure(String error)
    {
    	if (Log.checkLogLevel(LogLevel.Debug))
    		Log.fe("%s: Failed with error: %s", getPrefix(), error);
    	else
    		Log.fe("%s failed with error: %s", mMessage, error);
    }

    public void failure(Exception ex)
    {
    	if (Log.checkLogLevel(LogLevel.Debug))
    		Log.e(getPrefix() + ": Failed with error: ", ex);
    	else
    		Log.e(mMessage + " failed with error: ", ex);
    }

    public void debug(String msg)
    {
    	if (Log.checkLogLevel(LogLevel.Debug))
    		Log.fd("%s: %s", getPrefix(), msg);
    }

    public void verbose(String msg)
    {
    	if (Log.checkLogLevel(LogLevel.Verbose))
    		Log.fv("%s: %s", getPrefix(), msg);
    }

    public void warning(String msg)
    {
    	if (Log.checkLogLevel(LogLevel.Warn))
			Log.fw("%s: %s", getPrefix(), msg);
    }

    private String getPrefix()
    {
        return "Query #" + mId;
    }
}

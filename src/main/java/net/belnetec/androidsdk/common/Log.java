package net.belnetec.androidsdk.common;

import android.text.TextUtils;

/**
 * Provides functions to log different messages with specified levels  
 * and querying current log level.
 */
public final class Log 
{
    /**
     * Every message goes under this single tag. The caller's location is carried inside the
     * message text instead.
     */
    private final static String TAG = "BelneTec";

    /**
     * The default is Debug, so Verbose messages are dropped until the level is lowered.
     */
    private static LogLevel 	mLogLevel = LogLevel.Debug;
    
    /**
     * Sets new log level.
     * @param level - new log level.
     */
    public static void setLogLevel(LogLevel level)
    {
    	mLogLevel = level;
    	// This line is written without a level check, so it appears even when switching to Mute.
    	android.util.Log.v(TAG, "Set logging level: " + level);
    }
    
    /**
     * Returns current log level.
     */
    public static LogLevel getLogLevel()
    {
    	return mLogLevel;
    }

    /**
     * Checks the specified logging level against the current logging level.
     * @param level - logging level to be checked.
     * @return true if the checked logging level is higher or equal then current logging level.
     */
    public static boolean checkLogLevel(LogLevel level)
    {
    	// Levels are ordered by declaration, Verbose lowest and Mute highest. With the current
    	// level at Warn, checking Error gives true and checking Info gives false. No message has
    	// level Mute, so Mute passes nothing.
    	return mLogLevel.ordinal() <= level.ordinal();
    }

    /**
     * Sends a message with a log level {@link android.util.Log#VERBOSE}.
     *
     * @param msg message.
     */
    public static void v(final String msg) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
    		android.util.Log.v(TAG, getLocation() + msg);
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#VERBOSE}.
     *
     * @param msg message.
     * @param tr An exception to log
     */
    public static void v(final String msg, final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
    		android.util.Log.v(TAG, getLocation() + msg, tr);
    }
       
    /**
     * Sends a formatted message with a log level {@link android.util.Log#VERBOSE}.
     * @param template - template of a message string.
     * @param args - arguments for the format of the message string.
     */
    public static void fv(final String template, Object... args) 
    {
    	// The level is checked before formatting, so String.format runs only when the message is
    	// actually written.
    	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
    		android.util.Log.v(TAG, getLocation() + String.format(template, args));
    }

    /**
     * Sends a message with a log level {@link android.util.Log#DEBUG}.
     *
     * @param msg message.
     */
    public static void d(final String msg) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal())
    		android.util.Log.d(TAG, getLocation() + msg);
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#DEBUG}.
     *
     * @param msg message.
     * @param tr An exception to log
     */
    public static void d(final String msg, final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal())
    		android.util.Log.d(TAG, getLocation() + msg, tr);
    }
    
    /**
     * Sends a formatted message with a log level {@link android.util.Log#DEBUG}.
     * @param template - template of a message string.
     * @param args - arguments for the format of the message string.
     */
    public static void fd(final String template, Object... args) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal())
    		android.util.Log.d(TAG, getLocation() + String.format(template, args));
    }

    /**
     * Sends a message with a log level {@link android.util.Log#INFO}.
     *
     * @param msg message.
     */
    public static void i(final String msg) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Info.ordinal())
    		android.util.Log.i(TAG, getLocation() + msg);
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#INFO}.
     *
     * @param msg message.
     * @param tr An exception to log
     */
    public static void i(final String msg, final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Info.ordinal())
    		android.util.Log.i(TAG, getLocation() + msg, tr);
    }
    
    /**
     * Sends a formatted message with a log level {@link android.util.Log#INFO}.
     * @param template - a template of a message string.
     * @param args - arguments for the format of the message string.
     */
    public static void fi(final String template, Object... args) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Info.ordinal())
    		android.util.Log.i(TAG, getLocation() + String.format(template, args));
    }

    /**
     * Sends a message with a log level {@link android.util.Log#ERROR}.
     *
     * @param msg message.
     */
    public static void e(final String msg) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Error.ordinal())
    		android.util.Log.e(TAG, getLocation() + msg);
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#ERROR}.
     *
     * @param msg message.
     * @param tr An exception to log
     */
    public static void e(final String msg, final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Error.ordinal())
    	{
    		// The full stack trace is attached only at Verbose. At any higher level, only the
    		// exception message is appended.
    		if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
                android.util.Log.e(TAG, getLocation() + msg, tr);
            else
            	android.util.Log.e(TAG, getLocation() + msg + ": " + tr.getMessage());
    	}
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#ERROR}.
     *
     * @param tr An exception to log
     */
    public static void e(final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Error.ordinal())
    	{
    		// The full stack trace is attached only at Verbose. At any higher level, only the
    		// exception message is appended.
    		if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
                android.util.Log.e(TAG, getLocation(), tr);
            else
            	android.util.Log.e(TAG, getLocation() + ": " + tr.getMessage());
    	}
    }
    
    /**
     * Sends a formatted message with a log level {@link android.util.Log#ERROR}.
     * @param template - a template of a message string.
     * @param args - arguments for the format of the message string.
     */
    public static void fe(final String template, Object...args) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Error.ordinal())
    		android.util.Log.e(TAG, getLocation() + String.format(template, args));
    }

    /**
     * Sends a message with a log level {@link android.util.Log#WARN}.
     *
     * @param msg message.
     */
    public static void w(final String msg) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal())
    		android.util.Log.w(TAG, getLocation() + msg);
    }
    
    /**
     * Sends a message with a log level {@link android.util.Log#WARN}.
     *
     * @param msg message.
     * @param tr An exception to log
     */
    public static void w(final String msg, final Throwable tr) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal())
    	{
    		// The full stack trace is attached only at Verbose. At any higher level, only the
    		// exception message is appended.
    		if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal())
                android.util.Log.w(TAG, getLocation() + msg, tr);
            else
            	android.util.Log.w(TAG, getLocation() + msg + ": " + tr.getMessage());
    	}
    }
    
    /**
     * Sends a formatted message with a log level {@link android.util.Log#WARN}.
     * @param template - a template of a message string.
     * @param args - arguments for the format of the message string.
     */
    public static void fw(final String template, Object... args) 
    {
    	if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal())
    	{
    		android.util.Log.w(TAG, getLocation() + String.format(template, args));
    	}
    }

    /**
     * Gets the location as string of the caller of the method
     * which is called this method, in human-readable form.
     * @return string "[classname:methodname:linenumber]".
     */
    public static String getLocation() 
    {
        // The stack walk runs only at Verbose, so location prefixes appear only at that level.
        if (mLogLevel.ordinal() > LogLevel.Verbose.ordinal())
            return "";
            
        final String className = Log.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        // Frames before the first Log frame are skipped. After it, the first frame outside Log is
        // the caller, for example "[Foo:bar:42]: ". startsWith also matches Log's nested classes.
        for (int i = 0; i < traces.length; i++) 
        {
            StackTraceElement trace = traces[i];
            try 
            {
                if (found) 
                {
                    if (!trace.getClassName().startsWith(className)) 
                    {
                        // The class is loaded so that anonymous classes can be named by their
                        // enclosing class. A frame whose class cannot be loaded is skipped.
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return new StringBuilder(64)
                        	.append('[')
                        	.append(getClassName(clazz))
                        	.append(':')
                        	.append(trace.getMethodName())
                        	.append(':')
                        	.append(trace.getLineNumber())
                        	.append("]: ")
                        	.toString();
                    }
                } 
                else if (trace.getClassName().startsWith(className)) 
                {
                    found = true;
                    continue;
                }
            } 
            catch 
            (	@SuppressWarnings("unused") 
            	ClassNotFoundException e
            ) 
            { 
            	continue; 
        	}
        }
        // Returned when no frame outside Log follows the Log frames.
        return "[]: ";
    }
    
    /**
     * Gets a stack trace as string in human-readable form.
     * <pre>
     * 	at classname.methodname(filename:linenumber)
     * </pre>
     * 
     * @return the stack trace as a string in human-readable form.
     */
    public static String getStackTrace() 
    {
        // Not gated by the log level. Every frame after the Log frames is listed.
        final String className = Log.class.getName();
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < traces.length; i++) 
        {
            StackTraceElement trace = traces[i];
            try 
            {
                if (found) 
                {
                    if (!trace.getClassName().startsWith(className)) 
                    {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        sb
                        	.append("\tat ")
                            .append(getClassName(clazz))
                            .append('.')
                            .append(trace.getMethodName())
                            .append('(')
                            .append(trace.getFileName())
                            .append(':')
                            .append(trace.getLineNumber())
                            .append(')')
                            .append('\n');
                    }
                } 
                else if (trace.getClassName().startsWith(className)) 
                {
                    found = true;
                    continue;
                }
            } 
            catch 
            (   @SuppressWarnings("unused") 
                ClassNotFoundException e
            ) 
            { 
            	continue; 
        	}
        }
        return sb.toString();
    }
   
    /**
     * Gets the name of the specified class 
     * or the name of its upper class in the case of anonymous.
     * @param clazz - a class from which the name is obtained.
     * @return The name of the specified class.
     */
    private static String getClassName(Class<?> clazz) 
    {
        // An anonymous class has an empty simple name, so the lookup climbs to the enclosing
        // class. It yields "" once no class remains.
        return 	clazz != null 
        			?	(!TextUtils.isEmpty(clazz.getSimpleName()) 
        					?	clazz.getSimpleName() 
        					: 	getClassName(clazz.getEnclosingClass()))
        			: 	"";
    }

}

/*
 * Measures elapsed wall-clock time in milliseconds, adding each start-to-stop span to a running
 * total, so repeated start and stop pairs accumulate. start and stop are ignored when already in
 * that state, and getDuration includes the open span while running.
 */
package net.belnetec.androidsdk.common;

import java.util.Date;

public class StopWatch 
{
    private long _started;
    private long _stopped;
    private long _duration;
    private boolean _running;

    public void start() 
    {
        if (!isRunning()) 
        {
            _started = System.currentTimeMillis();
            _running = true;
        }
    }

    public void stop() 
    {
        if (isRunning()) 
        {
            _stopped = System.currentTimeMillis();
            // Starting at 1000 and stopping at 1500 adds 500; a later span of 200 brings the total
            // to 700.
            _duration += _stopped - _started;
            _running = false;
        }
    }

    public boolean isRunning() 
    {
        return _running;
    }

    public long getDuration() 
    {
        return isRunning() 
        	? _duration + (System.currentTimeMillis() - _started) 
        	: _duration;
    }

    public Date getStartedDate() 
    {
        return new Date(_started);
    }

    public Date getFinishedDate() 
    {
        // The time of the last stop.
        return isRunning() ? null : new Date(_stopped);
    }

    public String toString() 
    {
        return new StringBuilder()
        	.append("{")
        	.append(
        		_started == 0 
        			? "not started"
        			: 	getStartedDate().toString() +
        				(isRunning() ? ", still running" : " - " + getFinishedDate().toString())				
        	)
        	.append("}")
        	.toString();
    }
}

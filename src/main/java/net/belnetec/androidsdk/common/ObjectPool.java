/*
 * Pools reusable objects in two tables, handed-out and idle, each mapping an object to the time it
 * last moved. acquire reuses the first idle object that passes validate, expiring failures, and
 * calls create only when none passes.
 */
package net.belnetec.androidsdk.common;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ObjectPool<T> 
{
    private Hashtable<T, Long> _locked = new Hashtable<T, Long>();
    private Hashtable<T, Long> _unlocked = new Hashtable<T, Long>();

    protected abstract T create();

    /**
     * Subclasses override this to reject stale idle objects; the default keeps every one.
     */
    protected boolean validate(T o) { return true; }
    protected void expire(T o) { }

    public synchronized T acquire() 
    {
		long now = System.currentTimeMillis();
		T t;
		if (_unlocked.size() > 0) 
		{
		    Enumeration<T> e = _unlocked.keys();
		    while (e.hasMoreElements()) 
		    {
				t = e.nextElement();
				if (validate(t)) 
				{
				    _unlocked.remove(t);
				    _locked.put(t, now);
				    return (t);
				} 
				else 
				{
				    // object failed validation
				    _unlocked.remove(t);
				    expire(t);
				}
		    }
		}
		// no objects available, create a new one
		t = create();
		_locked.put(t, now);
		return t;
    }

    public synchronized void release(T t) 
    {
		_locked.remove(t);
		_unlocked.put(t, System.currentTimeMillis());
    }
}

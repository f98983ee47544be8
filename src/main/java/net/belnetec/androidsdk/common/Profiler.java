package net.belnetec.androidsdk.common;

/**
 * Provides method for measuration of duration of operation.
 */
public interface Profiler 
{
	/**
	 * Starts sampling of duration of operation.
	 * @param tag - the identity of an operation for which duration is measured.
	 */
	void beginSample(String tag);
	/**
	 * Stops sampling and than accumulates duration of operation.
	 */
	void endSample();
}

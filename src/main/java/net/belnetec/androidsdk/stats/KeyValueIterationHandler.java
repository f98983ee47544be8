/*
 * Callback that receives one key and its value for each step of an iteration over key-value pairs.
 */
package net.belnetec.androidsdk.stats;

public interface KeyValueIterationHandler
{
	void iteration(String key, Object value);
}

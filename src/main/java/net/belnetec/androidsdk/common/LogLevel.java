package net.belnetec.androidsdk.common;

/**
 * Represents log levels.
 */
public enum LogLevel 
{
	/**
     * Used to print a string message:
     * {@link net.belnetec.androidsdk.common.Log#v(String)}
     */
	Verbose,
	/**
     * Used to print a string message:
     * {@link net.belnetec.androidsdk.common.Log#d(String)}
     */
	Debug,
	/**
     * Used to print a string message:
     * {@link net.belnetec.androidsdk.common.Log#i(String)}
     */
	Info,
	/**
     * Used to print a string message:
     * {@link net.belnetec.androidsdk.common.Log#w(String)}
     */
	Warn,
	/**
     * Used to print a string message:
     * {@link net.belnetec.androidsdk.common.Log#e(String)}
     */
	Error,
	/**
	 * No messages are printed.
	 */
	Mute
}

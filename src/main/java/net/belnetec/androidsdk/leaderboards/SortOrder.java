/*
 * The two directions in which leaderboard scores can be ordered.
 */
package net.belnetec.androidsdk.leaderboards;

public enum SortOrder
{
	Ascending,
	Descending
}

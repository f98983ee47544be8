/*
 * Six time spans, from ten minutes to overall, for leaderboard scores.
 */
package net.belnetec.androidsdk.leaderboards;

public enum TimeScope
{
	TenMinute,
	Hourly,
	Daily,
	Weekly,
	Monthly,
	Overall
}

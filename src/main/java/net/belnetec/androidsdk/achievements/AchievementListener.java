/*
 * Callbacks fired when an updated achievement becomes revealed, gains progress, or becomes
 * unlocked.
 */
package net.belnetec.androidsdk.achievements;

public interface AchievementListener {
	public abstract void onAchievementUnlocked(Achievement achievemet);
	
	public abstract void onAchievementRevealed(Achievement achievemet);
	
	public abstract void onAchievementProgressUpdated(Achievement achievemet);		
}

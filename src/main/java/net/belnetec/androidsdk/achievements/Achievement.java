/*
 * Public view of one achievement: read-only state accessors plus reveal and unlock, which ask the
 * backend to change it.
 */
package net.belnetec.androidsdk.achievements;

public interface Achievement {
	public abstract String getId();

	public abstract String getLocalisedTitle();

	public abstract String getLocalisedDescription();

	public abstract boolean isUnlocked();
	
	public abstract boolean isRevealed();

	public abstract float getProgress();
	
	public abstract void reveal();
	
	public abstract void unlock();
}

/*
 * Adapts an AchievementState snapshot to the Achievement interface. The manager swaps the snapshot
 * in place with setState, so one instance stays current across queries and updates.
 */
package net.belnetec.androidsdk.achievements;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkMain;

class AchievementImpl implements Achievement {
	private AchievementState mState;

	public AchievementImpl(AchievementState state)
	{
		setState(state);
	}
	
	public void setState(AchievementState state) {
		mState = state;
	}

	public AchievementState getState() {
		return mState;
	}

	public String getId() {
		return mState.mId;
	}

	public String getLocalisedTitle() {
		return mState.mTitle;
	}

	public String getLocalisedDescription() {
		return mState.mDescription;
	}

	public boolean isUnlocked() {
		return mState.mUnlocked;
	}

	public boolean isRevealed() {
		return mState.mRevealed;
	}
	
	public float getProgress() {
		return mState.mProgress;
	}

	@Override
	public String toString() {
		return mState.toString();
	}

	/**
	 * Only sends the request; local state changes later, when the manager's background call
	 * returns and posts the new snapshot. It always acts for the main account.
	 */
	public void reveal() {
		AchievementManagerImpl manager = (AchievementManagerImpl) SdkMain.getAchievementManager();
		manager.revealAchievement(getId(), SdkInternal.getMainAccount());
	}

	public void unlock() {
		AchievementManagerImpl manager = (AchievementManagerImpl) SdkMain.getAchievementManager();
		manager.unlockAchievement(getId(), SdkInternal.getMainAccount());
	}
}

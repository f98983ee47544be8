package net.belnetec.androidsdk.inapp;

/**
 * Product types used when querying product details
 */
public enum ProductType
{
	/**
	 * The string is the store's item type, returned by toString.
	 */
	INAPP("inapp"),
	SUBSCRIPTION("subs");

	private final String mDesc;

	ProductType(String desc)
	{
		mDesc = desc;
	}

	@Override
	public String toString()
	{
		return mDesc;
	}
}

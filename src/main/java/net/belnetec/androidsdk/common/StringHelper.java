package net.belnetec.androidsdk.common;

import java.util.Collection;

public class StringHelper 
{
	/**
	 * Makes concatenate all elements of string collection using separator. 
	 * @param sep - a separator to be used between elements;
	 * @param collection - string collection.
	 * @return - string which contains all elements of collection and separator between them.
	 */
	public static <T> String join(String sep, Collection<T> collection)
	{
		StringBuilder sb = new StringBuilder();
		boolean insSep = false;
		// Elements are appended through StringBuilder.append, so null elements appear as "null".
		// An empty collection gives "".
		for(T obj : collection)
		{
			if (insSep)
				sb.append(sep);
			sb.append(obj);
			insSep = true;
		}
		return sb.toString();
	}
	
	/**
	 * Splits string by length.
	 * @param str - string to be split.
	 * @param length - required length of chunk.
	 * @return - string array which cantains each chunk of string.
	 */
	public static String[] split(String str, int length)
	{
		if (str == null)
			throw new IllegalArgumentException("str is null");
		if (length <= 0)
			throw new IllegalArgumentException("length==" + length);
		
		// The count rounds up. A 10-character string with length 4 gives 3 chunks of 4, 4 and 2
		// characters. An empty string gives an empty array.
		int chunksCount = (int) Math.ceil(((float)str.length()) / length);
		String rv[] = new String[chunksCount];
		for (int i = 0; i < chunksCount; ++i)
		{
			int pos = i*length;
			// The last chunk takes whatever characters remain.
			int len = Math.min(str.length()-pos, length);
			rv[i] = str.substring(pos, pos+len);
		}
		return rv;
	}
}

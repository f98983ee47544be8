/*
 * Copies every write, flush and close to two writers in turn, w1 first; if w1 throws, w2 is not
 * reached for that call.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.io.Writer;

public class TieWriter extends Writer
{

	private Writer _w1;
	private Writer _w2;

	public TieWriter(Writer w1, Writer w2)
	{
		_w1 = w1;
		_w2 = w2;
	}

	public void close() throws IOException
	{
		_w1.close();
		_w2.close();
	}

	public void flush() throws IOException
	{
		_w1.flush();
		_w2.flush();
	}

	public void write(char buf[], int offset, int count) throws IOException
	{
		_w1.write(buf, offset, count);
		_w2.write(buf, offset, count);
	}
}

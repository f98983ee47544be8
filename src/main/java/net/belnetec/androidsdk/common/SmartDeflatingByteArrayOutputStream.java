/*
 * Buffers bytes uncompressed until a write would push the buffer past the threshold. At that point
 * it gzips what is held and sends all later writes through the gzip stream into a fresh buffer.
 * _array always holds the bytes to read back, while _stream is where writes go.
 */
package net.belnetec.androidsdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

final class SmartDeflatingByteArrayOutputStream extends OutputStream 
{
    private final int _deflateThreshold;
    private ByteStream _array;
    private OutputStream _stream;
    private boolean _deflated;

    public SmartDeflatingByteArrayOutputStream(int deflateThreshold) 
    {
        _array = new ByteStream(deflateThreshold);
        _stream = _array;
        _deflateThreshold = deflateThreshold;
    }

    public synchronized void reset() 
    {
        _array.reset();
        _stream = _array;
        _deflated = false;
    }

    public boolean deflated() 
    {
        return _deflated;
    }

    public int size() 
    {
        return _array.size();
    }

    public synchronized byte[] getBytes() 
    {
        // The returned array is the internal buffer, not a copy; only its first size() bytes are
        // valid.
        return _array.getBytes();
    }

    public synchronized void writeTo(OutputStream out) throws IOException 
    {
        out.write(_array.getBytes(), 0, _array.size());
    }

    public void close() throws IOException 
    {
        _stream.close();
    }

    public synchronized void write(byte[] buffer, int offset, int len) throws IOException 
    {
        if (!_deflated && (_array.size() + len) > _deflateThreshold) 
        	deflate();
        _stream.write(buffer, offset, len);
    }

    public synchronized void write(int oneByte) throws IOException 
    {
        if (!_deflated && (_array.size() + 1) > _deflateThreshold) 
        	deflate();
        _stream.write(oneByte);
    }

    private void deflate() throws IOException 
    {
        // With threshold 100, after 90 bytes a 20-byte write finds 110 > 100, so the 90 are
        // gzipped into a new buffer and the 20 follow through the same gzip stream.
        ByteStream array = new ByteStream(_array.size());
        GZIPOutputStream zipper = new GZIPOutputStream(array);
        _array.writeTo(zipper);
        _array = array;
        _stream = zipper;
        _deflated = true;
    }

    private static class ByteStream extends ByteArrayOutputStream 
    {
        public ByteStream(int size) 
        {
            super(size);
        }

        public byte[] getBytes() 
        {
            return buf;
        }
    }
}

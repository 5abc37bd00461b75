/*
 * Exposes a ByteBuffer as an in-memory SeekableByteChannel. The buffer's position is the channel
 * position, and reads and writes stop at its limit. size is a separate high-water mark of bytes
 * written, and getContents returns a view of bytes 0 up to that mark.
 */
package com.vg.live.video;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;

public class ByteBufferChannel implements SeekableByteChannel {

	private ByteBuffer backing;
	private boolean open;

	/**
	 * The highest write position reached, or the value set by truncate; it is not tied to the
	 * buffer's limit.
	 */
	private int contentLength;

	public ByteBufferChannel(ByteBuffer backing) {
		this.backing = backing;
		this.open = true;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		open = false;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		// End of input is the buffer's limit, not contentLength, so reads can return bytes past
		// what was written.
		if (!backing.hasRemaining()) {
			return -1;
		}
		int toRead = Math.min(backing.remaining(), dst.remaining());
		dst.put(NIOUtils.read(backing, toRead));
		return toRead;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		// Writes stop at the buffer's limit; on a full buffer the method returns 0 rather than
		// growing the buffer.
		int toWrite = Math.min(backing.remaining(), src.remaining());
		backing.put(NIOUtils.read(src, toWrite));
		contentLength = Math.max(contentLength, backing.position());
		return toWrite;
	}

	@Override
	public long position() throws IOException {
		return backing.position();
	}

	/**
	 * The Buffer cast calls the base-class position method, so the code also runs where ByteBuffer
	 * has no covariant override.
	 */
	@Override
	public SeekableByteChannel setPosition(long newPosition) throws IOException {
		((Buffer) backing).position((int) newPosition);
		return this;
	}

	@Override
	public long size() throws IOException {
		return contentLength;
	}

	/**
	 * Only the reported size and the getContents view shrink; the buffer position and its bytes
	 * stay as they are.
	 */
	@Override
	public SeekableByteChannel truncate(long size) throws IOException {
		contentLength = (int) size;
		return this;
	}

	/**
	 * The duplicate shares the bytes but has its own position and limit, so reading it leaves the
	 * channel position unchanged.
	 */
	public ByteBuffer getContents() {
		ByteBuffer duplicate = backing.duplicate();
		((Buffer) duplicate).position(0);
		((Buffer) duplicate).limit(contentLength);
		return duplicate;
	}
}

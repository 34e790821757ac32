package ru.obrelix.myguide;

import java.nio.ByteBuffer;

public class StringHelper {
	// Returns the string's bytes followed by a terminating zero, in a direct buffer
	static final ByteBuffer getByteBuffer(String s)
	{
		byte[] bytes = s.getBytes();
		ByteBuffer bb=ByteBuffer.allocateDirect(bytes.length+1);
		bb.order(null);
		bb.put(bytes);
		bb.put((byte)0);
		// The position is left after the zero byte; the buffer is not flipped.
		return bb;
	}
}

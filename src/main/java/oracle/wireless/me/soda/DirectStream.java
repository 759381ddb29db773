package oracle.wireless.me.soda;

import java.io.ByteArrayOutputStream;

// a ByteArrayOutputStream whose buffer can be directly accessed
class DirectStream extends ByteArrayOutputStream {
	/**
	 * Returns the internal buffer, of which only the first getCount() bytes are valid.
	 */
	byte[] getData() { return buf; }
	int getCount() { return count; }
}

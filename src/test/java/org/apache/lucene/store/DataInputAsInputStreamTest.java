/*
 * Checks that DataInputAsInputStream exposes only the given three bytes. read() returns unsigned
 * values (0xFF gives 255), and a bulk read of 10 yields just 2 bytes. After that, both forms
 * return -1.
 */
package org.apache.lucene.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class DataInputAsInputStreamTest {

	@Test
	public void streamsOnlyTheGivenNumberOfBytes() throws IOException {
		ByteArrayDataInput input = new ByteArrayDataInput(new byte[] {(byte) 0xFF, 1, 2, 3, 4});
		InputStream stream = new DataInputAsInputStream(input, 3);
		assertEquals(255, stream.read());
		byte[] buf = new byte[10];
		assertEquals(2, stream.read(buf, 1, 10));
		assertArrayEquals(new byte[] {0, 1, 2, 0}, Arrays.copyOf(buf, 4));
		assertEquals(-1, stream.read());
		assertEquals(-1, stream.read(buf, 0, 10));
		// The fourth byte is still unread in the underlying input, so the stream consumed exactly
		// its limit.
		assertEquals(3, input.readByte());
	}
}

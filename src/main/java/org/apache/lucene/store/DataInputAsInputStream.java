/*
 * Adapts a DataInput to an InputStream that yields at most the given byte count, then reports end
 * of stream.
 */
package org.apache.lucene.store;

import java.io.IOException;
import java.io.InputStream;

public class DataInputAsInputStream extends InputStream {
	protected DataInput dataInput;
	/**
	 * Bytes still readable; each read subtracts what it consumed, so the limit is never passed.
	 */
	protected int available;

	public DataInputAsInputStream(DataInput dataInput, int available) {
		this.dataInput = dataInput;
		this.available = available;
	}

	@Override
	public int available() throws IOException {
		return available;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (available == 0) return -1;
		// Clamps the request, e.g. asking 100 with 30 left reads 30.
		len = Math.min(available, len);
		dataInput.readBytes(buf, off, len);
		available -= len;
		return len;
	}

	@Override
	public int read() throws IOException {
		if (available == 0) return -1;
		available--;
		// InputStream.read() must return an unsigned value in 0..255
		return dataInput.readByte() & 0xFF;
	}
}

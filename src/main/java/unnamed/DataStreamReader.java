/*
 * Reads length-prefixed byte arrays and UTF-8 strings on top of DataInputStream's big-endian
 * primitive reads. A 4-byte or 2-byte length comes first, and a length of -1 stands for null, so
 * readString and readShortString then return null rather than a string. readBytes keeps reading
 * until the whole array is filled. The public stream field refers to the same stream handed to the
 * superclass.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DataStreamReader extends DataInputStream {
	public InputStream stream;

	/**
	 * Any negative length ends here as an EOFException. An allocation failure is rethrown with the
	 * requested size in its message.
	 */
	private byte[] readBytes(int length, String message) throws IOException, EOFException {
		if (length < 0) {
			throw new EOFException("Error in reading negative size array");
		}
		byte[] buffer;
		try {
			buffer = new byte[length];
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw new OutOfMemoryError(new StringBuffer().append("Trying to allocate byte[").append(length).append("] while reading data array").toString());
		}
		int read = 0;
		// A single read may return fewer bytes than asked for; -1 before the array is full means
		// the stream ended early.
		while (read < length) {
			int r = read(buffer, read, buffer.length - read);
			if (r == -1) {
				throw new EOFException(message);
			}
			read += r;
		}
		return buffer;
	}

	public final byte[] readIntData() throws IOException {
		int length;
		if ((length = readInt()) == -1) {
			return null;
		}
		return this.readBytes(length, "failed to read the entire int-data array");
	}

	private byte[] readShortData() throws IOException {
		short length;
		// readShort is signed. Prefixes from 0x8000 up, except 0xFFFF (which reads as -1, meaning
		// null), arrive negative and make readBytes throw EOFException.
		if ((length = readShort()) == -1) {
			return null;
		}
		return this.readBytes(length, "failed to read the entire short-data array");
	}

	public final String readString() throws IOException {
		byte[] bs;
		if ((bs = this.readIntData()) == null) {
			return null;
		}
		return new String(bs, "UTF-8");
	}

	public final String readShortString() throws IOException {
		byte[] bs;
		if ((bs = this.readShortData()) == null) {
			return null;
		}
		return new String(bs, "UTF-8");
	}

	public final boolean readFlag() throws IOException {
		if (this.readByte() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Copies every remaining byte through a DataWriter into a byte-array buffer until read returns
	 * -1. The array is taken before both writers are closed, and errors from close are ignored.
	 */
	public final byte[] readAllBytes() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter(output);
		while (true) {
			int r;
			try {
				r = this.read();
			} catch (EOFException e) {
				break;
			}
			if (r == -1) {
				break;
			}
			writer.writeByte(r);
		}
		byte[] data = output.toByteArray();
		try {
			writer.close();
		} catch (Throwable e) {
		}
		try {
			output.close();
		} catch (Throwable e) {
		}
		return data;
	}

	/**
	 * Null input gives a null reader instead of a wrapped empty stream.
	 */
	public static DataStreamReader wrap(byte[] data) {
		DataStreamReader reader = null;
		if (data != null) {
			reader = new DataStreamReader(new ByteArrayInputStream(data));
		}
		return reader;
	}

	public DataStreamReader(InputStream inputStream) {

		super(inputStream);
		this.stream = inputStream;
	}
}

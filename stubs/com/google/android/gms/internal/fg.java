/*
 * Writes protocol-buffer fields into a fixed byte array. The static methods compute a field's
 * encoded size, as its tag varint plus its payload. The instance methods write the tag, length and
 * value varints in order, and throw a plain IOException once the array is full.
 */
package com.google.android.gms.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/) for the Play Services protocol-buffer output buffer used by
 * com.google.ads.a.a: the instance methods a(field, value) write a field in the protocol-buffer
 * wire format into the given array, the static ones give a field's encoded size.
 */
public final class fg {
	private final byte[] buffer;
	private int position;

	public fg(byte[] buffer) {
		this.buffer = buffer;
	}

	/** Size of a boolean field. */
	public static int a(int field) {
		return tagSize(field) + 1;
	}

	public static int b(int field, String value) {
		return b(field, value.getBytes(StandardCharsets.UTF_8));
	}

	public static int b(int field, long value) {
		return tagSize(field) + varintSize(value);
	}

	public static int b(int field, int value) {
		return tagSize(field) + varintSize(value);
	}

	public static int b(int field, fm message) {
		message.S = message.a();
		return tagSize(field) + varintSize(message.S) + message.S;
	}

	public static int b(int field, byte[] value) {
		return tagSize(field) + varintSize(value.length) + value.length;
	}

	public void a(int field, String value) throws IOException {
		a(field, value.getBytes(StandardCharsets.UTF_8));
	}

	public void a(int field, long value) throws IOException {
		varint((field << 3) | 0);
		varint(value);
	}

	public void a(int field, int value) throws IOException {
		a(field, (long) value);
	}

	public void a(int field, boolean value) throws IOException {
		a(field, value ? 1L : 0L);
	}

	public void a(int field, fm message) throws IOException {
		varint((field << 3) | 2);
		varint(message.a());
		message.a(this);
	}

	public void a(int field, byte[] value) throws IOException {
		varint((field << 3) | 2);
		varint(value.length);
		if (position + value.length > buffer.length) {
			throw new IOException("Out of space");
		}
		System.arraycopy(value, 0, buffer, position, value.length);
		position += value.length;
	}

	private void varint(long value) throws IOException {
		do {
			if (position == buffer.length) {
				throw new IOException("Out of space");
			}
			buffer[position++] = (byte) ((value & 0x7F) | ((value & ~0x7FL) != 0 ? 0x80 : 0));
			value >>>= 7;
		} while (value != 0);
	}

	private static int tagSize(int field) {
		return varintSize(field << 3);
	}

	private static int varintSize(long value) {
		int size = 1;
		while ((value & ~0x7FL) != 0) {
			value >>>= 7;
			size++;
		}
		return size;
	}
}

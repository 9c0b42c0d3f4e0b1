package de.melrorex.http;

/**
 * Byte order marks as they appear at the start of decoded text.
 */
public enum ByteOrderMarks {
	UTF8_BOM("\uFEFF");

	private final String value;

	ByteOrderMarks(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}

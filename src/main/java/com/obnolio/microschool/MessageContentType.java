/*
 * Gives each message content kind its own bit of a byte, so one key can combine kinds. For
 * example, key 3 (1|2) passes containsText and containsPicture, yet fromByte(3) returns null
 * because fromByte only matches one kind's exact value.
 */
package com.obnolio.microschool;

public enum MessageContentType {
	Text((byte) 1), Picture((byte) 2), Voice((byte) 4);

	public static boolean containsText(byte key) {
		return (Text.value & key) != 0;
	}

	public static boolean containsPicture(byte key) {
		return (Picture.value & key) != 0;
	}

	public static boolean containsVoice(byte key) {
		return (Voice.value & key) != 0;
	}

	private byte value;

	public byte toByte() {
		return value;
	}

	public static MessageContentType fromByte(byte key) {
		for (MessageContentType es : MessageContentType.values()) {
			if (es.value == key)
				return es;
		}
		return null;
	}

	private MessageContentType(byte value) {
		this.value = value;
	}
}

// Stand-in for com.aisparser.Messages, the base of the aisparser library's message classes (not
// served). parse keeps the message that the served decoder (dk.tbsalling:aismessages) made; the
// subclasses' getters read its fields in aisparser's raw units. Where the decoder has no raw getter
// for a field, or its enum lacks codes that occur on air, the field's bits are read from the
// decoder's message with the decoder's own bit decoders.
package com.aisparser;

import dk.tbsalling.aismessages.ais.Decoders;
import dk.tbsalling.aismessages.ais.messages.AISMessage;

public abstract class Messages {
	AISMessage message;

	void parse(Sixbit six, Class<? extends AISMessage> type) throws AISMessageException {
		if (six == null || !type.isInstance(six.message))
			throw new AISMessageException("not a " + type.getSimpleName());
		message = six.message;
	}

	public long userid() {
		return message.getSourceMmsi().getMMSI();
	}

	/** Unsigned value of bits from..to-1. */
	int bits(int from, int to) {
		return Decoders.UNSIGNED_INTEGER_DECODER.apply(message.getBits(from, to));
	}

	/** Two's-complement value of bits from..to-1. */
	int signedBits(int from, int to) {
		return Decoders.INTEGER_DECODER.apply(message.getBits(from, to));
	}

	static int bits(String bitString) {
		return bitString == null ? 0 : Decoders.UNSIGNED_INTEGER_DECODER.apply(bitString);
	}

	static int flag(Boolean b) {
		return b != null && b ? 1 : 0;
	}

	static int num(Integer i) {
		return i == null ? 0 : i;
	}
}

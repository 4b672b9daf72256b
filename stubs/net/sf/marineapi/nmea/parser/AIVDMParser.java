// Stands in for an AIS VDM parser that marineapi 0.5.1 lacks; registered by the replaced
// SentenceFactory under the id AIVDM (see the replaced SentenceId.parseStr).
package net.sf.marineapi.nmea.parser;

import net.sf.marineapi.nmea.sentence.AIVDMSentence;
import net.sf.marineapi.nmea.sentence.Checksum;
import net.sf.marineapi.nmea.sentence.SentenceId;

class AIVDMParser extends SentenceParser implements AIVDMSentence {

	public AIVDMParser(String nmea) {
		super(nmea, SentenceId.AIVDM);
	}

	public String getAIS_NMEA() {
		return toSentence();
	}

	/** The sentence as "!AIVDM,...*hh" (the id AIVDM already holds the talker). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getBeginChar()).append(getTalkerId()).append("VDM");
		for (int i = 0; i < getFieldCount(); i++) {
			sb.append(',').append(hasValue(i) ? getStringValue(i) : "");
		}
		return Checksum.add(sb.toString());
	}
}

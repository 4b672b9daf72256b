// Stands in for a VWR parser that marineapi 0.5.1 lacks; registered by the replaced SentenceFactory.
package net.sf.marineapi.nmea.parser;

import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.VWRSentence;

class VWRParser extends SentenceParser implements VWRSentence {

	private static final int ANGLE = 0;
	private static final int SIDE = 1;
	private static final int SPEED_KNOTS = 2;

	public VWRParser(String nmea) {
		super(nmea, SentenceId.VWR);
	}

	public double getAngle() {
		return getDoubleValue(ANGLE);
	}

	public char getSide() {
		return getCharValue(SIDE);
	}

	public double getSpeedKnots() {
		return getDoubleValue(SPEED_KNOTS);
	}
}

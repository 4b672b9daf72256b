// Stands in for net.sf.marineapi.nmea.parser.MTWParser of marineapi 0.5.1, replaced whole to
// implement getUnit() of the replaced MTWSentence.
package net.sf.marineapi.nmea.parser;

import net.sf.marineapi.nmea.sentence.MTWSentence;

class MTWParser extends SentenceParser implements MTWSentence {

	private static final int TEMPERATURE = 0;
	private static final int UNIT_INDICATOR = 1;

	public MTWParser(String nmea) {
		super(nmea);
	}

	public double getTemperature() {
		return getDoubleValue(TEMPERATURE);
	}

	public char getUnit() {
		return getCharValue(UNIT_INDICATOR);
	}
}

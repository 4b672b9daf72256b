// Stands in for net.sf.marineapi.nmea.parser.MTWParser of marineapi 0.5.1, replaced whole to
// implement getUnit() of the replaced MTWSentence.
package net.sf.marineapi.nmea.parser;

import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.Units;

class MTWParser extends SentenceParser implements MTWSentence {

	private static final int TEMPERATURE = 0;
	private static final int UNIT_INDICATOR = 1;

	public MTWParser(String nmea) {
		super(nmea);
	}

	public MTWParser(TalkerId talker) {
		super(talker, SentenceId.MTW, 2);
		setCharValue(UNIT_INDICATOR, Units.CELSIUS.toChar());
	}

	public double getTemperature() {
		return getDoubleValue(TEMPERATURE);
	}

	public void setTemperature(double temp) {
		setDoubleValue(TEMPERATURE, temp, 1, 2);
	}

	public char getUnit() {
		return getCharValue(UNIT_INDICATOR);
	}
}

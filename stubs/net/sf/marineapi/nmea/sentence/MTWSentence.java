// Stands in for net.sf.marineapi.nmea.sentence.MTWSentence of marineapi 0.5.1, replaced whole to add
// getUnit(); its parser net.sf.marineapi.nmea.parser.MTWParser is replaced with it.
package net.sf.marineapi.nmea.sentence;

/** Water temperature. */
public interface MTWSentence extends Sentence {

	double getTemperature();

	/** Unit of the temperature, 'C' for Celsius. */
	char getUnit();
}

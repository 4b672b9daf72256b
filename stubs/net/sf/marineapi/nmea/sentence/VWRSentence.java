// Stands in for a VWR sentence type that marineapi 0.5.1 lacks (parser:
// net.sf.marineapi.nmea.parser.VWRParser, registered by the replaced SentenceFactory).
package net.sf.marineapi.nmea.sentence;

/** Relative (apparent) wind speed and angle: $--VWR,angle,L/R,knots,N,m/s,M,km/h,K*hh */
public interface VWRSentence extends Sentence {

	/** Wind angle off the bow, 0..180 degrees. */
	double getAngle();

	/** Side the wind comes from: 'L' (port) or 'R' (starboard). */
	char getSide();

	double getSpeedKnots();
}

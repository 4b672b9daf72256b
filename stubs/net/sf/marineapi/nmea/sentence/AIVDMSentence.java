// Stands in for an AIS VDM sentence type that marineapi 0.5.1 lacks (parser:
// net.sf.marineapi.nmea.parser.AIVDMParser, registered by the replaced SentenceFactory).
package net.sf.marineapi.nmea.sentence;

/** AIS message received from another vessel: !AIVDM,parts,part,seq,channel,payload,fill*hh */
public interface AIVDMSentence extends Sentence {

	/** The whole "!AIVDM,...*hh" line, for an AIS decoder. */
	String getAIS_NMEA();
}

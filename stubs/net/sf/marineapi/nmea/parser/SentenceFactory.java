// Stands in for net.sf.marineapi.nmea.parser.SentenceFactory of marineapi 0.5.1, replaced whole so
// that it also knows the VWR and AIVDM parsers that 0.5.1 lacks. It keeps what the jar's
// SentenceReader calls: getInstance and createParser(String).
package net.sf.marineapi.nmea.parser;

import java.util.HashMap;
import java.util.Map;

import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceId;

/**
 * The parser table is fixed at construction, since there is no registerParser, unlike marineapi's
 * SentenceFactory, where callers can add or replace a parser for a type at run time.
 */
public final class SentenceFactory {

	private static final Map<String, Class<? extends SentenceParser>> parsers = new HashMap<String, Class<? extends SentenceParser>>();

	private static final SentenceFactory instance = new SentenceFactory();

	private SentenceFactory() {
		parsers.put("BOD", BODParser.class);
		parsers.put("DBT", DBTParser.class);
		parsers.put("DPT", DPTParser.class);
		parsers.put("GGA", GGAParser.class);
		parsers.put("GLL", GLLParser.class);
		parsers.put("GSA", GSAParser.class);
		parsers.put("GSV", GSVParser.class);
		parsers.put("HDG", HDGParser.class);
		parsers.put("HDM", HDMParser.class);
		parsers.put("HDT", HDTParser.class);
		parsers.put("MTA", MTAParser.class);
		parsers.put("MTW", MTWParser.class);
		parsers.put("MWV", MWVParser.class);
		parsers.put("RMB", RMBParser.class);
		parsers.put("RMC", RMCParser.class);
		parsers.put("RTE", RTEParser.class);
		parsers.put("VHW", VHWParser.class);
		parsers.put("VTG", VTGParser.class);
		parsers.put("WPL", WPLParser.class);
		parsers.put("ZDA", ZDAParser.class);
		parsers.put("VWR", VWRParser.class);
		parsers.put("AIVDM", AIVDMParser.class);
	}

	public Sentence createParser(String nmea) {
		String type = SentenceId.parseStr(nmea);
		if (!parsers.containsKey(type)) {
			throw new IllegalArgumentException(String.format("Parser for type '%s' not found", type));
		}
		try {
			return parsers.get(type).getConstructor(String.class).newInstance(nmea);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to instantiate parser", e);
		}
	}

	public static SentenceFactory getInstance() {
		return instance;
	}
}

// Stands in for net.sf.marineapi.nmea.parser.SentenceFactory of marineapi 0.5.1, replaced whole so
// that it also registers the VWR and AIVDM parsers that 0.5.1 lacks; otherwise as 0.5.1's.
package net.sf.marineapi.nmea.parser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.TalkerId;

public final class SentenceFactory {

	private static Map<String, Class<? extends SentenceParser>> parsers = new HashMap<String, Class<? extends SentenceParser>>();

	private static volatile SentenceFactory instance;

	private SentenceFactory() {
		registerParser("BOD", BODParser.class);
		registerParser("DBT", DBTParser.class);
		registerParser("DPT", DPTParser.class);
		registerParser("GGA", GGAParser.class);
		registerParser("GLL", GLLParser.class);
		registerParser("GSA", GSAParser.class);
		registerParser("GSV", GSVParser.class);
		registerParser("HDG", HDGParser.class);
		registerParser("HDM", HDMParser.class);
		registerParser("HDT", HDTParser.class);
		registerParser("MTA", MTAParser.class);
		registerParser("MTW", MTWParser.class);
		registerParser("MWV", MWVParser.class);
		registerParser("RMB", RMBParser.class);
		registerParser("RMC", RMCParser.class);
		registerParser("RTE", RTEParser.class);
		registerParser("VHW", VHWParser.class);
		registerParser("VTG", VTGParser.class);
		registerParser("WPL", WPLParser.class);
		registerParser("ZDA", ZDAParser.class);
		registerParser("VWR", VWRParser.class);
		registerParser("AIVDM", AIVDMParser.class);
	}

	public Sentence createParser(String nmea) {
		return createParserImpl(SentenceId.parseStr(nmea), String.class, nmea);
	}

	public Sentence createParser(TalkerId talker, String type) {
		if (talker == null) {
			throw new IllegalArgumentException("TalkerId cannot be null");
		}
		return createParserImpl(type, TalkerId.class, talker);
	}

	public boolean hasParser(String type) {
		return parsers.containsKey(type);
	}

	public void registerParser(String type, Class<? extends SentenceParser> parser) {
		try {
			parser.getConstructor(new Class[] { String.class });
			parser.getConstructor(new Class[] { TalkerId.class });
			parsers.put(type, parser);
		} catch (SecurityException e) {
			throw new IllegalArgumentException("Unable to register parser due security violation", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Parser must implement two constructors with String and TalkerId parameters", e);
		}
	}

	public void unregisterParser(Class<? extends SentenceParser> parser) {
		for (Iterator<String> it = parsers.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (parsers.get(key) == parser) {
				parsers.remove(key);
				break;
			}
		}
	}

	private Sentence createParserImpl(String type, Class<?> paramType, Object param) {
		if (!hasParser(type)) {
			throw new IllegalArgumentException(String.format("Parser for type '%s' not found", type));
		}
		try {
			Constructor<? extends SentenceParser> c = parsers.get(type).getConstructor(new Class[] { paramType });
			return c.newInstance(new Object[] { param });
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(String.format("Constructor with %s parameter not found", paramType.getName()), e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Unable to instantiate parser", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Parser is unaccessible", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Unable to invoke parser constructor", e);
		}
	}

	public static SentenceFactory getInstance() {
		if (instance == null) {
			instance = new SentenceFactory();
		}
		return instance;
	}
}

// Stands in for net.sf.marineapi.nmea.sentence.SentenceId of marineapi 0.5.1, replaced whole to add
// VWR and AIVDM. parseStr names a "!AIVDM" line AIVDM (0.5.1 would name it VDM), so the sentence
// reaches listeners under that id.
package net.sf.marineapi.nmea.sentence;

public enum SentenceId {

	AIVDM, BOD, DBT, DPT, GGA, GLL, GSA, GSV, HDG, HDM, HDT, MTA, MTW, MWV, RMB, RMC, RTE, VTG, VHW, VWR, WPL, ZDA;

	public static String parseStr(String nmea) {
		if (!SentenceValidator.isSentence(nmea)) {
			throw new IllegalArgumentException("String is not a sentence");
		}
		if (nmea.startsWith("!AIVDM")) {
			return AIVDM.toString();
		}
		if (nmea.startsWith("$P")) {
			return nmea.substring(2, 6);
		}
		return nmea.substring(3, 6);
	}
}

// Stand-in for com.aisparser.Message9 of the aisparser library (not served): SAR aircraft position
// report, read from the served decoder's StandardSARAircraftPositionReport. altitiude() keeps the
// library's spelling.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.StandardSARAircraftPositionReport;

public class Message9 extends DynamicReport {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, StandardSARAircraftPositionReport.class);
	}

	StandardSARAircraftPositionReport report() {
		return (StandardSARAircraftPositionReport) message;
	}

	/** Metres. */
	public int altitiude() { return num(report().getAltitude()); }
	public int utc_sec() { return report().getSecond(); }
	public int regional() { return bits(report().getRegionalReserved()); }
	public int dte() { return flag(report().getDataTerminalReady()); }
	public int spare() { return bits(143, 146); }
	public int assigned() { return flag(report().getAssigned()); }
	public int raim() { return flag(report().getRaimFlag()); }
	/** The communication state selector flag. */
	public int comm_state() { return bits(148, 149); }
}

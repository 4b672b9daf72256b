// Stand-in for com.aisparser.Message18 of the aisparser library (not served): class B position
// report, read from the served decoder's StandardClassBCSPositionReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.StandardClassBCSPositionReport;

public class Message18 extends DynamicReport {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, StandardClassBCSPositionReport.class);
	}

	StandardClassBCSPositionReport report() {
		return (StandardClassBCSPositionReport) message;
	}

	public int true_heading() { return report().getTrueHeading(); }
	public int utc_sec() { return report().getSecond(); }
	public int regional1() { return bits(report().getRegionalReserved1()); }
	public int regional2() { return bits(report().getRegionalReserved2()); }
	public int raim() { return flag(report().getRaimFlag()); }
	/** The communication state selector flag. */
	public int comm_state() { return flag(report().getCommunicationStateSelectorFlag()); }
	public int unit_flag() { return flag(report().getCsUnit()); }
	public int display_flag() { return flag(report().getDisplay()); }
	public int dsc_flag() { return flag(report().getDsc()); }
	public int band_flag() { return flag(report().getBand()); }
	public int msg22_flag() { return flag(report().getMessage22()); }
	/** The assigned-mode flag. */
	public int mode_flag() { return flag(report().getAssigned()); }
}

// Part of the stand-in for the aisparser library (not served): the getters that its Message1, 2
// and 3 (class A position reports) share, read from the served decoder's PositionReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.PositionReport;

abstract class ClassAPosition extends DynamicReport {
	PositionReport report() {
		return (PositionReport) message;
	}

	public int nav_status() { return report().getNavigationStatus().getCode(); }
	/** Raw ROT_AIS (the decoder's getRateOfTurn is in degrees per minute). */
	public int rot() { return signedBits(42, 50); }
	public int true_heading() { return report().getTrueHeading(); }
	public int utc_sec() { return report().getSecond(); }
	/** The special manoeuvre bits. */
	public int regional() { return bits(143, 145); }
	public int spare() { return bits(145, 148); }
	public int raim() { return flag(report().getRaimFlag()); }
	public int sync_state() { return report().getCommunicationState().getSyncState().getCode(); }
}

// Stand-in for com.aisparser.Message4 of the aisparser library (not served): base station report,
// read from the served decoder's BaseStationReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.BaseStationReport;
import dk.tbsalling.aismessages.ais.messages.types.SOTDMACommunicationState;

public class Message4 extends Messages {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, BaseStationReport.class);
	}

	BaseStationReport report() {
		return (BaseStationReport) message;
	}

	public int pos_acc() { return flag(report().getPositionAccurate()); }
	/** 1/10000 minute. */
	public long longitude() { return signedBits(79, 107); }
	public long latitude() { return signedBits(107, 134); }
	public int pos_type() { return bits(134, 138); }
	public int spare() { return bits(138, 148); }
	public int raim() { return flag(report().getRaimFlag()); }
	public int sync_state() { return report().getCommunicationState().getSyncState().getCode(); }
	public int slot_timeout() { return ((SOTDMACommunicationState) report().getCommunicationState()).getSlotTimeout(); }
	public int sub_message() { return bits(154, 168); }
}

// Stand-in for com.aisparser.Message1 of the aisparser library (not served): class A position
// report (SOTDMA), read from the served decoder's PositionReportClassAScheduled.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.AISMessage;
import dk.tbsalling.aismessages.ais.messages.PositionReportClassAScheduled;
import dk.tbsalling.aismessages.ais.messages.types.SOTDMACommunicationState;

public class Message1 extends ClassAPosition {
	Class<? extends AISMessage> type() {
		return PositionReportClassAScheduled.class;
	}

	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, type());
	}

	public int slot_timeout() { return ((SOTDMACommunicationState) report().getCommunicationState()).getSlotTimeout(); }
	public int sub_message() { return bits(154, 168); }
}

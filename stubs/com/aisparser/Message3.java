// Stand-in for com.aisparser.Message3 of the aisparser library (not served): class A position
// report (ITDMA), read from the served decoder's PositionReportClassAResponseToInterrogation.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.PositionReportClassAResponseToInterrogation;
import dk.tbsalling.aismessages.ais.messages.types.ITDMACommunicationState;

public class Message3 extends ClassAPosition {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, PositionReportClassAResponseToInterrogation.class);
	}

	ITDMACommunicationState itdma() {
		return (ITDMACommunicationState) report().getCommunicationState();
	}

	public int slot_increment() { return itdma().getSlotIncrement(); }
	public int num_slots() { return itdma().getNumberOfSlots(); }
	public int keep() { return flag(itdma().getKeepFlag()); }
}

// Stand-in for com.aisparser.Message2 of the aisparser library (not served): class A position
// report, assigned schedule, read from the served decoder's PositionReportClassAAssignedSchedule.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.AISMessage;
import dk.tbsalling.aismessages.ais.messages.PositionReportClassAAssignedSchedule;

public class Message2 extends Message1 {
	@Override
	Class<? extends AISMessage> type() {
		return PositionReportClassAAssignedSchedule.class;
	}
}

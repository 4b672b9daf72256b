// Stand-in for com.aisparser.Message19 of the aisparser library (not served): extended class B
// position report, read from the served decoder's ExtendedClassBEquipmentPositionReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.ExtendedClassBEquipmentPositionReport;

public class Message19 extends DynamicReport {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, ExtendedClassBEquipmentPositionReport.class);
	}

	ExtendedClassBEquipmentPositionReport report() {
		return (ExtendedClassBEquipmentPositionReport) message;
	}

	/** 1/10 knot, the 10-bit field at bits 46-55 (the decoder's raw getter reads only 9 of them). */
	public int sog() { return bits(46, 56); }
	public int true_heading() { return report().getTrueHeading(); }
	public int utc_sec() { return report().getSecond(); }
	public int regional1() { return bits(report().getRegionalReserved1()); }
	public int regional2() { return bits(report().getRegionalReserved2()); }
	public int spare() { return bits(report().getRegionalReserved3()); }
	public int raim() { return flag(report().getRaimFlag()); }
	public String name() { return report().getShipName(); }
	public int ship_type() { return bits(263, 271); }
	public int dim_bow() { return num(report().getToBow()); }
	public int dim_stern() { return num(report().getToStern()); }
	public int dim_port() { return num(report().getToPort()); }
	public int dim_starboard() { return num(report().getToStarboard()); }
	public int pos_type() { return bits(301, 305); }
	public int dte() { return flag(report().getDataTerminalReady()); }
}

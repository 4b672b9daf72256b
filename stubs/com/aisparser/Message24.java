// Stand-in for com.aisparser.Message24 of the aisparser library (not served): class B static data,
// read from the served decoder's ClassBCSStaticDataReport. Part A carries only the name, part B
// the rest; the fields a part lacks are null or 0.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.ClassBCSStaticDataReport;

public class Message24 extends Messages {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, ClassBCSStaticDataReport.class);
	}

	ClassBCSStaticDataReport report() {
		return (ClassBCSStaticDataReport) message;
	}

	boolean partB() {
		return num(report().getPartNumber()) == 1;
	}

	public int part_number() { return num(report().getPartNumber()); }
	public String name() { return report().getShipName(); }
	public String callsign() { return report().getCallsign(); }
	public int ship_type() { return partB() ? bits(40, 48) : 0; }
	public int dim_bow() { return num(report().getToBow()); }
	public int dim_stern() { return num(report().getToStern()); }
	public int dim_port() { return num(report().getToPort()); }
	public int dim_starboard() { return num(report().getToStarboard()); }
	public int spare() { return partB() ? bits(162, 168) : 0; }
}

// Stand-in for com.aisparser.Message5 of the aisparser library (not served): static and voyage
// data, read from the served decoder's ShipAndVoyageData.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.ShipAndVoyageData;

public class Message5 extends Messages {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, ShipAndVoyageData.class);
	}

	ShipAndVoyageData report() {
		return (ShipAndVoyageData) message;
	}

	public int version() { return bits(38, 40); }
	public long imo() { return report().getImo().getIMO(); }
	public String callsign() { return report().getCallsign(); }
	public String name() { return report().getShipName(); }
	public int ship_type() { return bits(232, 240); }
	public int dim_bow() { return num(report().getToBow()); }
	public int dim_stern() { return num(report().getToStern()); }
	public int dim_port() { return num(report().getToPort()); }
	public int dim_starboard() { return num(report().getToStarboard()); }
	public int pos_type() { return bits(270, 274); }
	/** Packed: month << 16, day << 11, hour << 6, minute. */
	public long eta() { return bits(274, 294); }
	/** 1/10 metre. */
	public int draught() { return num(report().getRawDraught()); }
	public String dest() { return report().getDestination(); }
	public int dte() { return flag(report().getDataTerminalReady()); }
	public int spare() { return bits(423, 424); }
}

// Stand-in for com.aisparser.Message21 of the aisparser library (not served): aid-to-navigation
// report, read from the served decoder's AidToNavigationReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.AidToNavigationReport;

public class Message21 extends Messages {
	public void parse(Sixbit six) throws AISMessageException, SixbitsExhaustedException {
		parse(six, AidToNavigationReport.class);
	}

	AidToNavigationReport report() {
		return (AidToNavigationReport) message;
	}

	public int aton_type() { return report().getAidType().getCode(); }
	public String name() { return report().getName(); }
	public int pos_acc() { return flag(report().getPositionAccurate()); }
	/** 1/10000 minute. */
	public long longitude() { return signedBits(164, 192); }
	public long latitude() { return signedBits(192, 219); }
	public int dim_bow() { return num(report().getToBow()); }
	public int dim_stern() { return num(report().getToStern()); }
	public int dim_port() { return num(report().getToPort()); }
	public int dim_starboard() { return num(report().getToStarboard()); }
	public int pos_type() { return bits(249, 253); }
	public int utc_sec() { return report().getSecond(); }
	public int off_position() { return flag(report().getOffPosition()); }
	/** The AtoN status bits. */
	public int regional() { return bits(report().getAtoNStatus()); }
	public int raim() { return flag(report().getRaimFlag()); }
	public int virtual() { return flag(report().getVirtualAid()); }
	public int assigned() { return flag(report().getAssignedMode()); }
	public int spare1() { return num(report().getSpare1()); }
	public int spare2() { return num(report().getSpare2()); }
	/** null when the message has no name extension. */
	public String name_ext() {
		String ext = report().getNameExtension();
		return ext == null || ext.isEmpty() ? null : ext;
	}
}

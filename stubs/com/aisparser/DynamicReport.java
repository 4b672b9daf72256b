// Part of the stand-in for the aisparser library (not served): the getters that its position
// reports (Message1, 2, 3, 9, 18 and 19) share, read from the served decoder's DynamicDataReport.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.DynamicDataReport;

abstract class DynamicReport extends Messages {
	private DynamicDataReport dynamic() {
		return (DynamicDataReport) message;
	}

	/** 1/10 knot (whole knots in Message9). */
	public int sog() { return dynamic().getRawSpeedOverGround(); }
	public int pos_acc() { return flag(dynamic().getPositionAccuracy()); }
	/** 1/10000 minute. */
	public long longitude() { return dynamic().getRawLongitude(); }
	public long latitude() { return dynamic().getRawLatitude(); }
	/** 1/10 degree. */
	public int cog() { return dynamic().getRawCourseOverGround(); }
}

// Stand-in for com.aisparser.SixbitsExhaustedException of the aisparser library (not served):
// declared by parse for a payload too short for its fields (the served decoder checks lengths when Vdm assembles the message, so a short payload is reported there).
package com.aisparser;

public class SixbitsExhaustedException extends Exception {
	public SixbitsExhaustedException(String message) {
		super(message);
	}
}

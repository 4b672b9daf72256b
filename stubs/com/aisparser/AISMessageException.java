// Stand-in for com.aisparser.AISMessageException of the aisparser library (not served):
// thrown by parse when the assembled message is not of the parsed type.
package com.aisparser;

public class AISMessageException extends Exception {
	public AISMessageException(String message) {
		super(message);
	}
}

// Stand-in for com.aisparser.StartNotFoundException of the aisparser library (not served):
// thrown by Vdm.add when the line holds no '!' or '$' start.
package com.aisparser;

public class StartNotFoundException extends Exception {
	public StartNotFoundException(String message) {
		super(message);
	}
}

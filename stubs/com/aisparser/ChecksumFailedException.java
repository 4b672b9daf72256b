// Stand-in for com.aisparser.ChecksumFailedException of the aisparser library (not served):
// thrown by Vdm.add when the *hh checksum is missing, malformed or wrong.
package com.aisparser;

public class ChecksumFailedException extends Exception {
	public ChecksumFailedException(String message) {
		super(message);
	}
}

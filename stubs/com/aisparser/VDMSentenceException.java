// Stand-in for com.aisparser.VDMSentenceException of the aisparser library (not served):
// thrown by Vdm.add for a malformed VDM/VDO sentence, parts out of order, or a payload the decoder rejects.
package com.aisparser;

public class VDMSentenceException extends Exception {
	public VDMSentenceException(String message) {
		super(message);
	}
}

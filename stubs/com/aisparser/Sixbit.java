// Stand-in for com.aisparser.Sixbit of the aisparser library (not served). There it is the 6-bit
// payload reader handed to MessageN.parse; here it carries the message that the served decoder
// (dk.tbsalling:aismessages) made of the payload Vdm assembled.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.AISMessage;

public class Sixbit {
	final AISMessage message;

	Sixbit(AISMessage message) {
		this.message = message;
	}
}

// Stand-in for com.aisparser.Vdm of the aisparser library (not served): takes whole !AIVDM/!AIVDO
// lines, checks the start and the *hh checksum, assembles multi-part messages by sequence id and
// hands the complete message to the served decoder (dk.tbsalling:aismessages); sixbit() carries it.
package com.aisparser;

import dk.tbsalling.aismessages.ais.messages.AISMessage;
import dk.tbsalling.aismessages.nmea.messages.NMEAMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vdm {
	private final Map<String, List<NMEAMessage>> partial = new HashMap<String, List<NMEAMessage>>();
	private Sixbit sixbit;

	/** 0 when a message is complete, 1 when more parts are needed. */
	public int add(String line) throws ChecksumFailedException, StartNotFoundException, VDMSentenceException {
		line = line.trim();
		int start = line.indexOf('!');
		if (start < 0)
			start = line.indexOf('$');
		if (start < 0)
			throw new StartNotFoundException("no start character in " + line);
		int star = line.indexOf('*', start);
		if (star < 0 || line.length() < star + 3)
			throw new ChecksumFailedException("no checksum in " + line);
		int hi = Character.digit(line.charAt(star + 1), 16), lo = Character.digit(line.charAt(star + 2), 16);
		int sum = 0;
		for (int i = start + 1; i < star; i++)
			sum ^= line.charAt(i);
		if (hi < 0 || lo < 0 || sum != hi * 16 + lo)
			throw new ChecksumFailedException("bad checksum in " + line);

		String[] f = line.substring(start, star).split(",", -1);
		if (f.length != 7 || !(f[0].endsWith("VDM") || f[0].endsWith("VDO")))
			throw new VDMSentenceException("not a VDM sentence: " + line);
		int count, num;
		try {
			count = Integer.parseInt(f[1]);
			num = Integer.parseInt(f[2]);
		} catch (NumberFormatException e) {
			throw new VDMSentenceException("bad part numbers in " + line);
		}
		if (count < 1 || num < 1 || num > count)
			throw new VDMSentenceException("bad part numbers in " + line);
		NMEAMessage nmea;
		try {
			nmea = NMEAMessage.fromString(line.substring(start, star + 3));
		} catch (RuntimeException e) {
			throw new VDMSentenceException(e.getMessage());
		}

		String seq = f[3];
		List<NMEAMessage> parts = partial.get(seq);
		if (num == 1) {
			parts = new ArrayList<NMEAMessage>();
			partial.put(seq, parts);
		} else if (parts == null || parts.size() != num - 1) {
			partial.remove(seq);
			throw new VDMSentenceException("part " + num + " of " + count + " out of order: " + line);
		}
		parts.add(nmea);
		if (num < count)
			return 1;
		partial.remove(seq);
		try {
			sixbit = new Sixbit(AISMessage.create(parts.toArray(new NMEAMessage[0])));
		} catch (RuntimeException e) {
			throw new VDMSentenceException(e.getMessage());
		}
		return 0;
	}

	/** Type of the last complete message. */
	public int msgid() {
		return sixbit.message.getMessageType().getCode();
	}

	public Sixbit sixbit() {
		return sixbit;
	}
}

package net.sf.marineapi.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.AIVDMSentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.VWRSentence;
import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

import org.junit.Test;

/** The marineapi 0.5.1 members added in stubs/, as NavigationServiceThread uses them. */
public class MarineApiStubsTest {

	private static final String AIS = "!AIVDM,1,1,,A,13u?etPv2;0n:dDPwUM1U1Cb069D,0*24";

	@Test
	public void vwrAivdmAndMtwLinesReachTheListenerUnderTheirIds() throws Exception {
		String lines = "$IIVWR,045.0,L,12.6,N,6.5,M,23.3,K*52\r\n" + AIS + "\r\n$IIMTW,17.5,C*10\r\n";
		final Map<SentenceId, Sentence> read = new ConcurrentHashMap<SentenceId, Sentence>();
		final CountDownLatch latch = new CountDownLatch(3);
		SentenceReader reader = new SentenceReader(new ByteArrayInputStream(lines.getBytes("US-ASCII")));
		// As NavigationServiceThread.sentenceRead: the id of the sentence names the enum constant.
		reader.addSentenceListener(new SentenceListener() {
			public void sentenceRead(SentenceEvent event) {
				read.put(SentenceId.valueOf(event.getSentence().getSentenceId()), event.getSentence());
				latch.countDown();
			}
			public void readingStarted() {}
			public void readingPaused() {}
			public void readingStopped() {}
		}, "DISPATCH_ALL");
		reader.start();
		try {
			assertTrue(latch.await(5, TimeUnit.SECONDS));
		} finally {
			reader.stop();
		}
		VWRSentence vwr = (VWRSentence) read.get(SentenceId.VWR);
		assertEquals(45.0, vwr.getAngle(), 1e-9);
		assertEquals('L', vwr.getSide());
		assertEquals(12.6, vwr.getSpeedKnots(), 1e-9);
		assertEquals(AIS, ((AIVDMSentence) read.get(SentenceId.AIVDM)).getAIS_NMEA());
		MTWSentence mtw = (MTWSentence) read.get(SentenceId.MTW);
		assertEquals('C', mtw.getUnit());
		assertEquals(17.5, mtw.getTemperature(), 1e-9);
	}

	@Test
	public void distanceToCountsTheHemispheres() {
		Position norte = new Position(1, CompassPoint.NORTH, 0, CompassPoint.EAST);
		Position sur = new Position(1, CompassPoint.SOUTH, 0, CompassPoint.EAST);
		assertEquals(2 * 111120.0, norte.distanceTo(sur), 1.0);
		Position oeste = new Position(0, CompassPoint.NORTH, 1, CompassPoint.WEST);
		Position este = new Position(0, CompassPoint.NORTH, 1, CompassPoint.EAST);
		assertEquals(2 * 111120.0, oeste.distanceTo(este), 1.0);
	}

	@Test
	public void googleDegreesAreNegativeSouthAndWest() {
		Position p = new Position(0.5, CompassPoint.SOUTH, 3.25, CompassPoint.WEST);
		assertEquals(-0.5, p.toLatitudGoogle(), 0);
		assertEquals(-3.25, p.toLongitudGoogle(), 0);
	}
}

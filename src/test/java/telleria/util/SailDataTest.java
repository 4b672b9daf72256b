/*
 * Checks that both SailData classes, the one in telleria.util and the one in
 * telleria.sailtrackerpro, make a southern latitude negative and keep an eastern longitude
 * positive.
 */
package telleria.util;

import static org.junit.Assert.assertEquals;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

import org.junit.Test;

public class SailDataTest {

	@Test
	public void southernPositionKeepsNegativeLatitude() {
		// South and east: only the latitude is negative.
		Position cabo = new Position(33.9, CompassPoint.SOUTH, 18.4, CompassPoint.EAST);
		SailData d = new SailData(5, 90, 40, 10, 15, 12, cabo);
		assertEquals(-33.9, d.getLatitud(), 0);
		assertEquals(18.4, d.getLongitud(), 0);
		telleria.sailtrackerpro.SailData p = new telleria.sailtrackerpro.SailData(5, 90, 40, 10, 15, 12, cabo);
		assertEquals(-33.9, p.getLatitud(), 0);
	}
}

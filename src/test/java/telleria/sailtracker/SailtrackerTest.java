package telleria.sailtracker;

import static org.junit.Assert.assertEquals;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

import org.junit.Test;

public class SailtrackerTest {

	@Test
	public void rumboAcrossHemispheresAndNorth() {
		// 1°S 1°W to 1°N 1°E is north-east; magnitudes alone would make it the same point.
		Position sw = new Position(1, CompassPoint.SOUTH, 1, CompassPoint.WEST);
		// Signs come from the hemispheres. With magnitudes alone the two points would be the same.
		assertEquals(45, Sailtracker.RumboAwaypoint(sw, Sailtracker.newWaypoint("NE", 1, 1)), 0.1);
		// Just west of due north stays near 360, not near 0.
		Position origen = new Position(0, CompassPoint.NORTH, 0, CompassPoint.EAST);
		assertEquals(359.43, Sailtracker.RumboAwaypoint(origen, Sailtracker.newWaypoint("N", 1, -0.01)), 0.01);
		// A null position gives -1.
		assertEquals(-1, Sailtracker.RumboAwaypoint(null, Sailtracker.newWaypoint("N", 1, 0)), 0);
	}

	@Test
	public void anguloAcrossNorth() {
		// Signed shortest turn across north: 350 to 10 is +20, and the reverse is -20.
		assertEquals(20, Sailtracker.anguloAWaypoint(350, 10), 1e-9);
		assertEquals(-20, Sailtracker.anguloAWaypoint(10, 350), 1e-9);
		assertEquals(180, Sailtracker.anguloAWaypoint(90, 270), 1e-9);
	}

	@Test
	public void vmgSign() {
		assertEquals(5 * Math.cos(Math.toRadians(20)), Sailtracker.vmg(5, 350, 10), 1e-9);
		// Sailing directly away from the bearing gives negative VMG: 5 × cos 180 = -5.
		assertEquals(-5, Sailtracker.vmg(5, 180, 0), 1e-9);
	}
}

/*
 * Saves one AIS target twice to AISBD and loads it into a new target with the same MMSI, checking
 * every stored field. It also checks that only one row exists, that the listing by AIS type
 * returns the position, and that no cursor opened inside AISBD.contains was left open.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class AISBDTest {
	@Test
	public void savedTargetComesBack() {
		AISBD db = new AISBD(RuntimeEnvironment.getApplication());
		AISTarget t = new AISTarget(369190000L);
		// The trailing @ padding must not come back: the loaded name is compared without it.
		t.setName("MT.MITCHELL@@@@");
		t.setLongitudeLatitude(-122.5, 47.75);
		t.draught = 60;
		t.dimBow = 90;
		t.dimStern = 80;
		t.dimPort = 10;
		t.dimStarboard = 12;
		t.shipType = 70;
		t.imo = 6710932L;
		t.callsign = "WDA9674";
		t.lastSeen = 1700000000123L;
		t.saveTo(db);
		// The second save with a new draught must update the same row, so the count stays 1 and 75
		// comes back.
		t.draught = 75;
		t.saveTo(db);

		AISTarget back = new AISTarget(369190000L);
		back.loadDatafromAISBD(db);
		assertEquals("MT.MITCHELL", back.getName());
		assertEquals(47.75, back.getLatitude(), 0);
		assertEquals(-122.5, back.getLongitude(), 0);
		assertEquals(75, back.draught);
		assertEquals(90, back.dimBow);
		assertEquals(80, back.dimStern);
		assertEquals(10, back.dimPort);
		assertEquals(12, back.dimStarboard);
		assertEquals(70, back.shipType);
		assertEquals(6710932L, back.imo);
		assertEquals("WDA9674", back.callsign);
		assertEquals(1700000000123L, back.lastSeen);
		// tipo is never set here, so loading must supply the vessel type.
		assertEquals(AISTarget.AISTypeVessel, back.tipo);

		assertEquals(1, db.getAllRowsAsArrays().size());
		AISTarget listed = db.getAllRowsAsArraysByAisType(AISTarget.AISTypeVessel).get(0);
		assertEquals(47.75, listed.getLatitude(), 0);
		assertEquals(-122.5, listed.getLongitude(), 0);
		// the cursors contains() opened for each save and load are closed
		for (Throwable abierto : ShadowCloseGuard.getErrors())
			for (StackTraceElement e : abierto.getStackTrace())
				assertFalse(e.toString(), e.getClassName().equals(AISBD.class.getName()) && e.getMethodName().equals("contains"));
		// Each ShadowCloseGuard error carries the stack of where an unclosed resource was opened;
		// any frame in AISBD.contains fails the test.
		db.close();
	}
}

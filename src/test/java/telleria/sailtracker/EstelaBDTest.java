/*
 * Stores three track rows out of time order and checks that EstelaBD reads them back sorted by
 * time, that getRowsFromTime includes its bound, and that deleteOldEntries removes the oldest
 * rows.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EstelaBDTest {

	private static double tiempo(ArrayList<TreeMap> filas, int i) {
		return (Double) filas.get(i).get("Time");
	}

	@Test
	public void timeOrderAndTrimming() {
		EstelaBD estela = new EstelaBD(RuntimeEnvironment.getApplication());
		estela.openWritable();
		double t0 = 1.7e12;
		// Times are added as +3000, +1000, +2000, so any sorted result comes from the queries.
		estela.addRow(t0 + 3000, -33.9, 18.4, 6, 90, 12, 15, 40, 10);
		estela.addRow(t0 + 1000, -33.8, 18.5, 5, 80, 11, 15, 40, 10);
		estela.addRow(t0 + 2000, -33.7, 18.6, 4, 70, 10, 15, 40, 10);

		ArrayList<TreeMap> filas = estela.getAllRowsAsArrays();
		assertEquals(t0 + 1000, tiempo(filas, 0), 0);
		assertEquals(t0 + 3000, tiempo(filas, 2), 0);
		assertEquals(-33.8, (Double) filas.get(0).get("Lat"), 0);

		// The bound is inclusive: +2000 and +3000 both come back.
		filas = estela.getRowsFromTime(t0 + 2000);
		assertEquals(2, filas.size());
		assertEquals(t0 + 2000, tiempo(filas, 0), 0);

		// Removing the two oldest leaves only +3000.
		estela.deleteOldEntries(2);
		assertEquals(1, estela.count());
		assertEquals(t0 + 3000, tiempo(estela.getAllRowsAsArrays(), 0), 0);
		estela.close();
	}
}

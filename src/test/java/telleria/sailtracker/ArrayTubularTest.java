/*
 * Checks that ArrayTubular keeps only its newest elements up to its capacity, in the order they
 * were added, and that its iterator fails fast when the list changes during iteration.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.junit.Test;

public class ArrayTubularTest {

	@Test
	public void keepsLastN() {
		ArrayTubular<Integer> tubo = new ArrayTubular<Integer>(3);
		for (int i = 1; i <= 5; i++)
			tubo.add(i);
		// With capacity 3, adding 1 to 5 drops 1 and 2.
		assertEquals(Arrays.asList(3, 4, 5), new ArrayList<Integer>(tubo));
		tubo.clear();
		assertTrue(tubo.isEmpty());
	}

	@Test(expected = ConcurrentModificationException.class)
	public void iteratorFailsFast() {
		ArrayTubular<Integer> tubo = new ArrayTubular<Integer>(3);
		tubo.add(1);
		tubo.add(2);
		Iterator<Integer> it = tubo.iterator();
		it.next();
		// Adding after the iterator was made makes the next call to next throw.
		tubo.add(3);
		it.next();
	}
}

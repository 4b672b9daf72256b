package telleria.sailtracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void resources() {
		assertEquals("localhost", RuntimeEnvironment.getApplication().getString(R.string.URL_NMEA));
		assertEquals(2131165185, R.raw.beep7long);
	}
}

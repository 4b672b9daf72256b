/*
 * Decodes sample AIVDM sentences and checks what AISTarget takes from them. Each test adds the
 * sentences to a Vdm, reads its message id, parses the six-bit payload with the matching message
 * class and passes that to the matching updateFrom method. In these tests vdm.add returns 1 while
 * a multi-part message waits for its next part and 0 once a message is complete. Speeds and
 * courses are kept in AIS tenths.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;

import com.aisparser.Message1;
import com.aisparser.Message18;
import com.aisparser.Message19;
import com.aisparser.Message21;
import com.aisparser.Message24;
import com.aisparser.Message5;
import com.aisparser.Vdm;

import net.sf.marineapi.nmea.util.CompassPoint;

import org.junit.Test;

/** Public example AIVDM sentences decoded through Vdm and MessageN into an AISTarget. */
public class AISTargetTest {
	/**
	 * JUnit makes a new test instance for each test method, so no part of one test's sentences is
	 * left in the next test's Vdm.
	 */
	private final Vdm vdm = new Vdm();

	@Test
	public void classAPositionReport() throws Exception {
		// 0 means the single-part message is complete and ready for msgid and sixbit.
		assertEquals(0, vdm.add("!AIVDM,1,1,,A,15RTgt0PAso;90TKcjM8h6g208CQ,0*4A"));
		assertEquals(1, vdm.msgid());
		Message1 m = new Message1();
		m.parse(vdm.sixbit());
		AISTarget t = new AISTarget(m.userid());
		t.updateFrom_Message1(m);
		assertEquals(371798000L, t.mmsi);
		assertEquals(48.381634, t.getLatitude(), 1e-6);
		assertEquals(-123.395384, t.getLongitude(), 1e-6);
		assertEquals(CompassPoint.WEST, t.getPosition().getLonHemisphere());
		// Raw tenths: 123 is 12.3 kn and 2240 is 224.0 degrees.
		assertEquals(123, t.sog);
		assertEquals(2240, t.cog);
		assertEquals(215, t.trueHeading);
		assertEquals("Under way using engine", t.getEstadoNavegacion());
	}

	@Test
	public void twoPartStaticAndVoyageData() throws Exception {
		// The first of two parts returns 1, so the message is not ready until part 2 is added.
		assertEquals(1, vdm.add("!AIVDM,2,1,3,B,55P5TL01VIaAL@7WKO@mBplU@<PDhh000000001S;AJ::4A80?4i@E53,0*3E"));
		assertEquals(0, vdm.add("!AIVDM,2,2,3,B,1@0000000000000,2*55"));
		assertEquals(5, vdm.msgid());
		Message5 m = new Message5();
		m.parse(vdm.sixbit());
		AISTarget t = new AISTarget(m.userid());
		t.updateFrom_Message5(m);
		assertEquals(369190000L, t.mmsi);
		assertEquals("MT.MITCHELL", t.getName());
		assertEquals("WDA9674", t.callsign);
		assertEquals(6710932L, t.imo);
		assertEquals(90, t.dimBow);
		assertEquals(90, t.dimStern);
		assertEquals(10, t.dimPort);
		assertEquals(10, t.dimStarboard);
		// AIS gives draught in tenths of a metre, so 60 is 6.0 m.
		assertEquals(60, t.draught);
		assertEquals("SEATTLE", t.destination);
	}

	@Test
	public void classBPositionReport() throws Exception {
		assertEquals(0, vdm.add("!AIVDM,1,1,,A,B52K>;h00Fc>jpUlNV@ikwpUoP06,0*4C"));
		assertEquals(18, vdm.msgid());
		Message18 m = new Message18();
		m.parse(vdm.sixbit());
		AISTarget t = new AISTarget(m.userid());
		t.updateFrom_Message18(m);
		// A type 18 report must mark the target as class B.
		assertEquals(AISTarget.AISClassB, t.classType);
		assertEquals(40.68454, t.getLatitude(), 1e-5);
		assertEquals(-74.072136, t.getLongitude(), 1e-5);
		assertEquals(1, t.sog);
		assertEquals(796, t.cog);
		// type 19, extended class B, at 4.0 kn: its 10-bit SOG field is read whole
		assertEquals(0, vdm.add("!AIVDM,1,1,,A,C5N7KvP0:?tRkh6<v@0p@eg0`:Va0LBL:`::L0000000B0D2Q12P,0*65"));
		Message19 m19 = new Message19();
		m19.parse(vdm.sixbit());
		t.updateFrom_Message19(m19);
		// 40 tenths is the 4.0 kn named above.
		assertEquals(40, t.sog);
	}

	@Test
	public void aidToNavigationWithNameExtension() throws Exception {
		assertEquals(1, vdm.add("!AIVDM,2,1,5,B,E1mg=5J1T4W0h97aRh6ba84<h2d;W:Te=eLvH50```q,0*46"));
		assertEquals(0, vdm.add("!AIVDM,2,2,5,B,:D44QDlp0C1DU00,2*36"));
		Message21 m = new Message21();
		m.parse(vdm.sixbit());
		AISTarget t = new AISTarget(m.userid());
		t.updateFrom_Message21(m);
		// Type 21 must mark the target as an aid to navigation.
		assertEquals(AISTarget.AISTypeAtoN, t.tipo);
		assertEquals("CHINA ROSE MURPHY EX", t.getName());
		// The name extension is kept apart from the 20-character name.
		assertEquals("PRESS ALERT", t.getName_ext());
		assertEquals("Cardinal Mark N", t.getStringAton_type());
		assertEquals(47.92062, t.getLatitude(), 1e-5);
		assertEquals(-122.698586, t.getLongitude(), 1e-5);
		assertEquals(5, t.dimBow);
	}

	@Test
	public void classBStaticDataParts() throws Exception {
		// part B (type 36, call sign, 12 x 4 m) then part A (the name alone): B's fields stay
		assertEquals(0, vdm.add("!AIVDM,1,1,,A,H3EgJ>TT123000051ijkl00`7224,0*58"));
		Message24 b = new Message24();
		b.parse(vdm.sixbit());
		AISTarget t = new AISTarget(b.userid());
		t.updateFrom_Message24(b);
		assertEquals(0, vdm.add("!AIVDM,1,1,,A,H3EgJ>P58@Thh40000000000000,2*44"));
		Message24 a = new Message24();
		a.parse(vdm.sixbit());
		// Updating from part A must not clear the call sign, type and size that part B set.
		t.updateFrom_Message24(a);
		assertEquals("ARDILLA", t.getName());
		assertEquals("EA1234", t.callsign);
		assertEquals(36, t.shipType);
		// Bow 5 plus stern 7 gives the 12 m length, and port 2 plus starboard 2 the 4 m beam.
		assertEquals(5, t.dimBow);
		assertEquals(7, t.dimStern);
		assertEquals(2, t.dimPort);
		assertEquals(2, t.dimStarboard);
	}
}

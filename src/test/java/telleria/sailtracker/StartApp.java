package telleria.sailtracker;

import static telleria.sailtracker.Anfitrion.esperar;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import telleria.standin.IAISServer;
import telleria.standin.NmeaSource;

/**
 * Starts the app as its host runs it (not part of the test suite):
 * mvn -B -ntp test -Dtest=StartApp
 * The NMEA stand-in replays stubs/nmea/replay.nmea on 127.0.0.1, the app connects to it in TCP
 * mode, and each tab's texts are printed and its screenshot saved as target/tab_N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * A fixed port, so binding fails if another program already uses it.
	 */
	static final int PUERTO = 10110;

	@Test
	public void start() throws Exception {
		NmeaSource nmea = new NmeaSource(Paths.get("stubs", "nmea", "replay.nmea"), PUERTO, false, 20);
		nmea.start();
		IAISServer iais = new IAISServer(IAISServiceThread.PORT);
		iais.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// GPS_MODE is stored as an int and the port as a String, the same types the settings
		// screen writes; UDP_BROADCAST is turned off.
		prefs.edit().putInt("GPS_MODE", 0).putString("URL_NMEA", "127.0.0.1").putString("PUERTO_NMEA", "" + PUERTO)
				.putBoolean("UDP_BROADCAST", false).commit();

		Anfitrion anfitrion = new Anfitrion();
		NavigationActivityDrawer activity = anfitrion.arrancar();
		anfitrion.entregarStartService();
		esperar(6000);
		NavigationService s = activity.getRealdataService();
		System.out.println("Connected: " + s.isConected() + "  position: " + s.getPosicion() + "  AIS targets: " + s.getAIS_Targets().size());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Each page gets 2.5 s to settle before its texts and screenshot are taken.
		for (int i = 0; i < 7; i++) {
			pager.setCurrentItem(i, false);
			esperar(2500);
			Fragment f = (Fragment) activity.pagerAdapter.getItem(i);
			StringBuilder sb = new StringBuilder();
			// A fragment whose view is not yet created prints the tab title with no texts.
			if (f.getView() != null) textos(f.getView(), sb);
			System.out.println("== Tab " + i + " " + activity.pagerAdapter.getPageTitle(i) + ":" + sb);
			View decor = activity.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			// The path is relative to the working directory, which is the project root when run
			// from Maven.
			File png = new File("target", "tab_" + i + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   screenshot " + png.getAbsolutePath());
		}
		anfitrion.actividad.pause().stop().destroy();
		nmea.close();
		iais.close();
	}


	/**
	 * Walks the view tree depth-first and skips every view that is not VISIBLE, together with its
	 * children. Only non-empty TextView texts (including subclasses such as Button) are appended.
	 * Newlines are replaced so each tab prints on one line.
	 */
	private static void textos(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) sb.append(" | ").append(t.toString().replace('\n', ' '));
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) textos(g.getChildAt(i), sb);
		}
	}
}

package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Locale;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Waypoint;

/**
 * Static helpers shared by the screens and the service: screen metrics, navigation angles, the
 * polar table axes, the data folder and the share actions.
 */
public class Sailtracker {

	/** True-wind speed bands in knots: the rows of the [13][37] polar tables. */
	public static final int[] speedSteps = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 25, 30};

	/** True-wind angle bands in degrees, 0..180 by 5: the columns of the polar tables. */
	public static final int[] angleSteps = new int[37];
	static {
		// 37 columns: 0, 5, …, 180.
		for (int i = 0; i < angleSteps.length; i++)
			angleSteps[i] = i * 5;
	}

	/** One colour per plotted speed row. */
	public static final String[] polarColors = {"#E6194B", "#3CB44B", "#FFE119", "#4363D8",
			"#F58231", "#911EB4", "#46F0F0", "#F032E6", "#BCF60C", "#008080", "#9A6324", "#000075"};

	public static float convertDpToPixel(float dp, Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// 160 dpi is the dp baseline, e.g. 10 dp at 480 dpi is 30 px.
		return dp * metrics.densityDpi / 160f;
	}

	public static boolean isLarge(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// True for large and xlarge screens.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isXXHDPI(Context ctx) {
		return ctx.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
	}

	/**
	 * Velocity made good towards bearing: speed times the cosine of the angle between course and
	 * bearing, negative when moving away.
	 */
	public static double vmg(double speed, double course, double bearing) {
		// e.g. 6 kn on course 30 towards bearing 90: cos(−60°) = 0.5, so 3 kn.
		return speed * Math.cos(Math.toRadians(course - bearing));
	}

	/** Signed smallest angle from "from" to "to" in degrees, (-180, 180], clockwise positive. */
	public static double anguloAWaypoint(double from, double to) {
		// Java's % keeps the dividend's sign, hence +360. From 350 to 10: −340 → 20. From 10 to
		// 350: 340 → −20.
		double d = ((to - from) % 360 + 360) % 360;
		return d > 180 ? d - 360 : d;
	}

	/** Initial true bearing 0..360 from pos to wp along the great circle; -1 when either is null. */
	public static double RumboAwaypoint(Position pos, Waypoint wp) {
		if (pos == null || wp == null)
			return -1;
		// Signed degrees from the hemisphere letter, south and west negative.
		double lat1 = Math.toRadians(latitud(pos));
		double lat2 = Math.toRadians(latitud(wp));
		double dLon = Math.toRadians(longitud(wp) - longitud(pos));
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		// atan2 gives (−180, 180]. Adding 360 mod 360 maps it to [0, 360), e.g. −90 → 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	private static double latitud(Position p) {
		return p.getLatHemisphere() == CompassPoint.SOUTH ? -p.getLatitude() : p.getLatitude();
	}

	private static double longitud(Position p) {
		return p.getLonHemisphere() == CompassPoint.WEST ? -p.getLongitude() : p.getLongitude();
	}

	/** A waypoint from signed decimal degrees (south and west negative). */
	public static Waypoint newWaypoint(String id, double lat, double lon) {
		// Magnitude plus hemisphere, e.g. lon −3.5 becomes 3.5 W. Zero counts as north or east.
		return new Waypoint(id, Math.abs(lat), lat < 0 ? CompassPoint.SOUTH : CompassPoint.NORTH,
				Math.abs(lon), lon < 0 ? CompassPoint.WEST : CompassPoint.EAST);
	}

	/** Sessions, routes and polars all live in the app's folder on external storage. */
	public static File getDataFile(Context ctx, String name) {
		// If getExternalFilesDir returns null, new File(null, name) is just the bare name.
		return new File(ctx.getExternalFilesDir(null), name);
	}

	/** The names in the data folder, or null when external storage is not available. */
	public static String[] listDataFiles(Context ctx) {
		if (!isExternalStorageReady(ctx))
			return null;
		// File.list returns null on an I/O error.
		return ctx.getExternalFilesDir(null).list();
	}

	public static boolean isExternalStorageReady(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		return dir != null && dir.canWrite();
	}

	public static void WarningDialog(Context ctx, String title, String message) {
		showDialog(ctx, title, message, android.R.drawable.ic_dialog_info);
	}

	public static void ErrorDialog(Context ctx, String title, String message) {
		showDialog(ctx, title, message, android.R.drawable.ic_dialog_alert);
	}

	private static void showDialog(Context ctx, String title, String message, int icon) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Writes the route as a KML line in the cache folder (not the data folder, whose files are
	 * listed as sessions) and offers it to other apps. A null route gives a KML without the line.
	 */
	public static void enviarKML(Activity activity, String fichero, LinkedList<telleria.util.SailData> puntos) {
		File file = new File(shareDir(activity), fichero + ".kml");
		try {
			PrintWriter out = new PrintWriter(file, "UTF-8");
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
			out.println("<name>" + fichero + "</name>");
			if (puntos != null && !puntos.isEmpty()) {
				out.println("<Placemark><name>" + fichero + "</name><LineString><tessellate>1</tessellate><coordinates>");
				for (telleria.util.SailData p : puntos)
					out.println(String.format(Locale.US, "%.6f,%.6f,0", p.getLongitud(), p.getLatitud()));
				out.println("</coordinates></LineString></Placemark>");
			}
			out.println("</Document></kml>");
			out.close();
		} catch (IOException e) {
			ErrorDialog(activity, "ERROR", e.getLocalizedMessage());
			return;
		}
		compartir(activity, file, "application/vnd.google-earth.kml+xml", "Sail Tracker KML: " + fichero);
	}

	/** Draws the graph into a PNG in the cache folder and offers it to other apps. */
	public static void enviarPolarGraph(Activity activity, View graph, String titulo) {
		// A view never laid out gets a square, screen-width layout. A zero-size createBitmap would
		// throw.
		if (graph.getWidth() == 0 || graph.getHeight() == 0) {
			int lado = activity.getResources().getDisplayMetrics().widthPixels;
			graph.measure(View.MeasureSpec.makeMeasureSpec(lado, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(lado, View.MeasureSpec.EXACTLY));
			graph.layout(0, 0, lado, lado);
		}
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		// White background under whatever the graph leaves transparent.
		bitmap.eraseColor(0xffffffff);
		graph.draw(new Canvas(bitmap));
		// Only letters, digits, _ . and - survive, e.g. "Polar 1/2" becomes Polar_1_2.png.
		File file = new File(shareDir(activity), titulo.replaceAll("[^A-Za-z0-9_.-]", "_") + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			ErrorDialog(activity, "ERROR", e.getLocalizedMessage());
			return;
		}
		compartir(activity, file, "image/png", titulo);
	}

	private static File shareDir(Context ctx) {
		File dir = ctx.getExternalCacheDir();
		// Falls back to internal cache when external storage has none.
		return dir != null ? dir : ctx.getCacheDir();
	}

	private static void compartir(Activity activity, File file, String tipo, String asunto) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(tipo);
		intent.putExtra(Intent.EXTRA_SUBJECT, asunto);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, "Send..."));
	}
}

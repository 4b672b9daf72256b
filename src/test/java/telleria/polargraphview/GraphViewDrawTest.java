/*
 * Renders graph views off-screen with Robolectric's native graphics and checks the result pixel by
 * pixel. The drawing helper gives a view an exact size, lays it out and draws it into an ARGB
 * bitmap. The series helper builds data from flat x,y pairs. The line-graph test then scans one
 * column for the first red pixel, and the polar test compares the average position of all pixels
 * of each series color.
 */
package telleria.polargraphview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import telleria.polargraphview.GraphViewSeries.GraphViewSeriesStyle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewDrawTest {

	/**
	 * EXACTLY specs followed by layout make the view exactly w by h before draw, so the bitmap and
	 * the view share one coordinate space.
	 */
	private static Bitmap dibujar(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	/**
	 * Values are read as x,y pairs; with an odd count the last value is dropped by the integer
	 * division, so 5 values give 2 points.
	 */
	private static GraphViewSeries serie(int color, int grosor, double... xy) {
		GraphViewData[] d = new GraphViewData[xy.length / 2];
		for (int i = 0; i < d.length; i++) d[i] = new GraphViewData(xy[2 * i], xy[2 * i + 1]);
		return new GraphViewSeries("s", new GraphViewSeriesStyle(color, grosor), d);
	}

	/** Depth-tab layering: water (blue fill under 0) above the red depth line, seabed (red fill) below it. */
	@Test
	public void lineGraphDrawsLinesAndFillsBelow() {
		LineGraphView g = new LineGraphView(RuntimeEnvironment.getApplication(), "");
		g.setDrawBackground(true);
		g.addSeries(serie(Color.BLUE, 2, 0, 0, 10, 0));
		GraphViewSeries prof = serie(Color.RED, 6, 0, -1, 10, -1);
		g.addSeries(prof);
		// This series at -10 sets the low end of the y range, which places y = -5 in the middle of
		// 0..-10.
		g.addSeries(serie(Color.TRANSPARENT, 1, 0, -10, 10, -10));
		// The data is replaced after the series was added, so the drawing must use the new y = -5
		// and not the original -1.
		prof.resetData(new GraphViewData[] {new GraphViewData(0, -5), new GraphViewData(10, -5)});
		Bitmap bmp = dibujar(g, 400, 300);

		int x = 200, linea = -1;
		// Scans column 200 from the top and stops at the first exact red pixel; linea stays -1 if
		// there is none.
		for (int y = 0; y < 300 && linea < 0; y++) if (bmp.getPixel(x, y) == Color.RED) linea = y;
		assertTrue("red line drawn", linea > 100 && linea < 200); // y = -5 is mid range of 0..-10
		// Samples 50 px above and 60 px below the line, inside the water band and the seabed band.
		int agua = bmp.getPixel(x, linea - 50), fondo = bmp.getPixel(x, linea + 60);
		assertTrue(Color.alpha(agua) > 0 && Color.blue(agua) > Color.red(agua));
		assertTrue(Color.alpha(fondo) > 0 && Color.red(fondo) > Color.blue(fondo));
	}

	/** Radius is speed and the angle runs from 0 (up) to 90 (right): a 10 kn arc near 90 and a 5 kn arc near 0. */
	@Test
	public void polarGraphDrawsSpeedAgainstAngle() {
		PolarGraphView g = new PolarGraphView(RuntimeEnvironment.getApplication(), "Polar");
		g.addSeries(serie(Color.GREEN, 4, 85, 10, 90, 10, 95, 10));
		g.addSeries(serie(Color.BLUE, 4, 0, 5, 5, 5, 10, 5));
		Bitmap bmp = dibujar(g, 400, 400);

		float[] verde = centro(bmp, Color.GREEN), azul = centro(bmp, Color.BLUE);
		assertTrue(verde[2] > 0 && azul[2] > 0);
		assertTrue("5 kn arc above and left of the 10 kn arc", azul[1] < verde[1] && azul[0] < verde[0]);
		// The 10 kn arc near 90 sits about R to the right of the centre, and the 5 kn arc near 0
		// about R/2 above it, so dy/dx is about (R/2)/R = 0.5.
		float razon = (verde[1] - azul[1]) / (verde[0] - azul[0]); // about 0.5 R / R
		assertTrue("ratio " + razon, razon > 0.4f && razon < 0.65f);
	}

	/**
	 * Returns mean x, mean y and the match count. With no match, n is 0 and both means are NaN, so
	 * the count check in the test is what reports it.
	 */
	private static float[] centro(Bitmap bmp, int color) {
		float sx = 0, sy = 0, n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) == color) { sx += x; sy += y; n++; }
		return new float[] {sx / n, sy / n, n};
	}
}

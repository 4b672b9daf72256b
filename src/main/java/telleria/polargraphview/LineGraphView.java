/*
 * Each drawGraph call first scans every point of every series for the x and y ranges, then builds
 * the y labels and, unless fixed labels were set, the x labels. From the widest y label it sizes
 * the plot rectangle, draws the grid and labels, then maps each series onto the rectangle. The one
 * path field is reset and reused for every series, and the shared paint from GraphView is left in
 * FILL style afterwards.
 */
package telleria.polargraphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws each series as a line over x and y ranges fitted to the minimum and maximum of all
 * series, with y labels on the left and x labels below; with setDrawBackground(true) the area
 * under each line is filled in a translucent shade of its colour.
 */
public class LineGraphView extends GraphView {

	private boolean drawBackground = false;
	private String[] horizontalLabels;
	private final Path path = new Path();

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	/** Labels spread evenly from the left to the right edge, in place of the x values. */
	public void setHorizontalLabels(String[] horizontalLabels) {
		this.horizontalLabels = horizontalLabels;
	}

	@Override
	void drawGraph(Canvas canvas, RectF area) {
		// The sentinels let the first point set both ends of each range; if no point exists at
		// all, minX stays above maxX.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.x);
				maxX = Math.max(maxX, d.x);
				minY = Math.min(minY, d.y);
				maxY = Math.max(maxY, d.y);
			}
		}
		// Reached with no series or only empty ones, so the grid is drawn over 0..1 on both axes.
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		// A single value or all-equal values would give a zero span and a division by zero in the
		// point mapping; all y equal to 5 gives the range 5..6.
		if (maxX == minX) maxX = minX + 1;
		if (maxY == minY) maxY = minY + 1;

		int numV = graphViewStyle.numVerticalLabels;
		String[] etiquetasY = new String[numV];
		float anchoEtiquetas = 0;
		for (int i = 0; i < numV; i++) {
			// Labels run top to bottom, from maxY down to minY; with minY 0, maxY 10 and 5 labels
			// they are 10, 7.5, 5, 2.5 and 0.
			etiquetasY[i] = formatLabel(maxY - (maxY - minY) * i / (numV - 1), false);
			anchoEtiquetas = Math.max(anchoEtiquetas, paint.measureText(etiquetasY[i]));
		}
		String[] etiquetasX = horizontalLabels;
		if (etiquetasX == null) {
			etiquetasX = new String[graphViewStyle.numHorizontalLabels];
			for (int i = 0; i < etiquetasX.length; i++) {
				// Math.max(1, ...) keeps a single label at minX instead of dividing by zero.
				etiquetasX[i] = formatLabel(minX + (maxX - minX) * i / Math.max(1, etiquetasX.length - 1), true);
			}
		}

		float sep = textSize / 2;
		// The left margin holds the widest y label plus two gaps of half the text size; the bottom
		// keeps room for the x labels.
		RectF plot = new RectF(area.left + anchoEtiquetas + sep * 2, area.top + textSize,
				area.right - textSize * 1.5f, area.bottom - textSize * 1.5f);
		// A view too small for the labels draws nothing.
		if (plot.width() <= 0 || plot.height() <= 0) return;

		// Grid and labels.
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < numV; i++) {
			float y = plot.top + plot.height() * i / (numV - 1);
			paint.setColor(Color.argb(90, 128, 128, 128));
			canvas.drawLine(plot.left, y, plot.right, y, paint);
			paint.setColor(COLOR_EJES);
			canvas.drawText(etiquetasY[i], plot.left - sep, y + textSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < etiquetasX.length; i++) {
			float x = etiquetasX.length == 1 ? plot.centerX()
					: plot.left + plot.width() * i / (etiquetasX.length - 1);
			paint.setColor(Color.argb(90, 128, 128, 128));
			canvas.drawLine(x, plot.top, x, plot.bottom, paint);
			// A null entry in fixed labels keeps its grid line but draws no text.
			if (etiquetasX[i] != null) {
				paint.setColor(COLOR_EJES);
				canvas.drawText(etiquetasX[i], x, plot.bottom + textSize * 1.2f, paint);
			}
		}

		// Series, in the order added.
		for (GraphViewSeries s : series) {
			if (s.values.length == 0) continue;
			path.reset();
			float primeraX = 0, ultimaX = 0;
			for (int i = 0; i < s.values.length; i++) {
				// Linear mapping, for example x 90 in a range of 0..180 over a plot 300 px wide
				// from left 50 lands at 200.
				float x = (float) (plot.left + (s.values[i].x - minX) / (maxX - minX) * plot.width());
				float y = (float) (plot.bottom - (s.values[i].y - minY) / (maxY - minY) * plot.height());
				if (i == 0) {
					path.moveTo(x, y);
					primeraX = x;
				} else {
					path.lineTo(x, y);
				}
				ultimaX = x;
			}
			// The fill copies the line and closes it straight down to the plot bottom at the last
			// and first x, so it covers the area under the line.
			if (drawBackground) {
				Path relleno = new Path(path);
				relleno.lineTo(ultimaX, plot.bottom);
				relleno.lineTo(primeraX, plot.bottom);
				relleno.close();
				int c = s.style.color;
				paint.setStyle(Paint.Style.FILL);
				// The fill keeps the colour at two fifths of its alpha; an opaque colour (255)
				// becomes 102.
				paint.setColor(Color.argb(Color.alpha(c) * 2 / 5, Color.red(c), Color.green(c), Color.blue(c)));
				canvas.drawPath(relleno, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
	}
}

package telleria.polargraphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Polar diagram: each series is a curve of boat speed (y, the radius, in knots) against the
 * true-wind angle (x, in degrees, 0 up to 180 down, drawn on the right of the centre). Speed
 * rings are spaced at a round step fitted to the largest speed of all series, with spokes every
 * 30 degrees.
 */
public class PolarGraphView extends GraphView {

	/**
	 * Steps are tried from the smallest. The first giving at most six rings is used; otherwise
	 * 100.
	 */
	private static final double[] PASOS = {1, 2, 5, 10, 20, 50, 100};
	private final Path path = new Path();

	public PolarGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	void drawGraph(Canvas canvas, RectF area) {
		// The centre sits a margin from the left edge because only the right half circle is drawn.
		// The radius must fit both the width and half the height.
		float margen = textSize * 2;
		float cx = area.left + margen;
		float cy = area.centerY();
		float radio = Math.min(area.width() - margen * 2, area.height() / 2 - margen);
		if (radio <= 0) return;

		double maxV = 0;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				maxV = Math.max(maxV, d.y);
			}
		}
		// With no positive speed, the scale is drawn as if the top speed were 1 knot.
		if (maxV <= 0) maxV = 1;
		double paso = PASOS[PASOS.length - 1];
		for (double p : PASOS) {
			if (maxV / p <= 6) {
				paso = p;
				break;
			}
		}
		// For example, maxV 13.2: 13.2 / 1 and 13.2 / 2 = 6.6 exceed 6, so the step is 5 and the
		// outer ring is 15.
		double maxRadio = Math.ceil(maxV / paso) * paso;

		// Speed rings with their values left of the 0-180 axis.
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.RIGHT);
		// The half-step slack keeps the outer ring despite rounding in the repeated sum.
		for (double v = paso; v <= maxRadio + paso / 2; v += paso) {
			float r = (float) (radio * v / maxRadio);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(120, 128, 128, 128));
			// Starts at -90 (up) and sweeps 180 clockwise, which is the right half.
			canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, 180, false, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLOR_EJES);
			canvas.drawText(formatLabel(v, false), cx - textSize / 3, cy - r + textSize / 3, paint);
		}
		// Spokes every 30 degrees with the angle outside the last ring.
		paint.setTextAlign(Paint.Align.CENTER);
		for (int a = 0; a <= 180; a += 30) {
			double rad = Math.toRadians(a);
			float sin = (float) Math.sin(rad);
			float cos = (float) Math.cos(rad);
			paint.setColor(Color.argb(120, 128, 128, 128));
			// Angle 0 points up and grows clockwise, so x follows sin and y goes up with cos.
			canvas.drawLine(cx, cy, cx + radio * sin, cy - radio * cos, paint);
			paint.setColor(COLOR_EJES);
			float rt = radio + textSize;
			canvas.drawText(a + "\u00ba", cx + rt * sin, cy - rt * cos + textSize / 3, paint);
		}

		// Series, in the order added.
		paint.setStyle(Paint.Style.STROKE);
		for (GraphViewSeries s : series) {
			path.reset();
			for (int i = 0; i < s.values.length; i++) {
				double rad = Math.toRadians(s.values[i].x);
				// The radius is the speed relative to the outer ring, maxRadio.
				float r = (float) (radio * s.values[i].y / maxRadio);
				float x = (float) (cx + r * Math.sin(rad));
				float y = (float) (cy - r * Math.cos(rad));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
	}
}

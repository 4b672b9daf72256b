package telleria.polargraphview;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Base of the graph views: keeps the series, the title, the label formatter and the legend,
 * and zooms (pinch) and pans (drag) the drawing when it is scalable / scrollable. Subclasses
 * draw the axes and the series in drawGraph.
 */
public abstract class GraphView extends View {

	/** Vertical place of the legend box, which sits at the right edge of the view. */
	public enum LegendAlign {
		TOP, MIDDLE, BOTTOM
	}

	static final int COLOR_EJES = Color.GRAY;
	/**
	 * Largest zoom factor. The smallest is 1, so the drawing never shrinks below the view.
	 */
	private static final float ESCALA_MAX = 8f;

	final String title;
	final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	final GraphViewStyle graphViewStyle = new GraphViewStyle();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float textSize;
	private CustomLabelFormatter customLabelFormatter;
	private final DecimalFormat formato = new DecimalFormat("0.##");

	private boolean showLegend = false;
	private LegendAlign legendAlign = LegendAlign.MIDDLE;
	private boolean scalable = false;
	private boolean scrollable = false;
	/**
	 * Zoom factor and pan in pixels. limitarDesplazamiento keeps despX and despY within [size * (1
	 * - escala), 0].
	 */
	private float escala = 1f;
	private float despX = 0f;
	private float despY = 0f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics());
		paint.setTextSize(textSize);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (!scalable) return false;
				// The factor is clamped to 1..8 before the offsets use it, so they scale by the
				// ratio actually applied. For example, with focus x = 100, despX = 0 and zoom
				// going from 1 to 2, despX becomes 100 - 100 * 2 = -100, and drawing point 100
				// lands at -100 + 2 * 100 = 100, still under the finger.
				float nueva = Math.max(1f, Math.min(ESCALA_MAX, escala * detector.getScaleFactor()));
				// Keeps the point under the fingers where it is.
				despX = detector.getFocusX() - (detector.getFocusX() - despX) * nueva / escala;
				despY = detector.getFocusY() - (detector.getFocusY() - despY) * nueva / escala;
				// Set only after the offsets, which need the old factor.
				escala = nueva;
				limitarDesplazamiento();
				invalidate();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!scrollable) return false;
				// distanceX is the previous position minus the new one, so it is subtracted to
				// follow the finger.
				despX -= distanceX;
				despY -= distanceY;
				limitarDesplazamiento();
				invalidate();
				return true;
			}
		});
	}

	public void addSeries(GraphViewSeries serie) {
		series.add(serie);
		invalidate();
	}

	public void removeAllSeries() {
		series.clear();
		invalidate();
	}

	public void setCustomLabelFormatter(CustomLabelFormatter customLabelFormatter) {
		this.customLabelFormatter = customLabelFormatter;
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setLegendAlign(LegendAlign legendAlign) {
		this.legendAlign = legendAlign;
	}

	/** Pinch zoom, from 1x to 8x. */
	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	/** Drag to pan a zoomed graph. */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/** Draws the axes and the series inside area (view coordinates before zoom). */
	abstract void drawGraph(Canvas canvas, RectF area);

	/** The formatter's label, or the plain number when there is no formatter or it returns null. */
	String formatLabel(double value, boolean isValueX) {
		if (customLabelFormatter != null) {
			String label = customLabelFormatter.formatLabel(value, isValueX);
			if (label != null) return label;
		}
		return formato.format(value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = 0;
		// With a null or empty title, no title is drawn and the graph starts at the top.
		if (title != null && title.length() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLOR_EJES);
			paint.setTextAlign(Paint.Align.CENTER);
			// The baseline is at textSize so the title fits on the first line; the graph starts
			// half a line lower.
			canvas.drawText(title, getWidth() / 2f, textSize, paint);
			top = textSize * 1.5f;
		}
		// Only the graph is clipped and transformed. The title before and the legend after restore
		// are not zoomed.
		canvas.save();
		canvas.clipRect(0, top, getWidth(), getHeight());
		// Translate comes before scale, so a drawing point p lands at desp + escala * p.
		canvas.translate(despX, despY);
		canvas.scale(escala, escala);
		drawGraph(canvas, new RectF(0, top, getWidth(), getHeight()));
		canvas.restore();
		if (showLegend && !series.isEmpty()) {
			drawLegend(canvas);
		}
	}

	/**
	 * Box at the right edge with one row per series, in the order added: a sample line in the
	 * series style, then its description.
	 */
	private void drawLegend(Canvas canvas) {
		float margen = textSize / 2;
		float fila = textSize * 1.4f;
		float muestra = textSize * 1.5f;
		float anchoTexto = 0;
		for (GraphViewSeries s : series) {
			anchoTexto = Math.max(anchoTexto, paint.measureText(s.description));
		}
		// Three margins: left of the sample, between the sample and the text, and at the right.
		float ancho = margen * 3 + muestra + anchoTexto;
		float alto = margen * 2 + fila * series.size();
		float left = getWidth() - ancho - margen;
		float top;
		switch (legendAlign) {
		case TOP:
			top = margen;
			break;
		case MIDDLE:
			top = (getHeight() - alto) / 2;
			break;
		default:
			top = getHeight() - alto - margen;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(160, 0, 0, 0));
		canvas.drawRect(left, top, left + ancho, top + alto, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < series.size(); i++) {
			GraphViewSeries s = series.get(i);
			// This is the row centre; a text baseline a third of textSize lower roughly centres
			// the text on it.
			float y = top + margen + fila * i + fila / 2;
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			canvas.drawLine(left + margen, y, left + margen + muestra, y, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(s.description, left + margen * 2 + muestra, y + textSize / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With neither gesture enabled, touches go to the View as usual.
		if (!scalable && !scrollable) return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// A zoomed graph keeps its drags, so a parent pager does not take them.
		if (escala > 1f && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Every event is consumed while a gesture is enabled.
		return true;
	}

	/** Keeps the zoomed drawing covering the whole view. */
	private void limitarDesplazamiento() {
		// For example, at zoom 2 on a 500 px wide view, despX stays in [-500, 0], so the 1000 px
		// drawing always covers 0..500.
		despX = Math.min(0, Math.max(getWidth() * (1 - escala), despX));
		despY = Math.min(0, Math.max(getHeight() * (1 - escala), despY));
	}
}

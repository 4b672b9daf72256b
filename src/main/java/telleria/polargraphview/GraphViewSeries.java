package telleria.polargraphview;

/**
 * A named list of points drawn as one line, with its colour and thickness.
 */
public class GraphViewSeries {

	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style;
		// The array is kept, not copied, so later changes to it show at the next draw.
		this.values = values;
	}

	/** Replaces the points with a copy of values; the graph shows them at its next draw. */
	public void resetData(GraphViewData[] values) {
		// Only the array is copied; the points are shared, and their fields are final.
		this.values = values.clone();
	}
}

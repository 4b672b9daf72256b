package telleria.polargraphview;

/**
 * One point of a series: x and y in the units of the graph (for a polar graph, x is the
 * true-wind angle in degrees and y the boat speed in knots).
 */
public class GraphViewData {
	/**
	 * Read directly by the graphs and fixed once built.
	 */
	final double x;
	final double y;

	public GraphViewData(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

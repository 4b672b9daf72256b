package telleria.polargraphview;

/**
 * Drawing options of a graph.
 */
public class GraphViewStyle {
	int numHorizontalLabels = 5;
	/**
	 * Number of y labels and horizontal grid lines in LineGraphView.
	 */
	int numVerticalLabels = 5;

	/** Number of x labels drawn when the graph makes its own x labels. */
	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}
}

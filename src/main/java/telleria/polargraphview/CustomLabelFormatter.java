package telleria.polargraphview;

/**
 * Formats the axis labels of a graph. Returning null keeps the graph's own label.
 */
public interface CustomLabelFormatter {
	/**
	 * isValueX tells x labels from y labels; returning null falls back to the plain number.
	 */
	String formatLabel(double value, boolean isValueX);
}

package telleria.sailtracker;

/** One depth reading and the minute and second of the clock when it was taken. */
public class DataProf {

	public double prof;
	/**
	 * min and sec hold only the clock's minute and second, with no hour.
	 */
	public int min;
	public int sec;

	public DataProf(double prof, int min, int sec) {
		this.prof = prof;
		this.min = min;
		this.sec = sec;
	}
}

/*
 * Samples are kept in one SQLite table created by the inner helper on first open. openWritable
 * must be called before addRow, count, deleteOldEntries or the row queries, since database stays
 * null until then. Rows come back as maps from column name to Double, ordered by Time and then by
 * Id. deleteOldEntries trims the oldest rows by Time.
 */
package telleria.sailtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The wake ("estela"): one row per track sample (time in ms, signed lat/long, SOG, COG, depth,
 * temperature, apparent wind angle and speed) in a local SQLite table. Rows come back in time
 * order.
 */
public class EstelaBD {

	//Database Name, table and rows
	public static final String DB_NAME = "estela_db";
	public static final String TABLE_NAME = "estela_table";
	public static final String TABLE_ROW_ID = "Id";
	public static final String TABLE_ROW_TIME = "Time";
	public static final String TABLE_ROW_LAT = "Lat";
	public static final String TABLE_ROW_LONG = "Long";
	public static final String TABLE_ROW_SOG = "SOG";
	public static final String TABLE_ROW_COG = "COG";
	public static final String TABLE_ROW_PROF = "PROF";
	public static final String TABLE_ROW_TEMP = "TEMP";
	public static final String TABLE_ROW_AVR = "AVR";
	public static final String TABLE_ROW_VVR = "VVR";

	/**
	 * The order of these names is the cursor index read in getRows; Id is left out, so returned
	 * maps carry no Id.
	 */
	private static final String[] COLUMNAS = {TABLE_ROW_TIME, TABLE_ROW_LAT, TABLE_ROW_LONG,
			TABLE_ROW_SOG, TABLE_ROW_COG, TABLE_ROW_PROF, TABLE_ROW_TEMP, TABLE_ROW_AVR, TABLE_ROW_VVR};

	private SQLiteDatabase database;
	private EstelaDbHelper dbHelper;
	/**
	 * Passed to the helper; onUpgrade does nothing, so the table layout is only what onCreate
	 * makes.
	 */
	private final int dbVersion = 1;

	public EstelaBD(Context hContext) {
		dbHelper = new EstelaDbHelper(hContext);
	}

	public void openWritable() {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database that openWritable got from it.
	 */
	public void close() {
		dbHelper.close();
	}

	public void addRow(double time, double lat, double lon, double sog, double cog, double prof,
			double temp, double avr, double vvr) {
		ContentValues values = new ContentValues();
		values.put(TABLE_ROW_TIME, time);
		values.put(TABLE_ROW_LAT, lat);
		values.put(TABLE_ROW_LONG, lon);
		values.put(TABLE_ROW_SOG, sog);
		values.put(TABLE_ROW_COG, cog);
		values.put(TABLE_ROW_PROF, prof);
		values.put(TABLE_ROW_TEMP, temp);
		values.put(TABLE_ROW_AVR, avr);
		values.put(TABLE_ROW_VVR, vvr);
		// SQLiteDatabase.insert reports most failures by returning -1 rather than throwing, so a
		// failed row is lost silently; only thrown exceptions are logged here.
		try {
			database.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	public long count() {
		return DatabaseUtils.queryNumEntries(database, TABLE_NAME);
	}

	/** Deletes the n oldest rows by time. */
	public void deleteOldEntries(int n) {
		try {
			// The subquery picks the Ids of the n rows with the smallest Time, so with 1000 rows
			// and n = 100 the 900 newest remain; n = 0 deletes nothing, and under SQLite's LIMIT
			// rule a negative n puts no bound on it and deletes every row.
			database.execSQL("delete from " + TABLE_NAME + " where " + TABLE_ROW_ID + " in (select "
					+ TABLE_ROW_ID + " from " + TABLE_NAME + " order by " + TABLE_ROW_TIME + " limit ?)",
					new Object[] {n});
		} catch (SQLException e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	/** Rows with Time at or after t, oldest first. */
	public ArrayList<TreeMap> getRowsFromTime(double t) {
		// The bound text argument is compared numerically, since SQLite applies the REAL column's
		// affinity to it.
		return getRows(TABLE_ROW_TIME + " >= ?", new String[] {String.valueOf(t)});
	}

	/** Every row, oldest first. */
	public ArrayList<TreeMap> getAllRowsAsArrays() {
		return getRows(null, null);
	}

	private ArrayList<TreeMap> getRows(String where, String[] args) {
		ArrayList<TreeMap> dataArrays = new ArrayList<TreeMap>();
		Cursor cursor = null;
		try {
			// Id as second key keeps rows with equal Time in insertion order.
			cursor = database.query(TABLE_NAME, COLUMNAS, where, args, null, null,
					TABLE_ROW_TIME + ", " + TABLE_ROW_ID);
			while (cursor.moveToNext()) {
				TreeMap<String, Object> dataList = new TreeMap<String, Object>();
				for (int i = 0; i < COLUMNAS.length; i++)
					dataList.put(COLUMNAS[i], cursor.getDouble(i));
				dataArrays.add(dataList);
			}
		} catch (SQLException e) {
			// On a query error the rows read so far are returned, possibly an empty list.
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dataArrays;
	}

	private class EstelaDbHelper extends SQLiteOpenHelper {

		public EstelaDbHelper(Context hContext) {
			super(hContext, DB_NAME, null, dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Id autoincrements so the delete subquery can address single rows; every data column
			// is real, even Time.
			String create_table = "create table " + TABLE_NAME + " ("
					+ TABLE_ROW_ID + " integer primary key autoincrement not null,"
					+ TABLE_ROW_TIME + " real,"
					+ TABLE_ROW_LAT + " real,"
					+ TABLE_ROW_LONG + " real,"
					+ TABLE_ROW_SOG + " real,"
					+ TABLE_ROW_COG + " real,"
					+ TABLE_ROW_PROF + " real,"
					+ TABLE_ROW_TEMP + " real,"
					+ TABLE_ROW_AVR + " real,"
					+ TABLE_ROW_VVR + " real);";
			db.execSQL(create_table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
	}
}

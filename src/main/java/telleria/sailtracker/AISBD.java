/*
 * Stores AIS targets in a single SQLite table and converts rows to and from AISTarget objects. The
 * constructor opens one writable handle through the inner helper, which creates the table on first
 * use, and every method works on that handle until close() is called. Write methods build their
 * WHERE clause by concatenating the numeric id. The four readers share one fourteen-column
 * projection and the same cursor-to-AISTarget mapping, and differ only in their filter. Insert,
 * update and delete catch any exception and only log it, the readers that return objects catch
 * SQLException, and contains() catches nothing.
 */
package telleria.sailtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class AISBD {
	/**
	 * Column names used both by the schema in onCreate and by every query; the readers fetch
	 * values by position in their projection arrays (0 is Id through 13 is AIS_TYPE), so
	 * reordering a projection shifts every cursor.getX index below.
	 */
	public static final String TABLE_ROW_ID = "Id";
	public static final String TABLE_ROW_NAME = "Name";
	public static final String TABLE_ROW_LAT = "Lat";
	public static final String TABLE_ROW_LONG = "Long";
	public static final String TABLE_ROW_CALADO = "Calado";
	public static final String TABLE_ROW_DIM_BOW = "DIM_BOW";
	public static final String TABLE_ROW_DIM_STERN = "DIM_STERN";
	public static final String TABLE_ROW_DIM_PORT = "DIM_PORT";
	public static final String TABLE_ROW_DIM_STARBOARD = "DIM_STARBOARD";
	public static final String TABLE_ROW_SHIP_TYPE = "SHIP_TYPE";
	public static final String TABLE_ROW_IMO = "IMO";
	public static final String TABLE_ROW_CALL = "CALL_SIGN";
	public static final String TABLE_ROW_LAST_SEEN = "LAST_SEEN";
	public static final String TABLE_ROW_AIS_TYPE = "AIS_TYPE";
	Context context;
	/**
	 * Passed to SQLiteOpenHelper; raising it calls onUpgrade, which is empty, so the existing
	 * table is kept as it is.
	 */
	private final int version = 1;
	private SQLiteDatabase database;
	public static final String DB_NAME = "ais_dbv3";
	public static final String TABLE_NAME = "ais_table";

	/**
	 * getWritableDatabase opens the file, or creates it and runs onCreate when it does not exist
	 * yet.
	 */
	public AISBD(Context context) {
		this.context = context;
		AISDatabaseHelper dbHelper = new AISDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Inserts a full row with the caller's id as the primary key; a duplicate id makes
	 * SQLiteDatabase.insert return -1 rather than throw, and that result is not checked, so the
	 * existing row stays unchanged.
	 */
	public void addRow(Long id, String nombre, double latitud, double longitud,
			int calado, int DIM_BOW, int DIM_STERN, int DIM_PORT,
			int DIM_STARBOARD, int ship_type, long imo, String call_sign,
			long last_seen, int ais_type) {
		ContentValues values = new ContentValues();
		values.put(TABLE_ROW_ID, id);
		values.put(TABLE_ROW_NAME, nombre);
		values.put(TABLE_ROW_LAT, latitud);
		values.put(TABLE_ROW_LONG, longitud);
		values.put(TABLE_ROW_CALADO, calado);
		values.put(TABLE_ROW_DIM_BOW, DIM_BOW);
		values.put(TABLE_ROW_DIM_STERN, DIM_STERN);
		values.put(TABLE_ROW_DIM_PORT, DIM_PORT);
		values.put(TABLE_ROW_DIM_STARBOARD, DIM_STARBOARD);
		values.put(TABLE_ROW_SHIP_TYPE, ship_type);
		values.put(TABLE_ROW_IMO, imo);
		values.put(TABLE_ROW_CALL, call_sign);
		values.put(TABLE_ROW_LAST_SEEN, last_seen);
		values.put(TABLE_ROW_AIS_TYPE, ais_type);
		try {
			database.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString()); // insertion failed
			e.printStackTrace();
		}
	}

	public void close() {
		database.close();
	}

	/**
	 * Removes the row whose Id equals id; when no row matches, nothing is deleted and no error is
	 * raised.
	 */
	public void deleteRow(long id) {
		try {
			database.delete(TABLE_NAME, TABLE_ROW_ID + "=" + id, null);
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes every column except Id, which only selects the row; if no row has that id, zero rows
	 * change and nothing is inserted.
	 */
	public void updateRow(long id, String nombre, double latitud,
			double longitud, int calado, int DIM_BOW, int DIM_STERN, int DIM_PORT,
			int DIM_STARBOARD, int ship_type, long imo, String call_sign,
			long last_seen, int ais_type) {
		ContentValues values = new ContentValues();
		values.put(TABLE_ROW_NAME, nombre);
		values.put(TABLE_ROW_LAT, latitud);
		values.put(TABLE_ROW_LONG, longitud);
		values.put(TABLE_ROW_CALADO, calado);
		values.put(TABLE_ROW_DIM_BOW, DIM_BOW);
		values.put(TABLE_ROW_DIM_STERN, DIM_STERN);
		values.put(TABLE_ROW_DIM_PORT, DIM_PORT);
		values.put(TABLE_ROW_DIM_STARBOARD, DIM_STARBOARD);
		values.put(TABLE_ROW_SHIP_TYPE, ship_type);
		values.put(TABLE_ROW_IMO, imo);
		values.put(TABLE_ROW_CALL, call_sign);
		values.put(TABLE_ROW_LAST_SEEN, last_seen);
		values.put(TABLE_ROW_AIS_TYPE, ais_type);
		try {
			database.update(TABLE_NAME, values, TABLE_ROW_ID + "=" + id, null);
		} catch (Exception e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Id is the primary key, so the count is 0 or 1. A null id builds "Id = null", which SQL never
	 * treats as true, so the result is false. The cursor is closed on both return paths.
	 */
	public boolean contains(Long id) {
		String Query = "select * from " + TABLE_NAME + " where "
				+ TABLE_ROW_ID + " = " + id;
		Cursor cursor = database.rawQuery(Query, null);
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	/**
	 * Returns null when no row has the id; because Id is unique, the loop below runs at most once.
	 */
	public AISTarget getRow(long id) {
		String where = TABLE_ROW_ID + "=" + id;
		AISTarget my_ship = null;
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { TABLE_ROW_ID,
					TABLE_ROW_NAME, TABLE_ROW_LAT, TABLE_ROW_LONG,
					TABLE_ROW_CALADO, TABLE_ROW_DIM_BOW, TABLE_ROW_DIM_STERN,
					TABLE_ROW_DIM_PORT, TABLE_ROW_DIM_STARBOARD,
					TABLE_ROW_SHIP_TYPE, TABLE_ROW_IMO, TABLE_ROW_CALL,
					TABLE_ROW_LAST_SEEN, TABLE_ROW_AIS_TYPE }, where, null,
					null, null, null, null);
			// On an empty cursor moveToFirst fails and isAfterLast reports true, so the loop is
			// skipped.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				my_ship = new AISTarget(cursor.getLong(0));
				my_ship.setName(cursor.getString(1));
				// The setter takes longitude first, so column 3 (Long) is passed before column 2
				// (Lat).
				my_ship.setLongitudeLatitude(cursor.getDouble(3),
						cursor.getDouble(2));
				my_ship.draught = cursor.getInt(4);
				my_ship.dimBow = cursor.getInt(5);
				my_ship.dimStern = cursor.getInt(6);
				my_ship.dimPort = cursor.getInt(7);
				my_ship.dimStarboard = cursor.getInt(8);
				my_ship.shipType = cursor.getInt(9);
				my_ship.imo = cursor.getLong(10);
				my_ship.callsign = cursor.getString(11);
				my_ship.lastSeen = cursor.getLong(12);
				my_ship.tipo = cursor.getInt(13);

				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return my_ship;
	}

	/**
	 * Returns every stored target in whatever order SQLite yields them; an empty table or a caught
	 * SQLException gives an empty list, never null.
	 */
	public ArrayList<AISTarget> getAllRowsAsArrays() {
		ArrayList<AISTarget> mis_shipes_list = new ArrayList<AISTarget>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { TABLE_ROW_ID,
					TABLE_ROW_NAME, TABLE_ROW_LAT, TABLE_ROW_LONG,
					TABLE_ROW_CALADO, TABLE_ROW_DIM_BOW, TABLE_ROW_DIM_STERN,
					TABLE_ROW_DIM_PORT, TABLE_ROW_DIM_STARBOARD,
					TABLE_ROW_SHIP_TYPE, TABLE_ROW_IMO, TABLE_ROW_CALL,
					TABLE_ROW_LAST_SEEN, TABLE_ROW_AIS_TYPE }, null, null,
					null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				AISTarget my_ship = new AISTarget(cursor.getLong(0));
				my_ship.setName(cursor.getString(1));
				my_ship.setLongitudeLatitude(cursor.getDouble(3),
						cursor.getDouble(2));
				my_ship.draught = cursor.getInt(4);
				my_ship.dimBow = cursor.getInt(5);
				my_ship.dimStern = cursor.getInt(6);
				my_ship.dimPort = cursor.getInt(7);
				my_ship.dimStarboard = cursor.getInt(8);
				my_ship.shipType = cursor.getInt(9);
				my_ship.imo = cursor.getLong(10);
				my_ship.callsign = cursor.getString(11);
				my_ship.lastSeen = cursor.getLong(12);
				my_ship.tipo = cursor.getInt(13);

				mis_shipes_list.add(my_ship);

				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mis_shipes_list;
	}

	/**
	 * Keeps only rows whose AIS_TYPE equals AISType exactly.
	 */
	public ArrayList<AISTarget> getAllRowsAsArraysByAisType(int AISType) {
		Cursor cursor = null;
		ArrayList<AISTarget> listTargets = new ArrayList<AISTarget>();
		try {

			cursor = database.query(TABLE_NAME, new String[] { TABLE_ROW_ID,
					TABLE_ROW_NAME, TABLE_ROW_LAT, TABLE_ROW_LONG,
					TABLE_ROW_CALADO, TABLE_ROW_DIM_BOW, TABLE_ROW_DIM_STERN,
					TABLE_ROW_DIM_PORT, TABLE_ROW_DIM_STARBOARD,
					TABLE_ROW_SHIP_TYPE, TABLE_ROW_IMO, TABLE_ROW_CALL,
					TABLE_ROW_LAST_SEEN, TABLE_ROW_AIS_TYPE },
					TABLE_ROW_AIS_TYPE + "=" + AISType, null, null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				AISTarget my_ship = new AISTarget(cursor.getLong(0));
				my_ship.setName(cursor.getString(1));
				my_ship.setLongitudeLatitude(cursor.getDouble(3),
						cursor.getDouble(2));
				my_ship.draught = cursor.getInt(4);
				my_ship.dimBow = cursor.getInt(5);
				my_ship.dimStern = cursor.getInt(6);
				my_ship.dimPort = cursor.getInt(7);
				my_ship.dimStarboard = cursor.getInt(8);
				my_ship.shipType = cursor.getInt(9);
				my_ship.imo = cursor.getLong(10);
				my_ship.callsign = cursor.getString(11);
				my_ship.lastSeen = cursor.getLong(12);
				my_ship.tipo = cursor.getInt(13);

				listTargets.add(my_ship);

				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listTargets;
	}

	/**
	 * Strictly older than the bound: with last_seen = 1000 a row with LAST_SEEN 999 is returned
	 * but one with 1000 is not.
	 */
	public ArrayList<AISTarget> getAllRowsAsArraysByLastSeen(long last_seen) {
		ArrayList<AISTarget> listTargets = new ArrayList<AISTarget>();
		Cursor cursor = null;
		try {

			cursor = database.query(TABLE_NAME, new String[] { TABLE_ROW_ID,
					TABLE_ROW_NAME, TABLE_ROW_LAT, TABLE_ROW_LONG,
					TABLE_ROW_CALADO, TABLE_ROW_DIM_BOW, TABLE_ROW_DIM_STERN,
					TABLE_ROW_DIM_PORT, TABLE_ROW_DIM_STARBOARD,
					TABLE_ROW_SHIP_TYPE, TABLE_ROW_IMO, TABLE_ROW_CALL,
					TABLE_ROW_LAST_SEEN, TABLE_ROW_AIS_TYPE },
					TABLE_ROW_LAST_SEEN + "<" + last_seen, null, null, null,
					null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				AISTarget my_ship = new AISTarget(cursor.getLong(0));
				my_ship.setName(cursor.getString(1));
				my_ship.setLongitudeLatitude(cursor.getDouble(3),
						cursor.getDouble(2));
				my_ship.draught = cursor.getInt(4);
				my_ship.dimBow = cursor.getInt(5);
				my_ship.dimStern = cursor.getInt(6);
				my_ship.dimPort = cursor.getInt(7);
				my_ship.dimStarboard = cursor.getInt(8);
				my_ship.shipType = cursor.getInt(9);
				my_ship.imo = cursor.getLong(10);
				my_ship.callsign = cursor.getString(11);
				my_ship.lastSeen = cursor.getLong(12);
				my_ship.tipo = cursor.getInt(13);

				listTargets.add(my_ship);

				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listTargets;
	}

	/**
	 * Creates and opens the database file named DB_NAME; onCreate runs only when that file does
	 * not exist yet.
	 */
	private class AISDatabaseHelper extends SQLiteOpenHelper {
		public AISDatabaseHelper(Context context) {
			super(context, DB_NAME, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Lat and Long are declared integer, but SQLite's INTEGER affinity keeps a real value
			// that has a fractional part as REAL, so coordinates such as 43.26 come back intact
			// through getDouble.
			db.execSQL("create table "
					+ TABLE_NAME
					+ " ("
					+ TABLE_ROW_ID
					+ " integer primary key not null," + TABLE_ROW_NAME
					+ " text," + TABLE_ROW_LAT + " integer," + TABLE_ROW_LONG
					+ " integer," + TABLE_ROW_CALADO + " integer,"
					+ TABLE_ROW_DIM_BOW + " integer," + TABLE_ROW_DIM_STERN
					+ " integer," + TABLE_ROW_DIM_PORT + " integer,"
					+ TABLE_ROW_DIM_STARBOARD + " integer," + TABLE_ROW_SHIP_TYPE
					+ " integer," + TABLE_ROW_IMO + " integer," + TABLE_ROW_CALL
					+ " text," + TABLE_ROW_LAST_SEEN + " integer,"
					+ TABLE_ROW_AIS_TYPE + " integer" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
		}
	}
}

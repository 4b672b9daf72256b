/*
 * Stores waypoints in a single SQLite table, each with a name, latitude, longitude and an icon
 * number. The constructor opens a writable database through the inner helper, which creates the
 * table the first time the database file is opened. The methods insert, update and delete rows by
 * id, and read one row as a list or all rows as maps keyed by column name. SQL errors are logged
 * and not passed to the caller, so failed writes fail silently and failed reads return null or an
 * empty list. close releases the shared database handle, after which the other methods cannot use
 * it.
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
import java.util.TreeMap;

public class WaypointBD {
	
	//Database Name, table and rows
	public static final String DB_NAME = "waypoint_db3";
	public static final String TABLE_NAME = "waypoint_table";
	public static final String TABLE_ROW_ID = "Id";
	public static final String TABLE_ROW_NAME = "Name";
	public static final String TABLE_ROW_LAT = "Lat";
	public static final String TABLE_ROW_LONG = "Long";
	public static final String TABLE_ROW_ICON = "Icon";
	
	
	private SQLiteDatabase database;
	Context context;
	/**
	 * onUpgrade is empty, so raising this number changes the stored version but leaves an existing
	 * table exactly as it is.
	 */
	private final int dbVersion = 1; 
    
public WaypointBD(Context hContext){
    	
    	this.context = hContext; 
    	WaypointDbHelper dbHelper = new WaypointDbHelper(hContext);       
        // Opening here creates the database file and calls the helper's onCreate on first use.
        // Every method of the object then shares this one handle.
        database = dbHelper.getWritableDatabase();
    }

public void addRow(String hname, double hlat, double hlong, int hicon){
    	ContentValues values = new ContentValues();
        values.put(TABLE_ROW_NAME, hname);
        values.put(TABLE_ROW_LAT, hlat);
        values.put(TABLE_ROW_LONG, hlong);
        values.put(TABLE_ROW_ICON, hicon);
        
        try{
        	// The new row id that insert returns is not passed back to the caller.
        	database.insert(TABLE_NAME, null, values);
        }
        catch(Exception e){
        	Log.e("DB ERROR", e.toString());
        	e.printStackTrace();
        }
    }

	 public void close(){
	    	database.close();
	}    

public void deleteRow(long id) {    	
        try{
        	// The id is a long, so the where clause is plain digits. An id that matches no row
        	// deletes nothing.
        	database.delete(TABLE_NAME,TABLE_ROW_ID+"="+id,null);
        }
        catch(Exception e){
        	Log.e("DB ERROR", e.toString());
        	e.printStackTrace();
        }
	    
    }


public void updateRow(long hid, String hname, double hlat, double hlong, int hicon){
    	
    	ContentValues values = new ContentValues();
        values.put(TABLE_ROW_NAME, hname);
        values.put(TABLE_ROW_LAT, hlat);
        values.put(TABLE_ROW_LONG, hlong);
        values.put(TABLE_ROW_ICON, hicon);
        
        try{
        	// Replaces all four data columns of the row with that id. Fields cannot be updated one
        	// at a time.
        	database.update(TABLE_NAME, values, TABLE_ROW_ID+"="+hid, null);
        }
        catch(Exception e){
        	Log.e("DB Error", e.toString());
        	e.printStackTrace();
        }

    }


public ArrayList<Object> getRowAsArray(long rowIndex){
		Cursor cursor = null;
		ArrayList<Object> rowArray = null;
		try {
			cursor = database.query(TABLE_NAME,  new String[] {TABLE_ROW_ID, TABLE_ROW_NAME, TABLE_ROW_LAT,TABLE_ROW_LONG,TABLE_ROW_ICON}, TABLE_ROW_ID + "=" + rowIndex, null, null, null, null, null);
			cursor.moveToFirst();
			// Id is the primary key, so at most one row matches. The list then has five entries in
			// column order: Long id, String name, Double lat, Double long, Integer icon. With no
			// match, the method returns null.
			if (!cursor.isAfterLast()) {
				rowArray = new ArrayList<Object>();
				do {	
					rowArray.add(cursor.getLong(0));
					rowArray.add(cursor.getString(1));
					rowArray.add(cursor.getDouble(2));
					rowArray.add(cursor.getDouble(3));
					rowArray.add(cursor.getInt(4));
				} while (cursor.moveToNext());
			}
			cursor.close();			
		}
		catch (SQLException e) {        	
        	Log.e("DB ERROR", e.toString());
        	e.printStackTrace();
		}		
		
		finally {
			// The cursor is closed in the try block and again here. This close also covers the
			// path where an exception is thrown.
			if (cursor != null)
				cursor.close();
		} 
		return rowArray;
	}

public ArrayList<TreeMap> getAllRowsAsArrays(){
		// The list starts empty and is never null, so an empty table or a caught error both return
		// an empty list.
		ArrayList<TreeMap> dataArrays = new ArrayList<TreeMap>();;
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] {TABLE_ROW_ID, TABLE_ROW_NAME, TABLE_ROW_LAT,TABLE_ROW_LONG,TABLE_ROW_ICON}, null, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					// Each row becomes its own TreeMap keyed by the column-name constants.
					// Iterating it gives the keys in sorted order: Icon, Id, Lat, Long, Name.
					TreeMap <String, Object>dataList = new TreeMap<String, Object>();
					
					dataList.put(TABLE_ROW_ID,cursor.getLong(0));
					dataList.put(TABLE_ROW_NAME,cursor.getString(1));
					dataList.put(TABLE_ROW_LAT,cursor.getDouble(2));
					dataList.put(TABLE_ROW_LONG,cursor.getDouble(3));
					dataList.put(TABLE_ROW_ICON,cursor.getInt(4));	
					dataArrays.add(dataList); 
				}
				while (cursor.moveToNext());
			} 
		}
		catch (SQLException e) {
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		}		
		finally {
			if (cursor != null)
				cursor.close();
		} 
		return dataArrays;			
	}

	  private class WaypointDbHelper extends SQLiteOpenHelper {

	    	public WaypointDbHelper(Context hContext) {
		        super(hContext, DB_NAME, null, dbVersion);
		    }
	    	@Override
		    public void onCreate(SQLiteDatabase db) {
		        // With autoincrement, ids grow steadily and ids of deleted rows are not reused.
		        // Name, Lat, Long and Icon may hold null.
		        String create_table = "create table " + TABLE_NAME + " ("
		        + TABLE_ROW_ID + " integer primary key autoincrement not null,"
		        + TABLE_ROW_NAME + " text,"
		        + TABLE_ROW_LAT + " real,"
		        + TABLE_ROW_LONG + " real,"
		        + TABLE_ROW_ICON + " integer);";

		        db.execSQL(create_table);

		    }
	    	@Override
		    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

	    }

}

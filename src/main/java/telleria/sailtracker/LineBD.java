/*
 * Stores named lines in an SQLite table, each made of two latitude/longitude points plus an icon
 * number, and offers insert, update, delete and read. The constructor opens a writable database
 * through the inner helper, which creates the table when the database file is first made. Every
 * method then uses that one connection until close is called. Write errors are logged and
 * swallowed, and reads return rows either as positional lists or as TreeMaps keyed by column name.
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

//Manejador de base de datos para las líneas
public class LineBD {
	
	// Constants for identifying table and columns
	
	public static final String DB_NAME="line_db3";

	/**
	 * The column names also serve as the keys of the maps returned by getAllRowsAsArrays.
	 */
	public static final String TABLE_NAME="line_table";	
	public static final String TABLE_ROW_ID="Id";
	public static final String TABLE_ROW_NAME="Name";
	public static final String TABLE_ROW_LATA="LatA";
	public static final String TABLE_ROW_LONGA="LongA";
	public static final String TABLE_ROW_LATB="LatB";
	public static final String TABLE_ROW_LONGB="LongB";
	public static final String TABLE_ROW_ICON="Icon";
	
	/**
	 * Passed to SQLiteOpenHelper; raising it would trigger onUpgrade, which does nothing.
	 */
	private final int dbVersion=1;
	
	Context context;
	
	/**
	 * Single writable connection shared by all methods; it cannot be used after close.
	 */
	private SQLiteDatabase database;
	
	private class LineDbHelper extends SQLiteOpenHelper {

		public LineDbHelper (Context context){
			super(context,DB_NAME,null,dbVersion);		
		}
		
		@Override
		public void onCreate (SQLiteDatabase db){
			// Id autoincrements, so addRow leaves it out and the database assigns it.
			String createQuery= "create table " + TABLE_NAME + " (" +
		             TABLE_ROW_ID + " integer primary key autoincrement not null," +
		             TABLE_ROW_NAME +" text," +
		             TABLE_ROW_LATA + " real," +
		             TABLE_ROW_LONGA +" real," +
		             TABLE_ROW_LATB + " real," +
		             TABLE_ROW_LONGB + " real," +
		             TABLE_ROW_ICON + " integer"+
		             ");";
			db.execSQL(createQuery);
			
		}
		
		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion){
			//There is no code before or now.
		}
	}
	
	public LineBD(Context context){
		this.context = context;
		LineDbHelper ldbH = new LineDbHelper(context);
		// Opening here runs onCreate on first use, so the table exists before any other method
		// runs.
		database = ldbH.getWritableDatabase();
	}
	
	public void addRow (String name, double latA, double longA, Double latB, double longB, int icon){
		ContentValues values = new ContentValues();
		values.put(TABLE_ROW_NAME, name);
		values.put(TABLE_ROW_LATA,latA);
		values.put(TABLE_ROW_LONGA,longA);
		values.put(TABLE_ROW_LATB,latB);
		values.put(TABLE_ROW_LONGB,longB);
		values.put(TABLE_ROW_ICON, icon);
		try{
			// SQLiteDatabase.insert returns -1 on failure instead of throwing; that result is
			// ignored, so callers cannot tell whether the row was added.
			database.insert(TABLE_NAME, null, values);
		}catch (Exception e){
			Log.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	

	
	public void close(){
		database.close();
	}
	public void deleteRow(long row_id){
		try{
			// Deleting an Id that does not exist removes nothing and raises no error.
			database.delete(TABLE_NAME, TABLE_ROW_ID +"="+ row_id, null);
		}catch (Exception e){
			Log.e("DB ERROR",e.toString());
			e.printStackTrace();
		}
	}
	
	public void updateRow(long row_id, String name, double latA, double longA, double latB, double longB, int icon){
		ContentValues values= new ContentValues();
		values.put(TABLE_ROW_NAME, name);
		values.put(TABLE_ROW_LATA, latA);
        values.put(TABLE_ROW_LONGA,longA);
        values.put(TABLE_ROW_LATB, latB);
        values.put(TABLE_ROW_LONGB,longB);
        values.put(TABLE_ROW_ICON,icon);
        try{
        	// Replaces every column of the row; updating an Id that does not exist changes
        	// nothing.
        	database.update(TABLE_NAME, values, TABLE_ROW_ID +"="+ row_id, null);
        }catch(Exception e){
        	Log.e("DB Error",e.toString());
        	e.printStackTrace();
        }
	}
	
	/**
	 * Returns the row's seven values in column order (Long Id, String name, four Doubles, Integer
	 * icon), or null when no row has that Id or the query fails. Id is the primary key, so the
	 * loop adds at most one group of seven.
	 */
	public ArrayList<Object> getRowAsArray(long row_id){
		Cursor cursor=null;
		ArrayList<Object> ret = null;
		try{
			cursor=database.query(TABLE_NAME, new String[]{TABLE_ROW_ID,TABLE_ROW_NAME,TABLE_ROW_LATA,TABLE_ROW_LONGA,TABLE_ROW_LATB,TABLE_ROW_LONGB,TABLE_ROW_ICON},
			TABLE_ROW_ID +"="+ row_id, null, null, null, null, null);
			
			// On an empty result moveToFirst leaves the cursor after the last row, which the check
			// below detects.
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				ret=new ArrayList<Object>();
				do{
					ret.add(cursor.getLong(0));
					ret.add(cursor.getString(1));
					ret.add(cursor.getDouble(2));
					ret.add(cursor.getDouble(3));
					ret.add(cursor.getDouble(4));
					ret.add(cursor.getDouble(5));
					ret.add(cursor.getInt(6));
				}while(cursor.moveToNext());
			}
		}catch (SQLException e){
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
		}finally {
			// Closed in finally so the cursor is released both on success and after an
			// SQLException.
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * Reads every row into a TreeMap keyed by column name. Returns an empty list, never null, when
	 * the table is empty or the query fails. No ordering is requested, so rows come back in
	 * whatever order the query returns them.
	 */
	public ArrayList<TreeMap> getAllRowsAsArrays(){
		ArrayList<TreeMap> dataArrays = new ArrayList<TreeMap>();
		Cursor cursor = null;
		try{
			cursor=database.query(TABLE_NAME, new String[]{TABLE_ROW_ID,TABLE_ROW_NAME,TABLE_ROW_LATA,TABLE_ROW_LONGA,TABLE_ROW_LATB,TABLE_ROW_LONGB,TABLE_ROW_ICON},
				null, null, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()){
				do{
					TreeMap dataList = new TreeMap();
					dataList.put(TABLE_ROW_ID,cursor.getLong(0));
					dataList.put(TABLE_ROW_NAME,cursor.getString(1));
					dataList.put(TABLE_ROW_LATA,cursor.getDouble(2));
					dataList.put(TABLE_ROW_LONGA,cursor.getDouble(3));
					dataList.put(TABLE_ROW_LATB,cursor.getDouble(4));
					dataList.put(TABLE_ROW_LONGB,cursor.getDouble(5));
					dataList.put(TABLE_ROW_ICON,cursor.getInt(6));
					dataArrays.add(dataList);
				}while(cursor.moveToNext());
			}
		}catch (SQLException e){
			Log.e("DB Error", e.toString());
			e.printStackTrace();
		}finally {
			if(cursor !=null)
				cursor.close();
		}
		return dataArrays;
	}
}

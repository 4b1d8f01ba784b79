package com.galvevik.dountapp.gps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
* Helper class for connecting to the location database.
*/
public class LocationDbHelper extends SQLiteOpenHelper {	
	
	private String tableName;
	
	public LocationDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version, String sTablename) {
		super(context, name, factory, version);
		tableName = sTablename;
	}

	/** creates a single table in the database. */
	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "( _Id INTEGER PRIMARY KEY AUTOINCREMENT, _Lat TEXT NOT NULL, _Lng TEXT NOT NULL, " +
			"_Time DATETIME NOT NULL, _Distance TEXT NOT NULL, _Speed TEXT NOT NULL, _Altitude TEXT NOT NULL, _Upload TEXT NOT NULL );");
	}

	/**
	* creates the table if it is missing; existing data is kept.
	*/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){		
		onCreate(db);
	}
}

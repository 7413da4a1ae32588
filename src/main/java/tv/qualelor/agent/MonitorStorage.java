/*
 * Keeps agent events in a local SQLite database through a process-wide singleton: init must run
 * before getInstance. openDatabase and closeDatabase reference-count one shared writable handle,
 * so nested users share it. insertEvent appends a row to events_log and then trims that table to
 * the newest rows by timestamp. onCreate also creates an events table with aggregate columns.
 */
package tv.qualelor.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class MonitorStorage extends SQLiteOpenHelper {
    public static final String LOG_TAG = MonitorStorage.class.getSimpleName();
    private static MonitorStorage instance = null;
    private SQLiteDatabase database;
    private int openCount;

    private MonitorStorage(Context context) {
        // Schema version 1. Raising it makes onUpgrade run on existing databases.
        super(context, "QualeLorMonitorStorage", null, 1);
    }

    /**
     * Repeated calls keep the first instance and ignore later contexts.
     */
    static synchronized void init(Context context) {
        if (null == instance) {
            instance = new MonitorStorage(context);
        }
    }

    static synchronized MonitorStorage getInstance() {
        if (null == instance) {
            throw new IllegalStateException(MonitorStorage.class.getSimpleName()
                                                    + " is not initialized, call init(..) method first.");
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        String createAggregatedEventTableQuery = "CREATE TABLE events(id INTEGER PRIMARY KEY,name TEXT,timestamp NUMERIC,properties TEXT,event_id NUMERIC," +
                "flags NUMERIC,dt NUMERIC,dms NUMERIC,d0 NUMERIC,d1 NUMERIC,d2 NUMERIC,d3 NUMERIC,r0 NUMERIC,r1 NUMERIC,r2 NUMERIC,r3 NUMERIC," +
                "dlt NUMERIC,sq NUMERIC,md NUMERIC)";
        db.execSQL(createAggregatedEventTableQuery);

        String createLogEventTableQuery = "CREATE TABLE events_log(id INTEGER PRIMARY KEY,name TEXT,timestamp NUMERIC,properties TEXT)";
        db.execSQL(createLogEventTableQuery);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables, losing all stored rows, and then recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS events_log");
        onCreate(db);
    }

    /**
     * Only the first open fetches the database. Each call must be paired with closeDatabase, and
     * the handle closes when the count returns to zero. For example, open, open, close leaves it
     * open, and one more close shuts it.
     */
    final synchronized SQLiteDatabase openDatabase() {
    	openCount++;		
		if (openCount == 1) {
			database = getWritableDatabase();
		}
		return database;
	}
    
    final synchronized void closeDatabase() {
		openCount--;
		if (openCount == 0) {
			database.close();
		}
	}
    
    final void insertEvent(TrackedEvent event, int limit) {
    	SQLiteDatabase db = openDatabase();
        
    	ContentValues values = new ContentValues();
    	values.put("name", event.getName());
    	values.put("timestamp", event.getTimestamp());
		// Properties are stored as JSON text, not as separate columns.
		values.put("properties", JsonUtils.toJson(event.getProperties()).toString());
		db.insert("events_log", null, values);

		// Sorted newest first, so the rows past the limit are the oldest ones.
		Cursor c = db.query(true, "events_log", new String[] {"id", "timestamp"}, null, null, null, null, "timestamp DESC", null);
		c.moveToFirst();
		
		// keep only the newest rows, dropping those past the limit
		if (c.getCount() > 0 && c.getCount() > limit) {
			// Rows at positions 0 to limit-1 survive, so limit remain. With limit 3 and 6 rows,
			// positions 3 to 5 are deleted.
			int count = 0;
			do {
				if (count >= limit) {
					// Column 0 is id, so each delete removes exactly one row. A limit of 0 removes
					// every row, the new one included.
					db.delete("events_log", "id=" + c.getString(0), null);
				}
				count += 1;
	    	} while (c.moveToNext());
		}
		c.close();
    			
    	// Balances the openDatabase call at the top of this method.
    	closeDatabase();
	}
}

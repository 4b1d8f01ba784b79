/*
 * Keeps device records in one SQLite table, _DailyTableName, whose columns are id, _DateTime in
 * milliseconds, _TYPE, hex _DATA and a 0/1 _UPLOAD flag. Writes go through saveRecord, which
 * updates an existing row with the same timestamp and type and otherwise inserts a new one. Most
 * reads first call tableExists, then reopen the static database handle, query a time window and
 * close the handle before returning. Callers must run createTableIfNeeded before the first write,
 * because onCreate builds nothing.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so each constructor call overwrites it with the path it computed.
     */
    private static String dbPath = "";
    /**
     * One handle shared by every instance; each method reassigns it and most close it when they
     * finish.
     */
    private static SQLiteDatabase database = null;
    private boolean tableChecked = false;
    private Context context = null;

    public DatabaseHelper(Context _context) {
        // Schema version 1 with an empty onUpgrade, so the table layout is set only by
        // createTableIfNeeded.
        super(_context, getDatabasePath(_context), null, 1);
        context = _context;
    }

    private static String getDatabasePath(Context context) {
        // The database file lives on external storage: a files subdirectory when storage is
        // mounted, the external cache directory otherwise (the internal cache directory when that is
        // unavailable).
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dbPath = context.getExternalFilesDir(Environment.MEDIA_MOUNTED).getAbsolutePath();
        } else {
            dbPath = (context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir()).getAbsolutePath();
        }

        // The file name is appended to whichever directory was chosen above.
        return dbPath + "/GalvevikUserData.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    public void createTableIfNeeded() {
        // The existence check runs first, and IF NOT EXISTS also makes a repeated create harmless;
        // any failure is printed and swallowed.
        if (!tableExists("_DailyTableName", true)) {
            try {
                database = getWritableDatabase();
                database.execSQL("CREATE TABLE IF NOT EXISTS _DailyTableName(_id INTEGER PRIMARY KEY AUTOINCREMENT, _DateTime BIGINT, _TYPE INTEGER NOT NULL, _DATA TEXT NOT NULL, _UPLOAD INTEGER NOT NULL);");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //проверка на существование таблицы; при ошибке чтения считается, что таблица есть
    public boolean tableExists(String tableName, boolean closeDB) {

        // With closeDB false, the current static handle is used as it stands and must already be
        // open.
        if (closeDB) {
            if (database == null || !database.isOpen()) {
                database = getReadableDatabase();
            }

            // A writable handle is swapped for a readable one before the lookup.
            if (!database.isReadOnly()) {
                database = getReadableDatabase();
            }
        }

        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tableName)});
        try {
            // True once sqlite_master lists the name at least once.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            cursor.close();
            // The shared handle is closed even when closeDB is false, so every caller reopens the
            // database after this call.
            database.close();
        }
    }

    public void saveRecord(DataRecord record) {

        //запихнуть данные record в ContentValues и сохранить в БД
        ContentValues dbRecord = new ContentValues();
        // Numbers are stored as decimal strings, and SQLite's column affinity converts them to
        // integers.
        dbRecord.put("_DateTime", String.format(Locale.US, "%d", record.getTimestamp()));
        dbRecord.put("_TYPE", String.format(Locale.US, "%d", record.getType()));
        dbRecord.put("_DATA", record.getData());
        dbRecord.put("_UPLOAD", String.format(Locale.US, "%d", (record.isUploaded() ? 1 : 0)));

        // Built from the same formatted strings, so it matches exactly the row an earlier save
        // wrote for this timestamp and type.
        String where_clause = "_DateTime=" + dbRecord.get("_DateTime") + " and "
                + "_TYPE=" + dbRecord.get("_TYPE");

        // Upsert keyed on timestamp and type: saving timestamp 1000 with type 1 twice leaves one
        // row carrying the second data, while a different type at the same time gets its own row.
        if (countRows("_DailyTableName", where_clause) == 0) {
            database = this.getWritableDatabase();
            database.insert("_DailyTableName", null, dbRecord);
        } else {
            database = this.getWritableDatabase();
            database.update("_DailyTableName", dbRecord,
                    " _DateTime=? and _TYPE=?",
                    new String[]{String.format(Locale.US, "%d", record.getTimestamp()), String.format(Locale.US, "%d", record.getType())});
        }

        // Closes the handle opened by insert or update, leaving the shared one closed like the
        // other methods do.
        database.close();
    }

    //выбор записей за день (с ограничителем для синхронизации)
    public String[] getDataForDay(long day_start, boolean forUpload) {
        // Stays null when the table is missing or the day has no rows.
        String[] result = null;

        if (tableExists("_DailyTableName", true)) {
            database = this.getReadableDatabase();
            // The window excludes day_start and includes day_start + 86400000, and rows come
            // newest first.
            Cursor cursor = database.rawQuery("select* from _DailyTableName" +
                    " where _DateTime>" + day_start +
                    " and _DateTime<=" + (day_start + 86400000L) +
                    " order by _DateTime desc", null);

            try {
                int len = cursor.getCount();

                if (len > 0) {
                    result = new String[len];
                    cursor.moveToFirst();

                    for (int i = 0; i < len; i++) {
                        // Column 4 is _UPLOAD and column 3 is _DATA, following the CREATE TABLE
                        // order.
                        int uploadFlag = cursor.getInt(4);

                        // Uploaded rows are skipped, but the array keeps its full length, so their
                        // slots stay null: three rows with the middle one uploaded give [a, null,
                        // c].
                        if (forUpload && uploadFlag == 1) {
                            cursor.moveToNext();
                            continue;
                        }

                        result[i] = cursor.getString(3);
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
                database.close();
            }
        }

        return result;
    }


    //выбор записей за день по типу

    String[] getDataForDayAndType(long day_start, int type, boolean for_upload) {
        String[] result = null;

        // A type of -1 means any type; the typed path uses getDataBetween's window, which includes
        // its start and excludes its end, unlike getDataForDay.
        if (type != -1) {
            result = getDataBetween(day_start, day_start + 86400000L, type, for_upload);
        } else {
            result = getDataForDay(day_start, for_upload);
        }
        return result;
    }


    //возвращение набора данных, удовлетворяющих запросу
    public DataRecord[] getRecordsForDay(long day_start) {
        //list of requested datarecords
        ArrayList<DataRecord> result = new ArrayList<>();

        // Same window as getDataForDay, but there is no tableExists check.
        final String SELECT_ALL = "SELECT * FROM _DailyTableName WHERE _DateTime >? AND _DateTime <=? order by _DateTime desc";

        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(SELECT_ALL, new String[]{String.valueOf(day_start), String.valueOf(day_start + 86400000L)});

        try {

            //количество записей, удовлетворяющих запросу к базе данных
            int len = cursor.getCount();

            //если таких записей больше 0 - заполнить result ими
            if (len > 0) {
                // Only timestamp and data are copied, so each record keeps type 0 and uploaded
                // false.
                cursor.moveToFirst();

                for (int i = 0; i < len; i++) {
                    DataRecord record = new DataRecord();

                    record.setTimestamp(cursor.getLong(1));
                    record.setData(cursor.getString(3));

                    result.add(record);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            // A failure midway is printed, and the rows already read are still returned.
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }

        //при отсутствии записей функция вернет null

        return result.size() != 0 ? result.toArray(new DataRecord[0]) : null;
    }


    //возвращение null или набора записей за день
    DataRecord[] getRecordsForDayAndType(long day_start, int type) {
        // A type of -1 selects every type of the day through getRecordsForDay; any other type goes
        // to getRecordsBetween with a one-day window.
        DataRecord[] result = null;

        //если задан тип, то выбираются записи этого типа
        if (type != -1) {
            result = getRecordsBetween(day_start, day_start + 86400000L, type);

        } else {
            result = getRecordsForDay(day_start);
        }
        return result;
    }


    //вытаскиет записи из бд, у которых день между dayBefore и day after и заносит в массив всё это
    public String[] getDataBetween(long dayBefore, long dayAfter, int type, boolean forUpload) {
        String[] result = null;

        if (tableExists("_DailyTableName", true)) {

            // Half-open window [dayBefore, dayAfter) for one type, newest first.
            final String GET_DATA_BETWEEN = "SELECT * FROM _DailyTableName WHERE _DateTime >=? and _DateTime <? and _TYPE=? order by _DateTime desc";

            database = getReadableDatabase();
            Cursor cursor = database.rawQuery(GET_DATA_BETWEEN, new String[]{String.valueOf(dayBefore),
                                                                                String.valueOf(dayAfter),
                                                                                String.valueOf(type)});
            try {
                int len = cursor.getCount();

                if (len > 0) {
                    result = new String[len];
                    cursor.moveToFirst();

                    for (int i = 0; i < len; i++) {
                        // As in getDataForDay, skipping uploaded rows in upload mode leaves null
                        // slots in the array.
                        int uploadFlag = cursor.getInt(4);

                        if (forUpload && uploadFlag == 1) {
                            cursor.moveToNext();
                            continue;
                        }
                        long actDate = cursor.getLong(1);
                        PacketCodec.getInstance().formatTime(actDate);
                        result[i] = cursor.getString(3);
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
                database.close();
            }
        }
        return result;
    }


    //оно сделало то же, что и функция выше, но без for_upload
    public DataRecord[] getRecordsBetween(long dayBefore, long dayAfter, int type) {
        DataRecord[] result = null;

        if (tableExists("_DailyTableName", true)) {

            // Ascending order here, unlike the descending string queries, and all four fields are
            // filled from columns 1 to 4.
            final String SELECT_BETWEEN = "SELECT * FROM _DailyTableName WHERE _DateTime >=? AND _DateTime <? AND _TYPE=? order by _DateTime asc";

            database = getReadableDatabase();

            Cursor cursor = database.rawQuery(SELECT_BETWEEN, new String[]{String.valueOf(dayBefore), String.valueOf(dayAfter), String.valueOf(type)});

            try {
                int len = cursor.getCount();

                if (len > 0) {
                    result = new DataRecord[len];
                    cursor.moveToFirst();

                    for (int i = 0; i < len; i++) {
                        result[i] = new DataRecord();
                        result[i].setTimestamp(cursor.getLong(1));
                        result[i].setType(cursor.getInt(2));
                        result[i].setData(cursor.getString(3));
                        // Only a stored 1 counts as uploaded, matching what saveRecord writes.
                        result[i].setUploaded((cursor.getInt(4) == 1));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
                database.close();
            }
        }

        return result;

    }


    //функция, которая работает так же, как эти две выше, но несколько иначе
    public DataRecord[] getRecordsAround(long day_start, int type) {
        DataRecord[] result = null;

        if (type != -1) {
            // With a type, the window runs from one day before day_start up to, but not including,
            // one day after it, so it spans two days; with -1 it falls back to the single day
            // after day_start.
            result = getRecordsBetween(day_start - 86400000L, day_start + 86400000L, type);

        } else {
            result = getRecordsForDay(day_start);

        }

        return result;

    }


    //функция нахождения определённой записи в БД
    public DataRecord findRecord(long timestamp, int type, int subtype) {

        //таблица существует
        if (tableExists("_DailyTableName", true)) {

            // Timestamp and type narrow the rows; the subtype is then checked by decoding each
            // row's data.
            final String FIND_RECORD = "SELECT * FROM _DailyTableName WHERE _DateTime =? AND _TYPE =?";
            database = getReadableDatabase();
            Cursor cursor = database.rawQuery(FIND_RECORD, new String[]{String.valueOf(timestamp), String.valueOf(type)});
            try {
            int len = cursor.getCount();

            if (len > 0) {
                cursor.moveToFirst();

                for (int i = 0; i < len; i++) {
                    DataRecord result = new DataRecord();
                    result.setTimestamp(cursor.getLong(1));
                    result.setType(cursor.getInt(2));
                    result.setData(cursor.getString(3));

                    // SUM_UNKNOWN has ordinal 0, so a subtype of 0 returns the first matching row
                    // without decoding.
                    if (subtype == SummaryType.SUM_UNKNOWN.ordinal()) {
                        return result;
                    }

                    byte[] record = PacketCodec.getInstance().fromHex(cursor.getString(3));
                    // Otherwise the first row whose decoded summary type has this ordinal wins,
                    // and null follows when none does.
                    if (subtype == PacketCodec.getInstance().getSummaryType(record).ordinal()) {
                        return result;
                    }
                    cursor.moveToNext();
                }
            }
            } finally {
                // Also runs on the early returns above, so the cursor and handle are closed in
                // every case.
                cursor.close();
                database.close();
            }
        }
        return null;
    }


    //функция возвращает количество строк в таблице, удовлетворяющих условию
    public int countRows(String tableName, String sql) {

        // Stays 0 when the table is missing or the query fails, which makes saveRecord insert.
        int count = 0;

        try {
            if (tableExists(tableName, true)) {
                // The condition is pasted in as raw SQL, so callers must pass a complete, valid
                // WHERE expression.
                String countQuery = "SELECT  * FROM " + tableName + " WHERE " + sql;
                // A fresh readable handle is needed, because tableExists closed the shared one.
                Cursor cursor = this.getReadableDatabase().rawQuery(countQuery, null);
                //count находит количество строчек
                try {
                    count = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }
}

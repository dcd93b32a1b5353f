/*
 * Stores formatted log messages with their times in one SQLite table, indexed by time, which
 * LogAppender uses as a lasting buffer between writing and uploading. Its writer thread calls
 * addEntry. Its sender thread trims the table with deleteOutdated, reads the oldest rows with
 * loadRecent and removes uploaded rows with deleteBefore. Each of these four methods catches and
 * logs its own errors rather than throwing, so on failure a caller sees an empty list or no
 * effect.
 */
package logging

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class LogDbOpenHelper(context: Context) :
    SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "limelog"
        private const val TABLE_NAME = "loghistory"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_TIME = "time"
        /**
         * Upper limit on kept rows, enforced by deleteOutdated.
         */
        private const val MAX_ROWS = 20000

        private const val CREATE_TABLE_SQL =
            "create table $TABLE_NAME ($COLUMN_MESSAGE text, $COLUMN_TIME long)"
        private const val CREATE_INDEX_SQL = "create index loghistory_time_idx on $TABLE_NAME ($COLUMN_TIME)"
        private const val DROP_TABLE_SQL = "drop table if exists $TABLE_NAME"
    }

    private val tag = "LogDbOpenHelper"

    /**
     * A failed insert is logged, and that message is lost.
     */
    fun addEntry(message: String, timestamp: Long) {
        try {
            val db = writableDatabase
            val values = ContentValues()
            values.put(COLUMN_MESSAGE, message)
            values.put(COLUMN_TIME, timestamp)
            db.insert(TABLE_NAME, null, values)
        } catch (ex: Exception) {
            Log.e(tag, "add", ex)
        }
    }

    /**
     * The delete is inclusive: every row with time up to and including endTime is removed.
     */
    fun deleteBefore(endTime: Long) {
        val begin = System.currentTimeMillis()
        try {
            val db = writableDatabase
            val result = db.delete(TABLE_NAME, "$COLUMN_TIME<=?", arrayOf(endTime.toString()))
            Log.d(tag, "delete count = $result")
        } catch (throwable: Throwable) {
            Log.e(tag, "delete", throwable)
        }
        Log.d(tag, "delete time= ${System.currentTimeMillis() - begin}")
    }

    // keeps only the newest MAX_ROWS entries
    fun deleteOutdated() {
        val begin = System.currentTimeMillis()
        try {
            val db = writableDatabase
            // The subquery picks the time at offset MAX_ROWS in descending order, which is the
            // 20001st newest. Deleting that row and all older ones leaves the newest 20000. With
            // fewer rows the subquery gives null, the comparison matches nothing, and nothing is
            // deleted.
            val result = db.delete(TABLE_NAME, "$COLUMN_TIME <= (select $COLUMN_TIME from $TABLE_NAME order by $COLUMN_TIME desc limit $MAX_ROWS,1)", arrayOf())
            Log.d(tag, "deleteOutdated count = $result")
        } catch (throwable: Throwable) {
            Log.e(tag, "deleteOutdated", throwable)
        }
        Log.d(tag, "deleteOutdated time = ${System.currentTimeMillis() - begin}")
    }

    /**
     * Rows come ordered by time ascending, so the list holds up to num of the oldest entries in
     * that order. The writable database is used because a failed query rebuilds the table.
     */
    fun loadRecent(num: Int): List<TimestampedMessage> {
        val list = mutableListOf<TimestampedMessage>()
        val begin = System.currentTimeMillis()
        var cur: Cursor? = null
        try {
            val db = writableDatabase
            try {
                cur = db.query(TABLE_NAME, arrayOf(COLUMN_MESSAGE, COLUMN_TIME), null, null, null, null, COLUMN_TIME, num.toString())
            }catch (ex:Exception){
                // the table is broken: recreate it
                db.execSQL(DROP_TABLE_SQL)
                db.execSQL(CREATE_TABLE_SQL)
                db.execSQL(CREATE_INDEX_SQL)
                // After the rebuild every stored row is gone, and the caller gets an empty list.
                return list
            }
            list.clear()
            if (cur == null)
                return list
            if (cur.moveToFirst()) {
                val messageIndex = cur.getColumnIndex(COLUMN_MESSAGE)
                val timeIndex = cur.getColumnIndex(COLUMN_TIME)
                do {
                    val message: String = cur.getString(messageIndex)
                    val time = cur.getLong(timeIndex)
                    list.add(TimestampedMessage(message, time))
                } while (cur.moveToNext())
            }
        } catch (ex: Exception) {
            Log.e(tag, "select", ex)
        } finally {
            // Closed also when reading a row throws.
            if (cur != null && !cur.isClosed)
                cur.close()
        }
        Log.d(tag, "select count = ${list.size}")
        Log.d(tag, "select time = ${System.currentTimeMillis() - begin}")
        return list
    }

    /**
     * Runs once, when the database file is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_SQL)
        db.execSQL(CREATE_INDEX_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

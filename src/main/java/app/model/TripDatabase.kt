/*
 * Stores finished trips as rows of one SQLite table and reads them back as TripInfo objects,
 * keeping nested lists as JSON text columns. addTrip flattens a TripInfo into columns, selectTrips
 * rebuilds every stored row into a list, and deleteAll empties the table. onCreate builds the
 * current schema in one step, while onUpgrade adds columns version by version to older files.
 * selectTrips drops and recreates the table when its query fails, so a schema mismatch discards
 * stored trips instead of failing the caller.
 */
package app.model

import logging.LoggerFactory
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.sql.Date
import java.util.ArrayList
import java.util.Vector
import app.parser.LegacyTripParser
import rhen.taxiandroid.protocol.RoutePartDataList
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.TripMInfo

class TripDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this needs a matching oldv step in onUpgrade and the new column in
         * SQL_CREATE_TABLE, since fresh installs run only onCreate.
         */
        private const val DATABASE_VERSION = 8
        private const val DATABASE_NAME = "taxiandroidtripdb2"
        private const val TABLE_TRIPS = "trips2"
        private const val COLUMN_ORDER_ID = "orderId"
        private const val COLUMN_COST = "cost"
        private const val COLUMN_DISTANCE = "distance"
        private const val COLUMN_ALL_DISTANCE = "alldistance"
        private const val COLUMN_IDLE_PERIOD = "idleperiod"
        private const val COLUMN_TIME_TRIP = "timetrip"
        private const val COLUMN_TARIFF_ID = "idtariff"
        private const val COLUMN_TARIFF_NAME = "tariffname"
        private const val COLUMN_START_TIME = "starttime"
        private const val COLUMN_END_TIME = "endtime"
        private const val COLUMN_FREE_STAND = "freestand"
        private const val COLUMN_TRIP_M_INFO = "tripminfo"
        private const val COLUMN_FIX_SUM = "fixsum"
        private const val COLUMN_START_SUM = "startsum"
        private const val COLUMN_COST_FIX = "costfix"
        private const val COLUMN_COST_TAX = "costtax"
        private const val COLUMN_TIME_MOVE = "timemove"
        private const val COLUMN_WAIT_PERIOD = "waitperiod"
        private const val COLUMN_SUMM_GPS_TARIFF_GRID = "summgpstariffgrid"
        private const val COLUMN_UUID = "uuid"
        private const val COLUMN_ROUTE_PART_DATA_LIST = "routepartdatalist"
        /**
         * Used only by the recovery path in selectTrips.
         */
        private const val SQL_DROP_TABLE = "drop table if exists $TABLE_TRIPS"
        /**
         * Holds the full current schema and is used by onCreate and by the recovery in
         * selectTrips. idx is the only key, so the same orderId or uuid may be stored more than
         * once. Under SQLite's affinity rules, "double" columns are REAL and "long" columns,
         * lacking INT in the type name, are NUMERIC, which still keeps whole numbers as integers.
         */
        private const val SQL_CREATE_TABLE = "create table $TABLE_TRIPS " +
                "(idx integer primary key autoincrement, " +
                "$COLUMN_ORDER_ID integer, $COLUMN_COST double, " +
                "$COLUMN_DISTANCE double, " +
                "$COLUMN_ALL_DISTANCE double, " +
                "$COLUMN_IDLE_PERIOD long, " +
                "$COLUMN_TIME_TRIP long, " +
                "$COLUMN_TARIFF_ID integer, " +
                "$COLUMN_TARIFF_NAME text, " +
                "$COLUMN_START_TIME long, " +
                "$COLUMN_END_TIME long, " +
                "$COLUMN_FREE_STAND long," +
                "$COLUMN_TRIP_M_INFO text," +
                "$COLUMN_FIX_SUM integer," +
                "$COLUMN_START_SUM integer," +
                "$COLUMN_COST_FIX double, " +
                "$COLUMN_COST_TAX double," +
                "$COLUMN_TIME_MOVE long ," +
                "$COLUMN_WAIT_PERIOD long," +
                "$COLUMN_SUMM_GPS_TARIFF_GRID double," +
                "$COLUMN_UUID text, " +
                "$COLUMN_ROUTE_PART_DATA_LIST text " +
                ") "
    }

    private val log = LoggerFactory.getLogger(TripDatabase::class.java)
    /**
     * KotlinModule lets Jackson build Kotlin classes through their constructors when the JSON
     * columns are read back.
     */
    private val jsonMapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule())

    /**
     * Money values are stored as doubles and dates as epoch milliseconds. fixsum and startsum are
     * never set here, so new rows hold NULL in them. Each JSON column has its own try, so a failed
     * serialization leaves only that column NULL while the rest of the row is still inserted.
     * Errors from opening the database are logged as a warning and not rethrown.
     */
    fun addTrip(ti: TripInfo) {
        log.debug("addTrip: $ti")
        try {
            val db = this.writableDatabase
            val values = ContentValues()
            values.put(COLUMN_ORDER_ID, ti.orderId)
            values.put(COLUMN_COST, ti.cost.toDouble())
            values.put(COLUMN_DISTANCE, ti.distance)
            values.put(COLUMN_ALL_DISTANCE, ti.allDistance)
            values.put(COLUMN_IDLE_PERIOD, ti.idlePeriod)
            values.put(COLUMN_TIME_TRIP, ti.timeTrip)
            values.put(COLUMN_TARIFF_ID, ti.tariffIdx)
            values.put(COLUMN_TARIFF_NAME, ti.tariffName)
            // Stored as getTime() milliseconds; selectTrips wraps the same value back into a Date.
            values.put(COLUMN_START_TIME, ti.startTime.time)
            values.put(COLUMN_END_TIME, ti.endTime.time)
            values.put(COLUMN_FREE_STAND, ti.freeStand)
            try {
                val st = TripMInfo.TripMInfoList(ArrayList(ti.tripMList))
                values.put(COLUMN_TRIP_M_INFO, jsonMapper.writeValueAsString(st))
            } catch (e: Exception) {
                log.error(e.toString())
            }
            values.put(COLUMN_COST_FIX, ti.cost_fix.toDouble())
            values.put(COLUMN_COST_TAX, ti.cost_tax.toDouble())
            values.put(COLUMN_TIME_MOVE, ti.timeMove)
            values.put(COLUMN_WAIT_PERIOD, ti.waitPeriod)
            values.put(COLUMN_SUMM_GPS_TARIFF_GRID, ti.summgpstariffgrid.toDouble())
            values.put(COLUMN_UUID, ti.uuid)

            try {
                val st = RoutePartDataList(ti.routePartDataList)
                values.put(COLUMN_ROUTE_PART_DATA_LIST, jsonMapper.writeValueAsString(st))
            } catch (e: Exception) {
                log.error(e.toString())
            }

            // SQLiteDatabase.insert signals a rejected row by returning -1 instead of throwing, so
            // such a failure never reaches the catch below.
            db.insert(TABLE_TRIPS, null, values)
        } catch (e: Exception) {
            log.warn("addTrip: " + e.message)
        }
    }

    /**
     * Removes every row but keeps the table; any Throwable is ignored.
     */
    fun deleteAll() {
        try {
            val db = this.writableDatabase
            db.delete(TABLE_TRIPS, null, null)
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns all rows in whatever order SQLite yields them, since no ORDER BY is given. An empty
     * table or a failed query gives an empty list.
     */
    fun selectTrips(): List<TripInfo> {
        val result: MutableList<TripInfo> = ArrayList()
        // Writable access is needed because the recovery path may drop and recreate the table.
        val db = this.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.query(TABLE_TRIPS, arrayOf(
                    COLUMN_ORDER_ID,
                    COLUMN_COST,
                    COLUMN_DISTANCE,
                    COLUMN_ALL_DISTANCE,
                    COLUMN_IDLE_PERIOD,
                    COLUMN_TIME_TRIP,
                    COLUMN_TARIFF_ID,
                    COLUMN_TARIFF_NAME,
                    COLUMN_START_TIME,
                    COLUMN_END_TIME,
                    COLUMN_FREE_STAND,
                    COLUMN_TRIP_M_INFO,
                    COLUMN_FIX_SUM,
                    COLUMN_START_SUM,
                    COLUMN_COST_FIX,
                    COLUMN_COST_TAX,
                    COLUMN_TIME_MOVE,
                    COLUMN_WAIT_PERIOD,
                    COLUMN_SUMM_GPS_TARIFF_GRID,
                    COLUMN_UUID,
                    COLUMN_ROUTE_PART_DATA_LIST
            ), null, null, null, null, null)
        } catch (e: Exception) {
            // The query fails, for example, when the table lacks a column it names. The table is
            // then rebuilt empty, every stored trip is lost, and cursor stays null, so the method
            // returns an empty list.
            log.error("selectTrip: " + e.message)
            db.execSQL(SQL_DROP_TABLE)
            db.execSQL(SQL_CREATE_TABLE)
            log.warn("RecreateTable ")
        }
        result.clear()
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Text that cannot be read as a TripMInfoList JSON object is handed to
                        // LegacyTripParser instead.
                        val tmInfoDataXml = cursor.getString(cursor.getColumnIndex(COLUMN_TRIP_M_INFO))
                        var tmInfoData = Vector<TripMInfo>()
                        try {
                            // The JSON form is a TripMInfoList object whose list is copied into a
                            // new Vector. A null list throws at !! and so also falls back to the
                            // legacy parser.
                            tmInfoData = Vector(jsonMapper.readValue(tmInfoDataXml, TripMInfo.TripMInfoList::class.java).list!!)
                        } catch (e: Exception) {
                            // A NULL column (serialization failed in addTrip) leaves the list empty.
                            if (tmInfoDataXml != null) {
                                tmInfoData = LegacyTripParser.parseTripList(tmInfoDataXml)
                            }
                        }

                        val routePartListJson = cursor.getString(cursor.getColumnIndex(COLUMN_ROUTE_PART_DATA_LIST))
                        var routePartList = mutableListOf<RoutePartGpsData>()
                        try {
                            // If Jackson cannot read this column, routePartList stays the empty
                            // list and the error is only logged.
                            routePartList = jsonMapper.readValue(routePartListJson, RoutePartDataList::class.java).list
                        } catch (e: Exception) {
                            log.error(e.toString())
                        }

                        // BigDecimal.valueOf goes through Double.toString, so a stored 150.75
                        // comes back as 150.75 rather than as the double's long binary expansion.
                        val cost = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_COST)))
                        val distance = cursor.getDouble(cursor.getColumnIndex(COLUMN_DISTANCE))
                        val allDistance = cursor.getDouble(cursor.getColumnIndex(COLUMN_ALL_DISTANCE))
                        val idlePeriod = cursor.getLong(cursor.getColumnIndex(COLUMN_IDLE_PERIOD))
                        val timeTrip = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_TRIP))
                        val startTime = Date(cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME)))
                        val endTime = Date(cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME)))
                        val orderId = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_ID))
                        val freeStand = cursor.getLong(cursor.getColumnIndex(COLUMN_FREE_STAND))
                        val costFix = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_COST_FIX)))
                        val costTax = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_COST_TAX)))
                        val tariffName = cursor.getString(cursor.getColumnIndex(COLUMN_TARIFF_NAME))
                        val tariffId = cursor.getInt(cursor.getColumnIndex(COLUMN_TARIFF_ID))
                        // Columns added by onUpgrade are NULL in rows written before the upgrade.
                        // Android's SQLite cursor returns 0 for NULL from getLong and getDouble,
                        // so such trips read back with zeros there.
                        val timeMove = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_MOVE))
                        val waitPeriod = cursor.getLong(cursor.getColumnIndex(COLUMN_WAIT_PERIOD))
                        val summgpstarif = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_SUMM_GPS_TARIFF_GRID)))
                        // Null for rows stored before the uuid column existed, since getString
                        // returns null for NULL.
                        val uuid = cursor.getString(cursor.getColumnIndex(COLUMN_UUID))

                        // Arguments are positional and must follow the TripInfo constructor order.
                        // Neighbours often share a type (Long, BigDecimal, Date), so a swap would
                        // still compile and silently mix values.
                        val tripInfo = TripInfo(
                                cost,
                                distance,
                                allDistance,
                                idlePeriod,
                                timeTrip,
                                startTime,
                                endTime,
                                orderId,
                                freeStand,
                                tmInfoData,
                                costFix,
                                costTax,
                                tariffName,
                                tariffId,
                                timeMove,
                                waitPeriod,
                                summgpstarif,
                                uuid,
                                routePartList
                        )
                        result.add(tripInfo)
                        log.debug("selectTrip: $tripInfo")
                    } while (cursor.moveToNext())
                }
            } finally {
                // Closed also when reading a row throws.
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
        return result
    }

    /**
     * Builds the current schema directly, so onUpgrade runs only for files created at a lower
     * version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * Applies each version step above oldVersion up to newVersion in turn, and step n adds the
     * columns introduced in version n. Example: a file at version 5 upgraded to 8 runs steps 6, 7
     * and 8, adding summgpstariffgrid, uuid and routepartdatalist. Each ALTER has its own try, so
     * a column that already exists makes only that statement fail while the rest still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (oldv in oldVersion + 1..newVersion) {
            // Two separate statements are used because SQLite's ALTER TABLE adds one column at a
            // time.
            if (oldv == 2) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_FIX_SUM + " integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_START_SUM + " integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (oldv == 3) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_COST_FIX + " double;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_COST_TAX + " double;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            if (oldv == 4) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_TIME_MOVE + " long;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            if (oldv == 5) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_WAIT_PERIOD + " long;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            if (oldv == 6) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_SUMM_GPS_TARIFF_GRID + " double;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            if (oldv == 7) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_UUID + " text;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // Matches the current DATABASE_VERSION, so this is the last step that can run.
            if (oldv == 8) {
                try {
                    db.execSQL("alter table " + TABLE_TRIPS + " add column " + COLUMN_ROUTE_PART_DATA_LIST + " text;")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}

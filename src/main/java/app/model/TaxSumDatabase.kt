/*
 * Persists a TripMeter's running trip between app starts in a one-table SQLite database.
 * saveTaxometrState deletes every row except the newest, then inserts a fresh row with the meter's
 * counters and times, plus JSON text for the tariff, the trip segments and the GPS points.
 * loadTaxometrState reads only the newest row by idx and writes those values back into the same
 * TripMeter. Segments and tariff are read as JSON first and go to the legacy parsers when that
 * fails. onCreate builds the current schema, onUpgrade adds columns step by step for older
 * versions, and the nested Raw classes give GPS points their JSON shape.
 */
package app.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import app.autooff.TripMeter
import logging.LoggerFactory
import app.parser.LegacyTariffParser
import app.parser.LegacyTripParser
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * SQLiteOpenHelper opens the database lazily: the first writableDatabase call creates it through
 * onCreate, or runs onUpgrade when the stored version is below VERSION.
 */
class TaxSumDatabase(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, VERSION) {
    private val logger = LoggerFactory.getLogger(
        TaxSumDatabase::class.java
    )
    /**
     * Used by saveTaxometrState; loadTaxometrState reads with its own locally built mapper.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
    /**
     * Deletes every row and ignores any exception. After it, loadTaxometrState finds no row and
     * leaves the TripMeter as it is.
     */
    fun clearAll() {
        val db = this.writableDatabase
        try {
            db.delete(TABLE_NAME, null, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Writes the newest saved row into gpsMeter. With an empty table or a failed query, nothing on
     * gpsMeter changes.
     */
    fun loadTaxometrState(gpsMeter: TripMeter) {
        val db = this.writableDatabase
        var c: Cursor? = null
        try {
            // The order-by text carries its own limit, so the cursor holds at most the one row
            // with the highest idx, and the loop below runs at most once.
            c = db.query(
                TABLE_NAME, arrayOf(
                    COL_ORDER_ID,
                    COL_COST,
                    COL_DISTANCE,
                    COL_ALL_DISTANCE,
                    COL_IDLE_PERIOD,
                    COL_TIME_TRIP,
                    COL_NAME_LOGO,
                    COL_START_TIME,
                    COL_END_TIME,
                    COL_DIFFERENCE_TIME,
                    COL_ALL_FREE_STAND_TIME,
                    COL_FREE_STAND_TIME,
                    COL_TARIFF,
                    COL_TRIP_MINFO,
                    COL_TIME_MOVE_INFO,
                    COL_SESSION_KEY,
                    COL_TRIP_POINT,
                    COL_WAIT_PERIOD,
                    COL_MODE_CALC_WAITING,
                    COL_LAST_TIME_RUN_CALC_FOR_WAITING,
                    COL_POINT_RUN_WAITING_MODE
                ),
                null,
                null,
                null,
                null,
                "idx desc limit 1"
            )
        } catch (e: Exception) {
            // c stays null here, so the block below restores nothing and only the close check in
            // finally runs.
            logger.error("Ошибка чтения состояния таксометра2 ", e)
        }
        try {
            if (c != null && c.count != 0) {
                if (c.moveToFirst()) {
                    do {
                        val tripList = c.getString(c.getColumnIndex(COL_TRIP_MINFO))
                        // Существует два формата. Cначала пробуем первый
                        val mapper = ObjectMapper()
                        mapper.registerModule(KotlinModule())
                        try {
                            // component1() yields the segment list of the JSON wrapper written by
                            // saveTaxometrState.
                            val res = mapper.readValue(tripList, TripMInfo.TripMInfoList::class.java).component1()
                            gpsMeter.recorder.restoreTripList(Vector(res))
                            if (res != null && res.size > 0) {
                                // The moving threshold is taken from the last segment's
                                // tarificator minSpeed.
                                gpsMeter.movingThreshold = res[res.size - 1].tarificator.minSpeed.toDouble()
                                gpsMeter.routeNum = res.last().routenum
                            }
                        } catch (e: Exception) {
                            logger.error(e.toString())
                            // A NULL column (serialization failed in the save) restores no segments.
                            val infoList = if (tripList != null) LegacyTripParser.parseTripList(tripList) else Vector()
                            gpsMeter.recorder.restoreTripList(infoList)
                            if (infoList.size > 0) {
                                // The legacy parser returns untyped elements, hence the cast of
                                // the last one to TripMInfo.
                                gpsMeter.movingThreshold = (infoList.elementAt(infoList.size - 1) as TripMInfo).tarificator.minSpeed.toDouble()
                            }
                        }
                        val taxTariff = c.getString(c.getColumnIndex(COL_TARIFF))
                        try {
                            // The tariff is read as JSON first; any exception falls through to the
                            // legacy tariff format.
                            gpsMeter.setTariffSilently(mapper.readValue(taxTariff, TaxometrTariff::class.java))
                        } catch (e: Exception) {
                            logger.error(e.toString())
                            // A NULL column (serialization failed in the save) keeps the tariff.
                            if (taxTariff != null) {
                                gpsMeter.setTariffSilently(LegacyTariffParser.parseTariff(taxTariff))
                            }
                        }

                        // Cleared before filling, so a repeated load does not append to points
                        // already in memory. When the column is empty, the list stays empty.
                        gpsMeter.recorder.gpsPoints.clear()
                        val tripGpsPointList = c.getString(c.getColumnIndex(COL_TRIP_POINT))
                        if (!TextUtils.isEmpty(tripGpsPointList)) {
                            try {
                                val res =
                                    mapper.readValue(tripGpsPointList, TripGpsPointListRaw::class.java)
                                gpsMeter.recorder.gpsPoints.addAll(
                                    res?.toTripGpsPoints() ?: emptyList()
                                )
                            } catch (e: Exception) {
                                // A bad point list is only logged; the rest of the row is still
                                // restored.
                                logger.error("Error reading tripGpsPointList: ", e)
                            }
                        }

                        // При нулевой стартовой сумме тарифа читаем сумму из БД
                        if (gpsMeter.tariff != null) {
                            // compareTo ignores scale, so both 0 and 0.00 count as zero here,
                            // while equals would treat them as different.
                            if (gpsMeter.tariff!!.startSum.compareTo(BigDecimal.ZERO) == 0) {
                                val tariff = gpsMeter.tariff!!
                                val mCost = BigDecimal.valueOf(
                                    c.getDouble(
                                        c.getColumnIndex(
                                            COL_COST
                                        )
                                    )
                                )
                                // Rebuilds the tariff with components 1–6, 8 and 9 unchanged and the
                                // seventh replaced by the cost stored in the row.
                                gpsMeter.setTariffSilently(TaxometrTariff(
                                    tariff.component1(),
                                    tariff.component2(),
                                    tariff.component3(),
                                    tariff.component4(),
                                    tariff.component5(),
                                    tariff.component6(),
                                    mCost,
                                    tariff.component8(),
                                    tariff.component9()
                                ))
                            }
                        }
                        // The orderid column feeds zone, which the log line below prints as
                        // OrderIdx.
                        gpsMeter.zone = c.getInt(c.getColumnIndex(COL_ORDER_ID))
                        gpsMeter.moveDistance = c.getDouble(c.getColumnIndex(COL_DISTANCE))
                        gpsMeter.totalDistance = c.getDouble(c.getColumnIndex(COL_ALL_DISTANCE))
                        gpsMeter.standSum = c.getLong(c.getColumnIndex(COL_IDLE_PERIOD))
                        gpsMeter.totalTime = c.getLong(c.getColumnIndex(COL_TIME_TRIP))
                        gpsMeter.setLogo(c.getString(c.getColumnIndex(COL_NAME_LOGO)))
                        // A stored 0, written when the time was null, comes back as Date(0), the
                        // epoch, not as null.
                        gpsMeter.timeStart = Date(c.getLong(c.getColumnIndex(COL_START_TIME)))
                        gpsMeter.timeFinish = Date(c.getLong(c.getColumnIndex(COL_END_TIME)))
                        gpsMeter.freeStandUsed = c.getLong(c.getColumnIndex(COL_ALL_FREE_STAND_TIME))
                        gpsMeter.freeStandTime = c.getLong(c.getColumnIndex(COL_FREE_STAND_TIME))
                        gpsMeter.prefs.setSessionKey(c.getString(c.getColumnIndex(COL_SESSION_KEY)))
                        gpsMeter.moveTime = c.getLong(c.getColumnIndex(COL_TIME_MOVE_INFO))
                        gpsMeter.waitingTime = c.getLong(c.getColumnIndex(COL_WAIT_PERIOD))
                        gpsMeter.setWaiting(
                            c.getInt(c.getColumnIndex(COL_MODE_CALC_WAITING)) == 1)
                        // Save writes 0 for a null waitStart; takeIf maps it back. For example, a
                        // stored 0 gives null and a stored 5000 gives 5000.
                        gpsMeter.waitStart =
                            c.getLong(c.getColumnIndex(COL_LAST_TIME_RUN_CALC_FOR_WAITING))
                                .takeIf { it != 0L }
                        logger.info("Восстановление таксометра при загрузке: OrderIdx=" + gpsMeter.zone)
                    } while (c.moveToNext())
                }
            }
        } finally {
            // Closed also when restoring a row throws.
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
    }

    // Сохраняем состояние таксометра в таблицу.
    fun saveTaxometrState(gpsMeter: TripMeter) {
        // Delete then insert leaves at most two rows: the previous newest one and the one added
        // here.
        val db = this.writableDatabase
        // A failed delete is ignored, and the insert below still runs.
        try {
            // очищаем таблицу от всех записей, кроме последней
            db.delete(TABLE_NAME, "idx != (select max(idx) from $TABLE_NAME)", null)
        } catch (e: Exception) {
        }
        // пытаемся записать в строку
        try {
            val values = ContentValues()
            values.put(COL_ORDER_ID, gpsMeter.zone)
            // The cost column gets 0.0 on every save; the loader reads it only to rebuild a tariff
            // whose startSum is zero.
            values.put(COL_COST, BigDecimal.ZERO.toDouble())
            values.put(COL_DISTANCE, gpsMeter.moveDistance)
            values.put(COL_ALL_DISTANCE, gpsMeter.totalDistance)
            values.put(COL_IDLE_PERIOD, gpsMeter.standSum)
            values.put(COL_TIME_TRIP, gpsMeter.totalTime)
            values.put(COL_NAME_LOGO, gpsMeter.logoName)
            try {
                // timeStart!! throws when timeStart is null, and the catch stores 0 instead, the
                // same value timeFinish gets below.
                values.put(COL_START_TIME, gpsMeter.timeStart!!.time)
            } catch (e: Exception) {
                values.put(COL_START_TIME, 0)
            }
            if (gpsMeter.timeFinish == null) values.put(
                COL_END_TIME,
                0
            ) else values.put(COL_END_TIME, gpsMeter.timeFinish!!.time)
            values.put(COL_ALL_FREE_STAND_TIME, gpsMeter.freeStandUsed)
            values.put(COL_FREE_STAND_TIME, gpsMeter.freeStandTime)
            try {
                // If serializing fails, the column is left out of values, so the new row's tariff
                // is NULL.
                values.put(COL_TARIFF, mapper.writeValueAsString(gpsMeter.tariff))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            try {
                // The segments are copied into an ArrayList and wrapped in TripMInfoList, the
                // shape loadTaxometrState tries first.
                val res = TripMInfo.TripMInfoList(ArrayList(gpsMeter.recorder.tripList))
                values.put(COL_TRIP_MINFO, mapper.writeValueAsString(res))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            values.put(COL_TIME_MOVE_INFO, gpsMeter.moveTime)
            val sessionKey = gpsMeter.prefs.getSessionKey()
            // An empty key is not written, so the new row has null in this column.
            // loadTaxometrState passes that null to prefs.setSessionKey as it is.
            if (!TextUtils.isEmpty(sessionKey)) {
                values.put(COL_SESSION_KEY, sessionKey)
            }
            try {
                // Points are written through the Raw classes, so the JSON holds only lat, lon and
                // time for each one.
                val res1: TripGpsPointListRaw =
                    TripGpsPointListRaw.fromTripGpsPoints(gpsMeter.recorder.gpsPoints)
                values.put(COL_TRIP_POINT, mapper.writeValueAsString(res1))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            values.put(COL_WAIT_PERIOD, gpsMeter.waitingTime)
            values.put(COL_MODE_CALC_WAITING, if (gpsMeter.isWaiting) 1 else 0)
            // A null waitStart is stored as 0, which the loader turns back into null.
            values.put(COL_LAST_TIME_RUN_CALC_FOR_WAITING, gpsMeter.waitStart ?: 0L)
            // SQLiteDatabase.insert returns -1 on failure rather than throwing.
            db.insert(TABLE_NAME, null, values)
            logger.debug("Сохранение таксометра : OrderIdx=" + gpsMeter.zone)
        } catch (ex: Throwable) {
            // Catches Throwable, so no error from building or inserting the row reaches the
            // caller.
            logger.error("setTaxometrSum: ", ex)
        }
    }

    /**
     * A fresh install gets the full current schema here, and onUpgrade is not called for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Applies each version step above oldVersion in order. For example, upgrading from 3 to 6
        // runs steps 4, 5 and 6, which add trippoint, the three waiting columns and
        // pointrunwaitingmode.
        for (i in oldVersion + 1..newVersion) {
            if (i == 2) {
                try {
                    // Each step has its own try, so a failing alter is printed and later steps
                    // still run.
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_TIME_MOVE_INFO + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 3) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_SESSION_KEY + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 4) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_TRIP_POINT + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 5) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_WAIT_PERIOD + " long;")
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_MODE_CALC_WAITING + " integer;")
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_LAST_TIME_RUN_CALC_FOR_WAITING + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 6) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COL_POINT_RUN_WAITING_MODE + " TEXT;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * Raising this needs a matching i == N step in onUpgrade and the new column in
         * CREATE_TABLE_SQL, so new and upgraded databases agree.
         */
        private const val VERSION = 6
        private const val DB_NAME = "taxiandroidtaxsumdb2"
        private const val TABLE_NAME = "tbltaxsum"
        private const val COL_DIFFERENCE_TIME = "differencetime"
        private const val COL_ORDER_ID = "orderid"
        private const val COL_COST = "cost"
        private const val COL_DISTANCE = "distance"
        private const val COL_ALL_DISTANCE = "alldistance"
        private const val COL_IDLE_PERIOD = "idleperiod"
        private const val COL_TIME_TRIP = "timetrip"
        private const val COL_NAME_LOGO = "namelogo"
        private const val COL_START_TIME = "starttime"
        private const val COL_END_TIME = "endtime"
        private const val COL_ALL_FREE_STAND_TIME = "allfreestandtime"
        private const val COL_FREE_STAND_TIME = "freestandtime"
        private const val COL_TARIFF = "tariff"
        private const val COL_TRIP_MINFO = "tripminfo"
        private const val COL_TIME_MOVE_INFO = "timemoveinfo"
        private const val COL_SESSION_KEY = "sessionkey"
        private val COL_TRIP_POINT = "trippoint"
        private val COL_WAIT_PERIOD = "waitperiod"
        private val COL_MODE_CALC_WAITING = "modecalcwaiting"
        private val COL_LAST_TIME_RUN_CALC_FOR_WAITING = "lasttimeruncalcforwaiting"
        private val COL_POINT_RUN_WAITING_MODE = "pointrunwaitingmode"
        /**
         * The autoincrement idx gives the row order that the load query and the delete in
         * saveTaxometrState both rely on.
         */
        private val CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (idx integer primary key autoincrement, " +
                COL_ORDER_ID + " integer, " +
                COL_COST + " double, " +
                COL_DISTANCE + " double, " +
                COL_ALL_DISTANCE + " double, " +
                COL_IDLE_PERIOD + " long, " +
                COL_TIME_TRIP + " long, " +
                COL_NAME_LOGO + " TEXT, " +
                COL_START_TIME + " long, " +
                COL_END_TIME + " long, " +
                COL_DIFFERENCE_TIME + " long, " +
                COL_ALL_FREE_STAND_TIME + " long, " +
                COL_FREE_STAND_TIME + " long, " +
                COL_TARIFF + " TEXT, " +
                COL_TRIP_MINFO + " TEXT, " +
                COL_TIME_MOVE_INFO + " long, " +
                COL_SESSION_KEY + " TEXT, " +
                COL_TRIP_POINT + " TEXT, " +
                COL_WAIT_PERIOD + " long, " +
                COL_MODE_CALC_WAITING + " integer, " +
                COL_LAST_TIME_RUN_CALC_FOR_WAITING + " long, " +
                COL_POINT_RUN_WAITING_MODE + " TEXT );"
    }

    /**
     * JSON shape of the trippoint column: an object with a pointList array of lat/lon/time
     * entries, converted to and from the protocol TripGpsPoint list.
     */
    data class TripGpsPointListRaw(
        val pointList: List<TripGpsPointRaw>) {
        fun toTripGpsPoints() = pointList.map { it.toTripGpsPoint() }

        companion object {
            fun fromTripGpsPoints(pointList: List<TripGpsPoint>): TripGpsPointListRaw =
                TripGpsPointListRaw(pointList.map { TripGpsPointRaw.fromTripGpsPoint(it) })
        }
    }

    /**
     * One point as stored in JSON; the Kotlin module lets Jackson build it through this
     * constructor.
     */
    data class TripGpsPointRaw (
        val lat: Double,
        val lon: Double,
        val time: Long,
    ) {
        fun toTripGpsPoint(): TripGpsPoint =
            TripGpsPoint(this.lat, this.lon, this.time)

        companion object {
            fun fromTripGpsPoint(point: TripGpsPoint): TripGpsPointRaw =
                TripGpsPointRaw(
                    lat = point.lat,
                    lon = point.lon,
                    time = point.time,
                )
        }
    }
}

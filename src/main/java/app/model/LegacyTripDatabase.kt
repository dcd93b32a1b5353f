/*
 * Opens the older trip database file under its own name and version and only ever clears its trips
 * table. onCreate and onUpgrade do nothing, so this helper never creates or changes a schema.
 */
package app.model

import logging.LoggerFactory
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LegacyTripDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "taxiandroidtripdb"
        private const val TABLE_TRIPS = "trips"
        private const val COLUMN_ORDER_ID = "orderId"
        private const val COLUMN_COST = "cost"
        private const val COLUMN_DISTANCE = "distance"
        private const val COLUMN_ALL_DISTANCE = "alldistance"
        private const val COLUMN_IDLE_PERIOD = "idleperiod"
        private const val COLUMN_TIME_TRIP = "timetrip"
        private const val COLUMN_TARIFF_ID = "idtariff"
        private const val COLUMN_START_TIME = "starttime"
        private const val COLUMN_END_TIME = "endtime"
        private const val COLUMN_FREE_STAND = "freestand"
    }

    private val log = LoggerFactory.getLogger(LegacyTripDatabase::class.java)

    /**
     * Any Throwable, such as a missing trips table in a file this helper never created, is
     * swallowed, so the call quietly does nothing when there is nothing to clear.
     */
    fun deleteAll() {
        try {
            val db = this.writableDatabase
            db.delete(TABLE_TRIPS, null, null)
        } catch (e: Throwable) {
        }
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

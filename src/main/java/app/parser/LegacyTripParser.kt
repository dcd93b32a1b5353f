/*
 * Reads the old XML trip list into a Vector, giving an empty Vector when the list element is
 * absent.
 */
package app.parser

import java.util.Vector
import rhen.taxiandroid.protocol.TripMInfo

/**
 * Список поездок в старом текстовом (XML) формате.
 */
object LegacyTripParser {

    fun parseTripList(text: String): Vector<TripMInfo> =
        Vector(LegacyXmlReader.read(text, TripMInfo.TripMInfoList::class.java).list ?: emptyList())
}

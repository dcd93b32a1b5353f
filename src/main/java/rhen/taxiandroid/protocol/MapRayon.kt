package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayon(
    val pointList: List<MapRayonPoint>
) : Serializable {

    /**
     * Определяет положение точки относительно многоугольника методом луча.
     * @param polygon Многоугольник.
     * @param point Проверяемая точка.
     * @return True - если точка внутри многоугольника, false - если снаружи.
     */
    private fun isPointInside(polygon: List<MapRayonPoint>, point: MapRayonPoint): Boolean {
        if (polygon.size <= 1) return false

        // j starts at the last vertex, so the first edge runs from the last point back to the
        // first, and the list need not repeat its first point.
        var j = polygon.size - 1
        var inside = false
        // An edge counts only when its ends lie on different sides of the point's latitude.
        var prevBelow = polygon[j].latitude < point.latitude
        for (i in polygon.indices) {
            val curBelow = polygon[i].latitude < point.latitude

            val prevDLon = polygon[j].longitude - point.longitude
            val prevDLat = polygon[j].latitude - point.latitude

            val curDLon = polygon[i].longitude - point.longitude
            val curDLat = polygon[i].latitude - point.latitude
            // cross divided by the edge's latitude change is the crossing longitude minus the
            // point's. Both sign tests count only crossings at a smaller longitude, and an odd
            // count means the point is inside.
            val cross = (curDLat - prevDLat) * prevDLon - prevDLat * (curDLon - prevDLon)

            if (curBelow && !prevBelow && cross > 0) inside = !inside
            if (!curBelow && prevBelow && cross < 0) inside = !inside

            prevBelow = curBelow
            j = i
        }
        return inside
    }

    fun getIsInner(longitude: Double, latitude: Double): Boolean =
        isPointInside(pointList, MapRayonPoint(longitude, latitude))

    companion object {
        private const val MAPRAYON_DATA = "MAPRAYON_DATA"

        fun readUniversalInternal(
            in_: MapDataWrapper,
            j: String
        ): MapRayon? {
            // Any failure gives null. A missing key yields "", which Jackson rejects as empty
            // content.
            return try {
                val objectMapper = ObjectMapper()
                // The Kotlin module lets Jackson build the data class through its constructor.
                objectMapper.registerModule(KotlinModule())
                objectMapper.readValue(
                    in_.getString("${MAPRAYON_DATA}_$j", ""),
                    MapRayon::class.java
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

        fun writeUniversalInternal(
            out_: MapDataWrapper,
            j: String,
            mr: MapRayon?
        ) {
            // A null rayon writes no key, so reading it back gives null.
            if (mr != null) try {
                val objectMapper = ObjectMapper()
                objectMapper.registerModule(KotlinModule())
                out_.putString("${MAPRAYON_DATA}_$j", objectMapper.writeValueAsString(mr))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}

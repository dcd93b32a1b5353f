/*
 * A numbered area given by a list of vertices that answers whether a longitude/latitude point lies
 * inside it. getIsInner wraps the coordinates in a PolygonPoint and runs a crossing-parity test
 * over the vertices.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class Polygon(
    val id: Int,
    val pointList: List<PolygonPoint>
) : Serializable {


    private fun isPointInside(polygon: List<PolygonPoint>, point: PolygonPoint): Boolean {
        // Fewer than two vertices enclose nothing, so any point counts as outside.
        if (polygon.size <= 1)
            return false

        var inside = false

// проверяем пересечение полигоном отрезка восток-запад, проведенного через нашу точку
        var j = polygon.size - 1
        // Starting j at the last vertex makes the first edge tested the closing edge from the last
        // vertex to the first.
        var yflag0 = polygon[j].latitude < point.latitude
        for (i in polygon.indices) {
            val yflag1 = polygon[i].latitude < point.latitude
            // ua is the cross product of the vectors from the point to the previous and current
            // vertex. Its sign tells which side of the edge the point is on, so only edges
            // crossing the point's latitude on one side flip inside.
            val ua = (polygon[j].longitude - point.longitude) *
                    (polygon[i].latitude - point.latitude) -
                    (polygon[j].latitude - point.latitude) *
                    (polygon[i].longitude - point.longitude)
// текущая вершина южнее точки, предыдущая - нет
            if (yflag1 && !yflag0 && ua > 0)
                inside = !inside
// предыдущая вершина южнее точки, текущая - нет
            if (!yflag1 && yflag0 && ua < 0)
                inside = !inside
            yflag0 = yflag1
            j = i
        }

        return inside

    }

    fun getIsInner(longitude: Double, latitude: Double): Boolean {
        return isPointInside(pointList, PolygonPoint(0, longitude, latitude))
    }

}

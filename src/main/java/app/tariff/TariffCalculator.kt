/*
 * Splits a trip's ordered GPS points into consecutive legs and prices each leg from a tariff grid.
 * For each leg, the polygons containing each endpoint are found, and the highest-priority matrix
 * line joining any start polygon to any end polygon supplies the cost. The first leg takes the
 * line's arrival cost and later legs take its added cost. buildRouteParts returns the per-leg
 * records, while calculateTotalCost sums the costs of the same legs.
 */
package app.tariff

import java.math.BigDecimal

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.TripGpsPoint

object TariffCalculator {

    /**
     * Returns each grid polygon that contains the point, in grid order, so overlapping polygons
     * all match.
     */
    private fun findContainingPolygons(grid: GpsTariffGrid, point: TripGpsPoint): List<Polygon> {
        return grid.polygonList.filter { it.getIsInner(point.lon, point.lat) }
    }

    // Picks the highest-priority matrix line linking a polygon of the start point to a polygon of the end point.
    private fun buildRoutePart(
        grid: GpsTariffGrid,
        pointFrom: TripGpsPoint,
        pointTo: TripGpsPoint,
        useCostAdd: Boolean
    ): RoutePartGpsData {
        // Returned when no matrix line links the two points' polygons; only the endpoints are set.
        val defaultPart = RoutePartGpsData(
            pointFrom = pointFrom,
            pointTo = pointTo
        )
        var bestLine: TariffingMatrixLine? = null

        for (polyFrom in findContainingPolygons(grid, pointFrom)) {
            val idFrom = polyFrom.component1()
            for (polyTo in findContainingPolygons(grid, pointTo)) {
                val idTo = polyTo.component1()
                for (line in grid.tariffingMatrix) {
                    if (line.idPolygonFrom == idFrom && line.idPolygonTo == idTo) {
                        // The strict comparison keeps the first line found among equal priorities;
                        // of lines with priorities 2 and 5, the 5 wins.
                        if (bestLine == null || bestLine.priority < line.priority) {
                            bestLine = line
                        }
                    }
                }
            }
        }

        if (bestLine != null) {
            val cost = if (useCostAdd) bestLine.costAdd else bestLine.costOfArrival
            return RoutePartGpsData(
                pointFrom = pointFrom,
                pointTo = pointTo,
                idxTarrifingMatrixLine = bestLine.idx,
                idPolygonFrom = bestLine.idPolygonFrom,
                idPolygonTo = bestLine.idPolygonTo,
                cost = cost
            )
        }

        return defaultPart
    }

    @JvmStatic
    fun buildRouteParts(
        gpsTariffGrid: GpsTariffGrid,
        tripGpsPointList: List<TripGpsPoint>
    ): List<RoutePartGpsData> {
        val result = ArrayList<RoutePartGpsData>()
        // For n points there are n-1 legs, and a list of zero or one point gives no legs because
        // the range is empty.
        for (i in 0 until (tripGpsPointList.size - 1)) {
            // Only leg 0 is priced with the arrival cost, and every later leg uses costAdd.
            val isAddPoint = i != 0
            result.add(
                buildRoutePart(
                    gpsTariffGrid,
                    tripGpsPointList[i],
                    tripGpsPointList[i + 1],
                    isAddPoint
                )
            )
        }
        return result
    }

    @JvmStatic
    fun calculateTotalCost(
        gpsTariffGrid: GpsTariffGrid,
        tripGpsPointList: List<TripGpsPoint>
    ): BigDecimal {
        var total = BigDecimal.ZERO
        for (i in 0 until (tripGpsPointList.size - 1)) {
            val isAddPoint = i != 0
            val part = buildRoutePart(
                gpsTariffGrid,
                tripGpsPointList[i],
                tripGpsPointList[i + 1],
                isAddPoint
            )
            // Legs are built the same way as in buildRouteParts, so this total equals the sum of
            // that list's costs.
            total = total.add(part.cost)
        }
        return total
    }
}

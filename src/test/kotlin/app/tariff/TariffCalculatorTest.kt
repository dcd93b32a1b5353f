/*
 * Tests TariffCalculator on a grid of two unit squares. Each consecutive pair of points becomes a
 * route part tagged with the matrix line for its zones. The total adds the first leg's arrival sum
 * to the later legs' add sums.
 */
package app.tariff

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.PolygonPoint
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.TripGpsPoint

class TariffCalculatorTest {
    /**
     * Square id spans lon to lon + 1 on the second PolygonPoint coordinate and 0 to 1 on the
     * third.
     */
    private fun square(id: Int, lon: Double) = Polygon(
        id, listOf(PolygonPoint(0, lon, 0.0), PolygonPoint(1, lon + 1, 0.0), PolygonPoint(2, lon + 1, 1.0), PolygonPoint(3, lon, 1.0))
    )

    /**
     * The constructor takes add before arrival, the reverse of this helper's parameters.
     */
    private fun line(idx: Int, from: Int, to: Int, priority: Int, arrival: Int, add: Int) =
        TariffingMatrixLine(idx, from, to, priority, BigDecimal(add), BigDecimal(arrival))

    @Test
    fun firstLegCostsArrivalLaterLegsTheAddOfTheHighestPriorityLine() {
        val grid = GpsTariffGrid(
            listOf(square(1, 0.0), square(2, 2.0)),
            listOf(line(1, 1, 2, 1, 100, 50), line(2, 1, 2, 5, 200, 70), line(3, 1, 2, 5, 999, 999), line(4, 2, 2, 0, 10, 30))
        )
        val inA = TripGpsPoint(0.5, 0.5, 0)
        val inB = TripGpsPoint(0.5, 2.5, 1)
        val outside = TripGpsPoint(5.0, 5.0, 2)
        // Four points give three parts, one per consecutive pair.
        val parts = TariffCalculator.buildRouteParts(grid, listOf(inA, inB, inB, outside))
        assertEquals(listOf(2, 4, -1), parts.map { it.idxTarrifingMatrixLine })   // tie on priority 5: the first line
        assertEquals(0, BigDecimal(230).compareTo(TariffCalculator.calculateTotalCost(grid, listOf(inA, inB, inB, outside))))
        // A single point has no leg, so nothing is billed.
        assertEquals(0, BigDecimal.ZERO.compareTo(TariffCalculator.calculateTotalCost(grid, listOf(inA))))
    }
}

package rhen.taxiandroid.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

class PacketFabricTest {

    private val tarificator = Tarificator(
        3, "Город", BigDecimal("120.00"), BigDecimal("25.50"), BigDecimal("99"), BigDecimal("150"),
        BigDecimal.ONE, BigDecimal("60"), 120, "%dv% за км", BigDecimal("1.2"), BigDecimal("5"),
        BigDecimal("30"), 180, BigDecimal("4")
    )

    private fun tripRequest(): PacketTripFinishedInfoRequest {
        val segment = TripMInfo(
            77, BigDecimal("312.40"), 4.2, 4.2, 60000, 900000, tarificator,
            Date(1_700_000_000_000), Date(1_700_000_900_000), 30000, 5, 1, 0, 840000, 0
        )
        val part = RoutePartGpsData(
            TripGpsPoint(55.75, 37.61, 1_700_000_000_000), TripGpsPoint(55.76, 37.64, 1_700_000_900_000),
            idxTarrifingMatrixLine = 2, idPolygonFrom = 1, idPolygonTo = 4, cost = BigDecimal("80")
        )
        return PacketTripFinishedInfoRequest(
            77, "392.40", "4.2", "4.2", "60000", "900000", 9, "Эконом", Date(1_700_000_000_000),
            Date(1_700_000_900_000), "30000", Vector(listOf(segment)), "0", "392.40", "840000", "0", "80", "uuid-1",
            listOf(part)
        )
    }

    private fun offeredOrder(): OrderRecord {
        val night = TariffCond(
            idx = 1, tarificator = tarificator, routeNum = 0, fromkm = 2.0, fromtime = 0.0,
            timelimits = TimeLimits(listOf(TimeLimits.TimeInterval(22 * 60, 6 * 60))),
            maprayon = MapRayon(listOf(MapRayonPoint(37.0, 55.0), MapRayonPoint(38.0, 55.0), MapRayonPoint(37.5, 56.0))),
            groupCost = 1, filterNum = 0
        )
        val grid = GpsTariffGrid(
            listOf(Polygon(4, listOf(PolygonPoint(0, 37.0, 55.0), PolygonPoint(1, 38.0, 55.0), PolygonPoint(2, 37.5, 56.0)))),
            listOf(TariffingMatrixLine(2, 1, 4, 10, BigDecimal("80"), BigDecimal("50")))
        )
        val tariff = TaxometrTariff(
            9, "Эконом", listOf(night), grid, BigDecimal("1"), BigDecimal("10"), BigDecimal("99"), true,
            TaxometrSounds("hello", null, "bye")
        )
        return OrderRecord.nullOrderRecord.copy(
            idx = 5, from = "Ленина, 1", tariff = tariff, pickupTime = Date(1_700_000_000_000),
            addressList = listOf(AddressRecord("Ленина, 1", 55.75, 37.61, 20), AddressRecord("Мира, 7"))
        )
    }

    @Test
    fun packetsOfEveryBodyStyleComeBackEqual() {
        val sent = listOf<Packet>(
            PacketCancelOrderRequest(42),
            PacketLoginOLDResponse(closedSmena = true, successful = false, message = "Смена закрыта"),
            PacketPredlagRequest(offeredOrder(), "Срочно", 30, PacketPredlagRequest.ACTION_PREDLAG),
            tripRequest(),
            // Before protocol version 4 the flag is not on the stream.
            PacketLoginOLDRequest(3, 101, "1.0", 0, "start", false),
            // Longer than writeUTF can carry.
            PacketClientChatMessageToServer(7, "Ж".repeat(70_000))
        )
        val buffer = ByteArrayOutputStream()
        sent.forEach { it.writeToStream(DataOutputStream(buffer)) }

        val input = DataInputStream(ByteArrayInputStream(buffer.toByteArray()))
        val received = sent.map { PacketFabric.readPacket(input) }
        assertEquals(sent, received)
        assertEquals(-1, input.read())
    }

    @Test
    @Suppress("DEPRECATION")
    fun gpsPointReadBackIsFoundAsTheOriginal() {
        val point = GPSPointRecord(1_700_000_000_000, 37.61, 55.75, 12.5f, 1_700_000_000_500)
        val buffer = ByteArrayOutputStream()
        GPSPointRecord.write(DataOutputStream(buffer), point)
        val read = GPSPointRecord.read(DataInputStream(ByteArrayInputStream(buffer.toByteArray())))
        assertTrue(read in hashSetOf(point))
    }

    @Test
    fun stoyanCheckAndFinishCheckStayApart() {
        val buffer = ByteArrayOutputStream()
        PacketEkipCheckOnStoyanFinishRequest(5, true).writeToStream(DataOutputStream(buffer))
        PacketEkipCheckOnStoyanRequest(6, false).writeToStream(DataOutputStream(buffer))

        val input = DataInputStream(ByteArrayInputStream(buffer.toByteArray()))
        val finish = PacketFabric.readPacket(input)
        val check = PacketFabric.readPacket(input)
        assertTrue(finish is PacketEkipCheckOnStoyanFinishRequest && finish.stoyanId == 5 && finish.isCheck)
        assertTrue(check is PacketEkipCheckOnStoyanRequest && check.stoyanId == 6 && !check.isCheck)
    }

    @Test
    fun stoyanOrdersAndDistrictListsStayWithTheirOwners() {
        val order = OrderRecord.nullOrderRecord
        val sent = PacketStoyanFullResponse(
            mutableListOf(
                StoyanRecord(-1, "Свободные", 2, 0, false, 0, listOf(order.copy(idx = 1), order.copy(idx = 2))),
                StoyanRecord(4, "Вокзал", 1, 3, true, 0xFF8800, listOf(order.copy(idx = 3)))
            ),
            true, 4, 2,
            mutableListOf(FreeNearstOrderDistanceRecord(7, 1.5)),
            mutableListOf(PredvarOrderCountRecord(8, 3)),
            0
        )
        val buffer = ByteArrayOutputStream()
        sent.writeToStream(DataOutputStream(buffer))
        val received = PacketFabric.readPacket(DataInputStream(ByteArrayInputStream(buffer.toByteArray())))
            as PacketStoyanFullResponse
        assertEquals(sent.stoyanList, received.stoyanList)
        assertEquals(listOf(FreeNearstOrderDistanceRecord(7, 1.5)), received.nearestOrderDistanceList)
        assertEquals(8 to 3, received.predvarOrderCountList.single().let { it.idxDistrict to it.count })
    }
}

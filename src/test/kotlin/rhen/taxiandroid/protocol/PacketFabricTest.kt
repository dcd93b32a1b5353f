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

    @Test
    fun packetsOfEveryBodyStyleComeBackEqual() {
        val sent = listOf<Packet>(
            PacketCancelOrderRequest(42),
            PacketLoginOLDResponse(closedSmena = true, successful = false, message = "Смена закрыта"),
            PacketListHistoryMessageResponse(listOf(
                MessageRecord(1, "01.02", "Заголовок", "Текст", Date(1_700_000_000_000), MessageRecord.TYPE_SENDER_DRIVER),
                MessageRecord(2, "02.02", "", "Ещё", Date(1_700_000_100_000), MessageRecord.TYPE_SENDER_DISPATHER)
            )),
            tripRequest(),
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
}

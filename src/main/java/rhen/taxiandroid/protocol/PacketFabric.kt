/*
 * Maps each packet class to a type number and each number to a reader, and turns bytes from a
 * stream into packets. Both tables are filled once, in the init block, when the object is first
 * used. Afterwards getPacketType gives the number that goes into a header, and readPacket uses the
 * header's number to choose the reader for the body, so writing and reading rely on the same
 * table.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

/**
 * Knows the type number of every packet class and reads packets from the stream.
 */
object PacketFabric {

	/**
	 * This table is keyed by the exact runtime class, so a subclass of a registered packet has no
	 * entry of its own.
	 */
	private val types = HashMap<Class<out Packet>, Int>()
	/**
	 * Each reader parses exactly one body, from a stream that holds only that body.
	 */
	private val readers = HashMap<Int, (DataInputStream) -> Packet>()

	/**
	 * T is inferred from the reader's return type: the lambda { PacketEchoRequest.of(it) } makes T
	 * PacketEchoRequest, so that class gets the number. Registering the same number or the same
	 * class twice keeps only the last mapping.
	 */
	private inline fun <reified T : Packet> register(type: Int, noinline reader: (DataInputStream) -> T) {
		types[T::class.java] = type
		readers[type] = reader
	}

	/**
	 * These numbers travel in every header, so an existing packet must keep its number. They
	 * follow the alphabetical order of the class names, and fitting a new packet into that order
	 * by shifting the others would change what every later number means on the wire.
	 */
	init {
		register(1) { PacketAppLogEventRequest.of(it) }
		register(2) { PacketCancelOrderRequest.of(it) }
		register(3) { PacketCancelOrderResponse.of(it) }
		register(4) { PacketChangeFlagForAuto.of(it) }
		register(5) { PacketClientChatMessageToServer.of(it) }
		register(6) { PacketClientEventRequest.of(it) }
		register(7) { PacketClientStateAddInfoCreditRequest.of(it) }
		register(8) { PacketClientStateAddInfoCreditResponse.of(it) }
		register(9) { PacketClientStateAddInfoPhotoOsmotrRequest.of(it) }
		register(10) { PacketClientStateAddInfoPhotoOsmotrResponse.of(it) }
		register(11) { PacketClientStateChangedRequest.of(it) }
		register(12) { PacketClientStateChangedResponse.of(it) }
		register(13) { PacketConfirmReservOrderRequest.of(it) }
		register(14) { PacketConfirmReservOrderResponse.of(it) }
		register(15) { PacketCreateSessionRequest.of(it) }
		register(16) { PacketCreateSessionResponse.of(it) }
		register(17) { PacketCreditRequest.of(it) }
		register(18) { PacketCreditResponse.of(it) }
		register(19) { PacketEarlyConfirmReservOrderRequest.of(it) }
		register(20) { PacketEarlyConfirmReservOrderResponse.of(it) }
		register(21) { PacketEchoRequest.of(it) }
		register(22) { PacketEchoResponse.of(it) }
		register(23) { PacketEkipCheckOnStoyanFinishRequest.of(it) }
		register(24) { PacketEkipCheckOnStoyanRequest.of(it) }
		register(25) { PacketEkipCheckOnStoyanResponse.of(it) }
		register(26) { PacketEkipListOnStoyanRequest.of(it) }
		register(27) { PacketEkipListOnStoyanResponse.of(it) }
		register(28) { PacketFCMTokenRequest.of(it) }
		register(29) { PacketFinishOsmotrRequest.of(it) }
		register(30) { PacketFinishOsmotrResponse.of(it) }
		register(31) { PacketFirstOsmotrRequest.of(it) }
		register(32) { PacketFirstOsmotrResponse.of(it) }
		register(33) { PacketFiscalCheckRequest.of(it) }
		register(34) { PacketFiscalCheckResponse.of(it) }
		register(35) { PacketListClientChatMessagesRequest.of(it) }
		register(36) { PacketListClientChatMessagesResponse.of(it) }
		register(37) { PacketListGPSPointRequest.of(it) }
		register(38) { PacketListHistoryMessageRequest.of(it) }
		register(39) { PacketListHistoryMessageResponse.of(it) }
		register(40) { PacketListHistoryOrderRequest.of(it) }
		register(41) { PacketListHistoryOrderResponse.of(it) }
		register(42) { PacketListReservationOrderRequest.of(it) }
		register(43) { PacketListReservationOrderResponse.of(it) }
		register(44) { PacketLoginOLDRequest.of(it) }
		register(45) { PacketLoginOLDResponse.of(it) }
		register(46) { PacketMessageToDispatcherRequest.of(it) }
		register(47) { PacketMessageToDispatcherResponse.of(it) }
		register(48) { PacketPredlagRequest.of(it) }
		register(49) { PacketPredlagRequestAcc.of(it) }
		register(50) { PacketPredlagResponse.of(it) }
		register(51) { PacketPredlagResponseAcc.of(it) }
		register(52) { PacketPrefsCommon.of(it) }
		register(53) { PacketRatingRequest.of(it) }
		register(54) { PacketRatingResponse.of(it) }
		register(55) { PacketRegularOsmotrWithNumPhotoRequest.of(it) }
		register(56) { PacketReportEkipCoordsRequest.of(it) }
		register(57) { PacketStoyanFullResponse.of(it) }
		register(58) { PacketStoyanListRequest.of(it) }
		register(59) { PacketTakeDelayPhotoosmotrRequest.of(it) }
		register(60) { PacketTakeDelayPhotoosmotrResponse.of(it) }
		register(61) { PacketTakeFreeOrderRequest.of(it) }
		register(62) { PacketTakeFreeOrderResponse.of(it) }
		register(63) { PacketTakeReservOrderRequest.of(it) }
		register(64) { PacketTakeReservOrderResponse.of(it) }
		register(65) { PacketTerminalStateChanged.of(it) }
		register(66) { PacketTripFinishedInfoRequest.of(it) }
		register(67) { PacketTripFinishedInfoResponse.of(it) }
		register(68) { PacketVersionInfoRequest.of(it) }
		register(69) { PacketVersionInfoResponse.of(it) }
	}

	/**
	 * Throws for any packet whose exact class was never registered.
	 */
	fun getPacketType(p: Packet): Int =
		types[p.javaClass] ?: throw IllegalArgumentException("No packet type for ${p.javaClass.name}")

	/**
	 * Reads the header, then the whole body by its length, and parses the body from its own
	 * stream, so a body its reader does not use up cannot shift the next packet.
	 */
	@Throws(IOException::class)
	fun readPacket(in_: DataInputStream): Packet {
		val header = PacketHeader.read(in_)
		// PacketHeader.read has already rejected a negative bodyLength, so the array size is never
		// negative.
		val body = ByteArray(header.bodyLength)
		// This call blocks until the whole body has arrived, and a stream that ends first throws
		// EOFException.
		in_.readFully(body)
		// The body has already been consumed at this point, so after an unknown type the stream
		// stands at the next header.
		val reader = readers[header.packetType] ?: throw IOException("Unknown packet type ${header.packetType}")
		return reader(DataInputStream(ByteArrayInputStream(body)))
	}
}

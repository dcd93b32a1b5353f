/*
 * Stand-in dispatch server, for tests and local runs; not the real dispatch service.
 * It speaks the app's own protocol (rhen.taxiandroid.protocol) on 127.0.0.1:7001 and 7002, takes its
 * drivers, vehicles, stands, orders, tariffs and prefs from stubs/server/data.json, answers every
 * request the app sends from that data, and pushes client state, prefs, an order offer or a message
 * when its caller asks. Its HTTP side on 127.0.0.1:7080 (JDK com.sun.net.httpserver) receives log
 * uploads, offers an update (manifest taxiandroid/update.txt, made from the files in
 * stubs/server/www/taxiandroid) and shows the driver cabinet pages.
 * Run it alone with its main(); tests start and stop it themselves.
 */
package stubs.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import rhen.taxiandroid.protocol.*
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DispatchServer(dataFile: File = File("stubs/server/data.json"), private val wwwDir: File = File("stubs/server/www")) {

    private val mapper = ObjectMapper().registerModule(KotlinModule())
    private val data: JsonNode = mapper.readTree(dataFile)
    private val sockets = ArrayList<ServerSocket>()
    private var http: HttpServer? = null

    /** One logged-in (or logging-in) app. */
    inner class Client(val socket: Socket) {
        private val out = DataOutputStream(socket.getOutputStream())
        var callsign = 0
        var state = 0
        var order: OrderRecord = OrderRecord.nullOrderRecord
        var stoyanId = 0

        @Synchronized
        fun send(packet: Packet) {
            packet.writeToStream(out)
            out.flush()
        }
    }

    val clients: MutableList<Client> = CopyOnWriteArrayList()

    /** Every packet the app sent, in order. */
    val received: MutableList<Packet> = CopyOnWriteArrayList()

    /** Log upload bodies received over HTTP. */
    val uploads: MutableList<String> = CopyOnWriteArrayList()

    private val chats = HashMap<Int, MutableList<ClientChatMessageRecord>>()
    private val photoBytes = HashMap<Int, Int>()

    /** The order each callsign's taximeter runs for (started, not yet stopped); it outlives the connection. */
    private val runningTrips = java.util.concurrent.ConcurrentHashMap<Int, OrderRecord>()

    private var portsLock: FileLock? = null

    /**
     * Test runs of several checkouts on this machine share the fixed ports, so a stand-in first
     * waits for the machine-wide lock (and stops one this process left running), then for the
     * ports themselves.
     */
    fun start(ports: List<Int> = listOf(7001, 7002), httpPort: Int = 7080): DispatchServer {
        synchronized(DispatchServer) {
            running?.stop()
            running = this
        }
        portsLock = FileChannel.open(LOCK_FILE, StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        val localhost = InetAddress.getByName("127.0.0.1")
        for (port in ports) {
            val server = ServerSocket()
            server.reuseAddress = true
            val deadline = System.currentTimeMillis() + 120000
            while (true) {
                try {
                    server.bind(InetSocketAddress(localhost, port))
                    break
                } catch (e: BindException) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(200)
                }
            }
            sockets.add(server)
            thread(isDaemon = true, name = "dispatch-$port") { accept(server) }
        }
        if (httpPort > 0) startHttp(httpPort)
        return this
    }

    fun stop() {
        sockets.forEach { it.close() }
        sockets.clear()
        dropClients()
        http?.stop(0)
        http = null
        portsLock?.let {
            it.release()
            it.channel().close()
        }
        portsLock = null
        synchronized(DispatchServer) {
            if (running === this) running = null
        }
    }

    /** Closes every app connection (the server went away). */
    fun dropClients() {
        clients.forEach { it.socket.close() }
        clients.clear()
    }

    /** Waits until the app has sent a packet of this class, and returns it. */
    fun <T : Packet> awaitPacket(type: Class<T>, timeoutMs: Long = 10000): T? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            received.firstOrNull { type.isInstance(it) }?.let { return type.cast(it) }
            Thread.sleep(50)
        }
        return null
    }

    private fun accept(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            val client = Client(socket)
            clients.add(client)
            thread(isDaemon = true) { serve(client) }
        }
    }

    private fun serve(client: Client) {
        val input = DataInputStream(client.socket.getInputStream())
        try {
            while (true) {
                val packet = PacketFabric.readPacket(input)
                received.add(packet)
                answer(client, packet)
            }
        } catch (e: IOException) {
            clients.remove(client)
        }
    }

    // ------------------------------------------------------------------ data

    private fun driver(callsign: Int): JsonNode? = data["drivers"].firstOrNull { it["callsign"].asInt() == callsign }

    private fun order(idx: Int): OrderRecord {
        val o = data["orders"].first { it["idx"].asInt() == idx }
        return OrderRecord.nullOrderRecord.copy(
            idx = idx,
            from = o["from"].asText(),
            to = o["to"].asText(),
            fio = o["fio"].asText(),
            phone = o["phone"].asText(),
            comment = o["comment"].asText(),
            distance = o["distance"].asInt(),
            latitude = o["latitude"].asDouble(),
            longitude = o["longitude"].asDouble(),
            predvar = o.path("predvar").asBoolean(false),
            tariff = tariffs().firstOrNull { it.idx == o.path("tariff").asInt(-1) },
            displayCostRecord = OrderRecord.DisplayCostRecord(
                BigDecimal(o["cost"].asText()), OrderRecord.DisplayCostRecord.Type.FIXED
            ),
            isChatAvailable = true,
            isCanTaxWaitTime = true,
            isCanCancelOrder = true
        )
    }

    private fun orders(field: String): List<OrderRecord> = data[field].map { order(it.asInt()) }

    private fun tariffs(): List<TaxometrTariff> =
        data["tariffs"].map { TaxometrTariff.objectMapper.treeToValue(it, TaxometrTariff::class.java) }

    private fun districts(): MutableList<District> =
        data["districts"].map { District(it["idx"].asInt(), it["name"].asText(), it["isDefault"].asBoolean()) }.toMutableList()

    fun prefs(): PacketPrefsCommon {
        val p = data["prefs"]
        return PacketPrefsCommon(
            messageTempls = p["messageTempls"].map { it.asText() }.toTypedArray(),
            intervalSendGPS = p["intervalSendGPS"].asInt(),
            defaultLogo = "",
            tariffList = tariffs().toMutableList(),
            dateTimeServer = Date(),
            limDistEnableTax = p["limDistEnableTax"].asInt(),
            askRating = true,
            incompatiblePrgs = "",
            maxFinishRayonCnt = p["maxFinishRayonCnt"].asInt(),
            showFreeOrder_strict = p["showFreeOrder_strict"].asBoolean(),
            isPayByCardEnabled = false,
            limetaxiPath = p["limetaxiPath"].asText(),
            freeOrderListShowDistance = p["freeOrderListShowDistance"].asBoolean(),
            showCostInOrderList = p["showCostInOrderList"].asBoolean(),
            callClientDirect = false,
            currency = p["currency"].asText(),
            isMeetOrder = false,
            isMeetOrderForAuto = false,
            isShowDynKoef = false,
            isShowDynKoefDetail = false,
            isPredvarOrderForAuto = true,
            isShowFeatures = false,
            isNotRestartTaxometer = false,
            isShowNearestButton = true,
            logLevel = p["logLevel"].asInt(),
            isDistanceCalcViaRoute = false,
            fcmSenderId = p.path("fcmSenderId").asText(""),
            availableDistrictsList = districts(),
            startTaxWaitType = 0,
            fiscalModeCash = PacketPrefsCommon.FiscalMode.OPTIONAL,
            fiscalModeCard = PacketPrefsCommon.FiscalMode.MANDATORY,
            fiscalModeCardDirect = PacketPrefsCommon.FiscalMode.NO,
            fiscalModeDogovor = PacketPrefsCommon.FiscalMode.NO,
            isShowClientLate = true,
            taxometerRemoveAfterNSec = p["taxometerRemoveAfterNSec"].asInt(),
            breakingnewsid = 0,
            timeZoneOffset = p["timeZoneOffset"].asInt(),
            npdDebtInfo = null,
            isShowInputCustomMessage = true,
            paidWaitingAutoOffDistM = p["paidWaitingAutoOffDistM"]?.asInt(),
            paidWaitingAutoOffTimeSec = p["paidWaitingAutoOffTimeSec"]?.asInt()
        )
    }

    private fun stands(client: Client): PacketStoyanFullResponse {
        val list = data["stands"].map { s ->
            StoyanRecord(
                s["idx"].asInt(), s["name"].asText(), s["orders"].size(), s["crews"].size(),
                s.path("finish").asBoolean(false), s["color"].asInt(), s["orders"].map { order(it.asInt()) }
            )
        }.toMutableList()
        val checked = client.stoyanId != 0
        val position = data["stands"].firstOrNull { it["idx"].asInt() == client.stoyanId }
            ?.get("crews")?.indexOfFirst { it.asInt() == client.callsign }?.plus(1) ?: 0
        return PacketStoyanFullResponse(
            list, checked, client.stoyanId, position,
            mutableListOf(FreeNearstOrderDistanceRecord(1, data["orders"][0]["distance"].asDouble())),
            mutableListOf(), list.sumOf { it.orderCount }
        )
    }

    // ------------------------------------------------------------------ answers

    private fun answer(client: Client, packet: Packet) {
        when (packet) {
            is PacketCreateSessionRequest -> login(client, packet)
            is PacketEchoRequest -> client.send(PacketEchoResponse())
            is PacketVersionInfoRequest -> client.send(PacketVersionInfoResponse(true, ""))
            is PacketClientEventRequest -> onEvent(client, packet)
            is PacketListHistoryOrderRequest -> client.send(PacketListHistoryOrderResponse(orders("history")))
            is PacketListReservationOrderRequest -> client.send(PacketListReservationOrderResponse(orders("reservations")))
            is PacketListHistoryMessageRequest -> client.send(PacketListHistoryMessageResponse(messages()))
            is PacketStoyanListRequest -> client.send(stands(client))
            is PacketEkipCheckOnStoyanRequest -> {
                client.stoyanId = if (packet.isCheck) packet.stoyanId else 0
                client.send(PacketEkipCheckOnStoyanResponse(true, ""))
            }
            is PacketEkipCheckOnStoyanFinishRequest -> client.send(PacketEkipCheckOnStoyanResponse(true, ""))
            is PacketEkipListOnStoyanRequest -> client.send(
                PacketEkipListOnStoyanResponse(
                    data["stands"].firstOrNull { it["idx"].asInt() == packet.stoyanId }?.get("crews")?.map { it.asInt() } ?: listOf()
                )
            )
            is PacketTakeFreeOrderRequest -> {
                client.send(PacketTakeFreeOrderResponse(true, ""))
                pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, order(packet.orderIdx))
            }
            is PacketPredlagRequestAcc -> {}
            is PacketPredlagResponse -> {
                client.send(PacketPredlagResponseAcc(true, ""))
                if (packet.isAccepted) pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, order(packet.orderIdx))
            }
            is PacketConfirmReservOrderRequest -> client.send(PacketConfirmReservOrderResponse(true, ""))
            is PacketTakeReservOrderRequest -> client.send(PacketTakeReservOrderResponse(true, ""))
            is PacketEarlyConfirmReservOrderRequest -> client.send(PacketEarlyConfirmReservOrderResponse(true, ""))
            is PacketCancelOrderRequest -> {
                client.send(PacketCancelOrderResponse(true, ""))
                pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_OK, OrderRecord.nullOrderRecord)
            }
            is PacketLoginOLDRequest -> {
                client.send(PacketLoginOLDResponse(!packet.needOpenSmena, true, ""))
                if (packet.needOpenSmena) pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_OK, client.order)
            }
            is PacketCreditRequest -> client.send(PacketCreditResponse(true, "Обещанный платёж подключён"))
            is PacketClientStateAddInfoCreditRequest ->
                client.send(PacketClientStateAddInfoCreditResponse(true, "Доступен обещанный платёж"))
            is PacketClientStateAddInfoPhotoOsmotrRequest -> client.send(
                PacketClientStateAddInfoPhotoOsmotrResponse(
                    data["photoHints"].map { PhotoRecord(it.asText(), null, "") }, true, "Нужен фотоосмотр"
                )
            )
            is PacketTakeDelayPhotoosmotrRequest -> client.send(PacketTakeDelayPhotoosmotrResponse(true, ""))
            is PacketFirstOsmotrRequest -> {
                photoBytes[client.callsign] = 0
                client.send(PacketFirstOsmotrResponse(true, ""))
            }
            is PacketRegularOsmotrWithNumPhotoRequest -> photoBytes[client.callsign] =
                (photoBytes[client.callsign] ?: 0) + java.util.Base64.getDecoder().decode(packet.bufferBase64).size
            is PacketFinishOsmotrRequest -> {
                val ok = photoBytes[client.callsign] == packet.lenPhoto
                client.send(PacketFinishOsmotrResponse(ok, if (ok) "" else "Фото получены не полностью"))
            }
            is PacketRatingRequest -> client.send(PacketRatingResponse(true, ""))
            is PacketTripFinishedInfoRequest -> client.send(PacketTripFinishedInfoResponse(true, ""))
            is PacketFiscalCheckRequest -> client.send(
                PacketFiscalCheckResponse(PacketFiscalCheckResponse.FiscalCheckResult.Success("http://127.0.0.1:7080/check/" + packet.uuid))
            )
            is PacketMessageToDispatcherRequest -> client.send(PacketMessageToDispatcherResponse(true, ""))
            is PacketClientChatMessageToServer -> synchronized(chats) {
                chats.getOrPut(packet.orderid) { ArrayList() }.add(
                    ClientChatMessageRecord(System.nanoTime().toString(), ClientChatMessageRecord.TYPE_SENDER_DRIVER, packet.message, Date())
                )
            }
            is PacketListClientChatMessagesRequest -> client.send(
                PacketListClientChatMessagesResponse(synchronized(chats) { ArrayList(chats[packet.orderId] ?: listOf()) })
            )
            // state acks, coordinates, app log, flags, tokens, terminal states: kept in `received` only
            else -> {}
        }
    }

    private fun login(client: Client, p: PacketCreateSessionRequest) {
        val d = driver(p.pozyvnoi)
        if (d == null || d["password"].asText() != p.password) {
            client.send(PacketCreateSessionResponse(PacketCreateSessionResponse.RETCODE_WRONG_POZ_PSW, "", trackedApps = ArrayList()))
            return
        }
        val vehicles = d["vehicles"].map { VehicleInfo(it["idx"].asInt(), it["name"].asText()) }.toMutableList()
        val crew = d["crew"].map { DriverInfo(it["idx"].asInt(), it["name"].asText(), it["pin"].asText().isNotEmpty()) }.toMutableList()
        val vehicleOk = vehicles.size == 1 || vehicles.any { it.idx == p.vehicleid }
        val member = if (crew.size == 1) d["crew"][0] else d["crew"].firstOrNull { it["idx"].asInt() == p.driverid }
        val retcode = when {
            !vehicleOk || member == null -> PacketCreateSessionResponse.RETCODE_NEED_AUTH
            member["pin"].asText().isNotEmpty() && member["pin"].asText() != p.pincode -> PacketCreateSessionResponse.RETCODE_WRONG_PINCODE
            else -> PacketCreateSessionResponse.RETCODE_OK
        }
        // The prefs and the driver's state go first, so an app that sees the answer has them.
        if (retcode == PacketCreateSessionResponse.RETCODE_OK) {
            client.callsign = p.pozyvnoi
            client.send(prefs())
            val running = runningTrips[client.callsign]
            if (running != null) pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, running)
            else pushState(client, d["state"].asInt(), OrderRecord.nullOrderRecord, d.path("message").asText(""))
        }
        client.send(PacketCreateSessionResponse(retcode, if (retcode == 1) "key-${p.pozyvnoi}" else "", vehicles, crew, ArrayList()))
    }

    private fun onEvent(client: Client, p: PacketClientEventRequest) {
        when (p.event) {
            PacketClientEventRequest.DO_CHECKBLOCK -> pushState(client, client.state, client.order)
            PacketClientEventRequest.DO_PREDVARCONFIRM, PacketClientEventRequest.DO_PREDVARCANCEL,
            PacketClientEventRequest.DO_ORDERCONFIRMDELIVERED ->
                pushState(client, PacketClientStateChangedRequest.CLIENT_STATE_OK, OrderRecord.nullOrderRecord)
            PacketClientEventRequest.EVENT_TAXSTART, PacketClientEventRequest.EVENT_TAXSTARTWAIT ->
                if (p.orderid > 0 && p.orderid == client.order.idx) runningTrips[client.callsign] = client.order
            PacketClientEventRequest.EVENT_TAXSTOP -> runningTrips.remove(client.callsign)
        }
    }

    private fun messages(): List<MessageRecord> = data["messages"].map {
        MessageRecord(it["idx"].asInt(), "", it["title"].asText(), it["body"].asText(), Date(), MessageRecord.TYPE_SENDER_DISPATCHER)
    }

    // ------------------------------------------------------------------ pushes (the caller asks)

    private fun client(callsign: Int): Client = clients.first { it.callsign == callsign }

    fun pushState(client: Client, state: Int, order: OrderRecord, message: String = "") {
        client.state = state
        client.order = order
        val uncompleted = runningTrips[client.callsign]?.idx == order.idx
        client.send(PacketClientStateChangedRequest(state, 0, message, uncompleted, 1.0, 0, "", order, null))
    }

    /** Pushes a client state (with the order of that idx, 0 for none) to the app logged in as callsign. */
    fun pushState(callsign: Int, state: Int, orderIdx: Int = 0, message: String = "") =
        pushState(client(callsign), state, if (orderIdx == 0) OrderRecord.nullOrderRecord else order(orderIdx), message)

    fun pushPrefs(callsign: Int) = client(callsign).send(prefs())

    /** Offers the order to the driver (frmOrderPredlag). */
    fun pushOffer(callsign: Int, orderIdx: Int, timeOut: Int = 30) =
        client(callsign).send(PacketPredlagRequest(order(orderIdx), "Новый заказ", timeOut, PacketPredlagRequest.ACTION_PREDLAG))

    /** Sends a dispatcher message that pops up in frmMessage. */
    fun pushMessage(callsign: Int, title: String, body: String) =
        client(callsign).send(
            PacketListHistoryMessageResponse(listOf(MessageRecord(0, "", title, body, Date(), MessageRecord.TYPE_SENDER_DISPATCHER)))
        )

    // ------------------------------------------------------------------ HTTP

    private fun startHttp(port: Int) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/autocabinet/uploadlog") { ex ->
            uploads.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            reply(ex, 200, "OK", "text/plain")
        }
        server.createContext("/autocabinet/") { ex ->
            val page = ex.requestURI.path.removePrefix("/autocabinet/")
            val text = data["pages"].path(page).asText("Раздел «$page»")
            reply(ex, 200, "<html><body><h3>$page</h3><p>$text</p></body></html>", "text/html; charset=utf-8")
        }
        server.createContext("/taxiandroid/update.txt") { ex -> reply(ex, 200, updateManifest(), "text/plain") }
        server.createContext("/") { ex ->
            val file = File(wwwDir, ex.requestURI.path.removePrefix("/"))
            if (file.isFile) reply(ex, 200, file.readBytes(), "application/octet-stream")
            else reply(ex, 404, "Not found", "text/plain")
        }
        server.start()
        http = server
    }

    /** The version the update side offers; the data file's "update" version until a test sets it. */
    @Volatile var updateVersion: String = data.path("update").path("version").asText("1.0")

    /** The version, then "file md5 size" for each file under www/taxiandroid. */
    private fun updateManifest(): String {
        val dir = File(wwwDir, "taxiandroid")
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: listOf()
        return (listOf(updateVersion) + files.map { f ->
            val md5 = java.security.MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            "${f.name} $md5 ${f.length()}"
        }).joinToString("\n") + "\n"
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String) = reply(ex, code, body.toByteArray(), type)

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val LOCK_FILE = Paths.get(System.getProperty("java.io.tmpdir"), "dispatch-stand-in.lock")
        private var running: DispatchServer? = null

        @JvmStatic
        fun main(args: Array<String>) {
            DispatchServer(File(args.getOrElse(0) { "stubs/server/data.json" })).start()
            println("Stand-in dispatch server on 127.0.0.1:7001, 7002 and http://127.0.0.1:7080")
            Thread.currentThread().join()
        }
    }
}

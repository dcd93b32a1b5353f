/*
 * Runs as the single link to the dispatch server and holds the driver's session. A connect thread
 * keeps trying to connect, then logs in with pending or saved credentials. From then on every
 * incoming packet passes through onPacketReceived: a packet that matches a waiting request's slot
 * wakes that request, and any other packet updates prefs, the client state, offers, messages,
 * stands or chat. Screens call request, which blocks up to 20 seconds, or sendPacket, which does
 * not wait, often from a fresh thread. A pushed state is kept as a pending state and shown through
 * frmToMainForm only while in the foreground, and messages queue for frmMessage. onDestroy clears
 * the static instance, then sends the exit event and closes the link on a background thread.
 */
package rhen.taxiandroid.comm

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import app.autooff.TripMeter
import app.model.AppSettings
import app.model.SoundPlayer
import app.net.CallbackList
import app.net.EchoWatchdog
import app.net.EventListener
import app.net.NetException
import app.net.PacketSlot
import app.net.PendingState
import app.net.PendingStateHolder
import app.net.ServerMessage
import app.net.TcpConnection
import logging.LogConfigurator
import logging.LoggerFactory
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmAuth
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmOrderPredlag
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.protocol.*
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The connection to the dispatch server and the one current session. frmWelcome starts this
 * service after saving the credentials; it connects (primary, then secondary server), logs in,
 * keeps the client state and prefs the server pushes, opens the screen for each state through
 * frmToMainForm/frmTemp, queues server messages for frmMessage and sends the screens' requests.
 */
class Session : Service(), EventListener {

    companion object {
        /**
         * Set at the end of onCreate and cleared in onDestroy; volatile so any thread sees the
         * latest service or null.
         */
        @Volatile
        private var current: Session? = null

        /** The running session, or null when the service is not running. */
        @JvmStatic
        fun getCurrent(): Session? = current

        /**
         * Same result as getCurrent.
         */
        @JvmStatic
        fun getInstance(): Session? = getCurrent()

        /** Connection states: 0 stopped, 1 connecting, 3 connected (logging in or logged in). */
        const val STATE_STOPPED = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 3

        /**
         * Milliseconds that request waits for a reply, counted from just after the send, so 20000
         * means 20 seconds.
         */
        private const val REPLY_TIMEOUT = 20000L
    }

    /** Receipt mode for the order's payment type: NONE no button, PROBABLY shown disabled. */
    enum class FiscalMode { NONE, PROBABLY, ASK, REQ }

    private val log = LoggerFactory.getLogger(Session::class.java)
    /**
     * Posts listener dispatch and taximeter calls onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Both are assigned in onCreate, so touching them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: AppSettings
    private lateinit var connection: TcpConnection
    /**
     * A new watchdog is made on each successful connect and shut down on a failed attempt, on
     * reconnect and on destroy.
     */
    private var watchdog: EchoWatchdog? = null
    /**
     * The single connect loop thread; startConnecting makes a new one only when this one is
     * missing or finished.
     */
    private var connectThread: Thread? = null
    /**
     * One slot per request that waits for a reply. The list is guarded by synchronized(slots), and
     * each slot's fields by its own lock.
     */
    private val slots = ArrayList<PacketSlot>()

    /**
     * These flags are volatile because the connect thread, the packet callbacks and the UI thread
     * all read and write them.
     */
    @Volatile private var destroyed = false
    @Volatile private var connectEnabled = true
    @Volatile private var connState = STATE_STOPPED
    /**
     * Counts every attempt since the service was created; nothing shown resets it.
     */
    @Volatile private var connectAttempt = 0
    @Volatile private var loggedIn = false
    /**
     * True while frmAuth is choosing. refreshToken then starts no connect, and a wrong PIN reopens
     * frmAuth instead of going back to frmWelcome.
     */
    @Volatile private var authorizing = false
    /**
     * Set by pause and resume; screens and frmMessage open on their own only while this is true.
     */
    @Volatile private var foreground = true
    /**
     * These two times feed getIdleTime and getTimeSinceLastReceive, which EchoWatchdog reads.
     */
    @Volatile private var lastSendTime = 0L
    @Volatile private var lastReceiveTime = 0L

    /**
     * Replaced by every login response, including failed ones, so frmAuth can list the choices.
     */
    private var vehicles: List<VehicleInfo> = ArrayList()
    private var drivers: List<DriverInfo> = ArrayList()
    /** The vehicle, driver and PIN last chosen in frmAuth, sent again on each login. */
    private var chosenVehicle = 0
    /**
     * Until authorize sets them, logins send 0, 0 and an empty PIN.
     */
    private var chosenDriver = 0
    private var chosenPin = ""

    /** The server's common prefs, as last pushed (kept in AppSettings). */
    val serverPrefs: PacketPrefsCommon? get() = prefs.getServerPrefs()
    /**
     * A single instance whose getters read prefs on each call, so it always reflects the latest
     * push.
     */
    private val serverSettings = ServerSettings()

    /** The last client state the server pushed. */
    @Volatile private var lastState: PacketClientStateChangedRequest? = null

    val orderState = OrderState()

    /** The taximeter, made on first use. */
    private val meterLazy = lazy { TripMeter(this) }
    /**
     * TripMeter is built only on the first read of gpsMeter; meter and meter() return the same
     * instance.
     */
    val gpsMeter: TripMeter get() = meterLazy.value
    val meter: TripMeter get() = gpsMeter
    fun meter(): TripMeter = gpsMeter
    /**
     * Holds the state navigate stored, for frmToMainForm to pick up.
     */
    val pendingStates = PendingStateHolder()
    /**
     * Copy-on-write, so frmMessage can iterate the queue while the receiving side adds to it.
     */
    private val messageQueue: MutableList<ServerMessage> = CopyOnWriteArrayList()

    /** The installed app that blocks work, as frmTemp found it. */
    var selectedPackage: AppSettings.PackageEntry? = null

    // ---------------------------------------------------------------- service

    override fun onCreate() {
        super.onCreate()
        // prefs must exist before TcpConnection is built from it.
        prefs = (application as TaxiApplication).prefs
        prefs.setSession(this)
        connection = TcpConnection(this, prefs)
        // Published only after connection is assigned, so getCurrent never hands out a session
        // without a link object.
        current = this
        log.debug("Session created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts while connecting or logged in change nothing. connectEnabled is set back
        // to true because an earlier Exit or backToWelcome cleared it.
        if (connThreadIdle() && !loggedIn) {
            connectEnabled = true
            showScreen(frmConnecting::class.java)
            startConnecting()
        }
        // START_NOT_STICKY: the system does not recreate the service by itself after killing it.
        return START_NOT_STICKY
    }

    /**
     * Not bindable; screens reach the service through getCurrent.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        log.debug("Session destroyed")
        // Flags are cleared first so the connect loop, onError and refreshToken stop starting new
        // connects.
        destroyed = true
        connectEnabled = false
        current = null
        prefs.setSession(null)
        watchdog?.shutdown()
        // Checks isInitialized so a meter is not created only to be stopped.
        if (meterLazy.isInitialized()) gpsMeter.stop()
        // Captured before it is cleared, so the background thread still knows whether to send the
        // exit event.
        val wasLoggedIn = loggedIn
        loggedIn = false
        connState = STATE_STOPPED
        // Network work runs off the main thread. DO_EXIT goes out before close, and a failed send
        // is only logged so close still runs.
        thread {
            if (wasLoggedIn) {
                try {
                    send(PacketClientEventRequest(PacketClientEventRequest.DO_EXIT, -1))
                } catch (e: NetException) {
                    log.error("DO_EXIT not sent", e)
                }
            }
            connection.close()
        }
        super.onDestroy()
    }

    // ---------------------------------------------------------------- connecting

    private fun connThreadIdle(): Boolean = connectThread?.isAlive != true

    private fun startConnecting() {
        // Synchronized so onStartCommand, reconnect and refreshToken cannot each start a thread at
        // once.
        synchronized(this) {
            if (!connThreadIdle() || destroyed) return
            connectThread = thread(name = "session-connect") { connectLoop() }
        }
    }

    /**
     * Tries the servers of the settings in turn (TcpConnection takes the next one each time)
     * until one answers, then logs in.
     */
    private fun connectLoop() {
        // Each pass counts an attempt, connects, logs in and returns. Any IOException or
        // NetException closes the link and retries after one second. For example, if the first
        // server refuses, attempt 2 starts about a second later against the next one.
        while (connectEnabled && !destroyed) {
            connectAttempt++
            connState = STATE_CONNECTING
            try {
                connection.connect()
                // Both times are reset so the watchdog does not treat a fresh link as silent or
                // idle.
                lastReceiveTime = System.currentTimeMillis()
                lastSendTime = lastReceiveTime
                connState = STATE_CONNECTED
                watchdog = EchoWatchdog(this)
                // Blocks on request until the create-session response comes back through
                // onPacketReceived. A login that ends with an error code still returns normally
                // and ends the loop.
                login()
                return
            } catch (e: IOException) {
                log.error("Connect attempt $connectAttempt failed", e)
            } catch (e: NetException) {
                log.error("Login failed", e)
            }
            // Cleanup before the next attempt, so that attempt starts from a closed link.
            connection.close()
            watchdog?.shutdown()
            connState = STATE_CONNECTING
            try {
                // A one-second pause between attempts; an interrupt only cuts it short.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
            }
        }
        // Reached only when the loop condition fails; the state stays STATE_CONNECTED only if a
        // login finished.
        if (!loggedIn) connState = STATE_STOPPED
    }

    fun getConnectAttempt(): Int = connectAttempt

    /** 3 while connected (logging in or logged in). */
    fun getState(): Int = connState

    fun isLoggedIn(): Boolean = loggedIn

    /** false stops connecting (frmConnecting's Exit). */
    fun setConnectEnabled(enabled: Boolean) {
        // The running loop sees the flag at its next check. While logged in only the flag changes,
        // so a later link error does not reconnect, because onError checks it.
        connectEnabled = enabled
        if (!enabled && !loggedIn) {
            connection.close()
            stopSelf()
        }
    }

    /** Drops the link and connects and logs in again. */
    fun reconnect() {
        // loggedIn is cleared before close so isActive and refreshToken treat the session as not
        // logged in while the link goes down.
        log.debug("reconnect")
        loggedIn = false
        watchdog?.shutdown()
        connState = STATE_CONNECTING
        connection.close()
        // Requests waiting for a reply on the old link fail at once.
        synchronized(slots) {
            // Locks are taken in the order slots, then slot.lock; request and onPacketReceived
            // never hold them the other way round.
            for (slot in slots) synchronized(slot.lock) {
                slot.ready = true
                (slot.lock as Object).notifyAll()
            }
        }
        // Connects again only if Exit or destroy has not stopped it.
        if (connectEnabled && !destroyed) {
            showScreen(frmConnecting::class.java)
            startConnecting()
        }
    }

    // ---------------------------------------------------------------- EchoWatchdog

    fun getSettings(): ServerSettings = serverSettings

    /**
     * JvmName keeps this getter from clashing with the getSettings function on the JVM.
     */
    @get:JvmName("settingsValue")
    val settings: ServerSettings get() = serverSettings

    /**
     * For example, a last send at 10000 ms and a current time of 25000 ms give 15000.
     */
    fun getIdleTime(): Long = System.currentTimeMillis() - lastSendTime

    fun getTimeSinceLastReceive(): Long = System.currentTimeMillis() - lastReceiveTime

    /**
     * Goes through sendPacket, so a failed echo is only logged.
     */
    fun requestEcho() {
        sendPacket(PacketEchoRequest())
    }

    fun markEchoSent() {
        lastSendTime = System.currentTimeMillis()
    }

    // ---------------------------------------------------------------- sending

    @Throws(NetException::class)
    private fun send(packet: Packet) {
        try {
            connection.send(packet)
            // lastSendTime moves only after a send that succeeded.
            lastSendTime = System.currentTimeMillis()
        } catch (e: IOException) {
            // Wraps IOException so callers handle only NetException.
            throw NetException("Ошибка связи", e)
        }
    }

    /** Sends without waiting for a reply; false when the link is down. */
    fun sendPacket(packet: Packet): Boolean {
        // Returns false and logs on failure, and never throws NetException.
        return try {
            send(packet)
            true
        } catch (e: NetException) {
            log.error("Send failed: $packet", e)
            false
        }
    }

    /**
     * Sends the request and waits for the reply of the given class; throws NetException when
     * the link is down or no reply comes in time.
     */
    @Throws(NetException::class)
    fun <T : Packet> request(packet: Packet, replyType: Class<T>): T {
        // The slot is registered before the send so a fast reply already finds it.
        val slot = PacketSlot(replyType)
        synchronized(slots) { slots.add(slot) }
        try {
            send(packet)
            synchronized(slot.lock) {
                // The loop waits again after spurious wakeups, using only the time left. For
                // example, a wakeup after 5000 ms without a reply waits about 15000 ms more.
                val deadline = System.currentTimeMillis() + REPLY_TIMEOUT
                while (!slot.ready) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) throw NetException("Нет ответа от сервера")
                    (slot.lock as Object).wait(left)
                }
            }
            // A null packet means reconnect released the slot, so the request fails instead of
            // returning null.
            @Suppress("UNCHECKED_CAST")
            return slot.packet as T? ?: throw NetException("Связь прервана")
        } finally {
            // Removed on every path, including timeout and send failure.
            synchronized(slots) { slots.remove(slot) }
        }
    }

    /** The same as request, with null for a failure. */
    private fun <T : Packet> requestOrNull(packet: Packet, replyType: Class<T>): T? {
        // Logs the failure and returns null.
        return try {
            request(packet, replyType)
        } catch (e: NetException) {
            log.error("Request failed: $packet", e)
            null
        }
    }

    // ---------------------------------------------------------------- receiving

    override fun onPacketReceived(packet: Packet) {
        // Every packet counts as life on the link, replies included.
        lastReceiveTime = System.currentTimeMillis()
        // Takes the first unready slot whose isOfType accepts the packet's class, in the order
        // requests were added. A pushed packet of a type that someone is awaiting goes to that
        // waiter and skips the handling below. For example, a stand list arriving during
        // refreshStoyanList goes to its slot.
        val slot = synchronized(slots) {
            slots.firstOrNull { it.isOfType(packet.javaClass) && !it.ready }
        }
        if (slot != null) {
            synchronized(slot.lock) {
                slot.packet = packet
                slot.ready = true
                (slot.lock as Object).notifyAll()
            }
            return
        }
        // Packets that no request is waiting for are dispatched by type.
        when (packet) {
            is PacketPrefsCommon -> onPrefs(packet)
            is PacketClientStateChangedRequest -> onClientState(packet)
            is PacketPredlagRequest -> onPredlag(packet)
            is PacketListHistoryMessageResponse -> onMessages(packet)
            is PacketStoyanFullResponse -> stateStorage = packet
            is PacketListClientChatMessagesResponse -> ChatMessageStore.setMessages(packet)
            else -> log.debug("Not handled: $packet")
        }
    }

    /**
     * Any connection error leads to reconnect, unless the service is destroyed or Exit was chosen.
     */
    override fun onError(message: String, e: Exception) {
        log.error(message, e)
        if (!destroyed && connectEnabled) reconnect()
    }

    // ---------------------------------------------------------------- logging in

    @Throws(NetException::class)
    private fun login() {
        // The pending credentials of a new login, else the callsign and password saved by the last one
        val credentials = prefs.getCredentials()
            ?: AppSettings.Credentials(prefs.getCallsign(), prefs.getPassword()).takeIf { it.getCode() != 0 }
            ?: throw NetException("Нет позывного")
        val response = request(
            PacketCreateSessionRequest(credentials.getCode(), credentials.getPassword(), chosenVehicle, chosenDriver, chosenPin),
            PacketCreateSessionResponse::class.java
        )
        onLoginResponse(response, credentials.getCode(), credentials.getPassword())
    }

    /**
     * 1 logs in; 4 (and 3 while choosing) opens frmAuth; 2, 3 and 5 go back to frmWelcome with
     * the error, callsign and password.
     */
    private fun onLoginResponse(response: PacketCreateSessionResponse, login: Int, password: String) {
        // Saved before the retcode check so frmAuth can list the vehicles and drivers after a
        // refusal too.
        vehicles = response.vehicles
        drivers = response.drivers
        when (response.retcode) {
            // The session key and credentials are saved so the next login without pending
            // credentials reuses them. Version info and the push token follow.
            PacketCreateSessionResponse.RETCODE_OK -> {
                prefs.setSessionKey(response.sessionkey)
                prefs.saveCallsign(login)
                prefs.savePassword(password)
                authorizing = false
                loggedIn = true
                log.debug("Logged in as $login")
                sendPacket(PacketVersionInfoRequest(prefs.getAppVersion(), android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, true))
                sendPushToken()
            }
            // The credentials are saved first so frmAuth can log in with them.
            PacketCreateSessionResponse.RETCODE_NEED_AUTH -> {
                // frmAuth logs in with the saved callsign and password
                prefs.saveCallsign(login)
                prefs.savePassword(password)
                openAuth(response.retcode)
            }
            // A wrong PIN reopens frmAuth only during a choice; otherwise it ends at frmWelcome.
            PacketCreateSessionResponse.RETCODE_WRONG_PINCODE ->
                if (authorizing) openAuth(response.retcode) else backToWelcome(response.retcode, login, password)
            else -> backToWelcome(response.retcode, login, password)
        }
    }

    private fun openAuth(retcode: Int) {
        // Set before the screen opens so refreshToken does not start a competing connect
        // meanwhile.
        authorizing = true
        startActivity(screenIntent(frmAuth::class.java).putExtra("retcode", retcode))
    }

    private fun backToWelcome(retcode: Int, login: Int, password: String) {
        // Falls back to the connection error text when the code has no message of its own.
        val message = frmAuth.getMessageForCode(retcode) ?: frmAuth.connectionErrorMessage
        // Cleared before stopSelf so onError and refreshToken do not reconnect. CLEAR_TOP brings
        // back an existing frmWelcome with the extras.
        connectEnabled = false
        startActivity(
            screenIntent(frmWelcome::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("ext_error_message", message)
                .putExtra("ext_pozivnoy", login)
                .putExtra("ext_password", password)
        )
        stopSelf()
    }

    fun getVehicles(): List<VehicleInfo> = vehicles

    fun getDrivers(): List<DriverInfo> = drivers

    /** frmOpenSmena: asks the server to open the shift (the old login's flag); true when it did. Blocking. */
    fun openSmena(open: Boolean): Boolean = requestOrNull(
        PacketLoginOLDRequest(4, prefs.getCallsign(), prefs.getAppVersion(), 0, "", open),
        PacketLoginOLDResponse::class.java
    )?.successful == true

    /** frmAuth's last choice, which it shows again when the server asks once more (wrong PIN). */
    @Volatile private var authTempData: rhen.taxiandroid.ngui.frmAuth.AuthData? = null

    /**
     * frmAuth reads and writes this to refill its fields when it is shown again.
     */
    fun getAuthTempData(): rhen.taxiandroid.ngui.frmAuth.AuthData? = authTempData

    fun setAuthTempData(data: rhen.taxiandroid.ngui.frmAuth.AuthData?) {
        authTempData = data
    }

    /**
     * frmAuth sets this directly while its dialog is open or closed.
     */
    fun setAuthorizing(value: Boolean) {
        authorizing = value
    }

    /** frmAuth opened for a choice: keep the session waiting for it. */
    fun handleSelectionRequired() {
        authorizing = true
    }

    /** frmAuth's OK: logs in with the chosen vehicle, driver and PIN; blocking. */
    @Throws(NetException::class)
    fun authorize(login: Int, password: String, vehicleIdx: Int, driverIdx: Int, pin: String) {
        // Stored first, so a reconnect's login sends the same choice again.
        chosenVehicle = vehicleIdx
        chosenDriver = driverIdx
        chosenPin = pin
        // Blocks up to REPLY_TIMEOUT and throws NetException on failure, so it must not run on the
        // main thread.
        val response = request(
            PacketCreateSessionRequest(login, password, vehicleIdx, driverIdx, pin),
            PacketCreateSessionResponse::class.java
        )
        onLoginResponse(response, login, password)
    }

    /**
     * JvmName avoids a clash with the getState function that returns the connection state number.
     */
    @get:JvmName("stateObject")
    val state: ConnectionState = ConnectionState()

    /** Whether the link is up and logged in, for BaseActivity's keep-alive. */
    inner class ConnectionState {
        // Also true while connecting, so keep-alive does not give up during a reconnect.
        fun isActive(): Boolean = loggedIn || connState == STATE_CONNECTING
    }

    /** Connects again when the link was lost and is not being restored. */
    fun refreshToken() {
        // Restarts only when connecting is allowed, no loop is running, nobody is logged in and
        // frmAuth is not choosing.
        if (connectEnabled && !destroyed && connThreadIdle() && !loggedIn && !authorizing) startConnecting()
    }

    // ---------------------------------------------------------------- prefs

    private fun onPrefs(packet: PacketPrefsCommon) {
        // Everything is stored in AppSettings, so the values survive after this packet is gone.
        prefs.setServerPrefs(packet)
        prefs.setTimezoneHours(packet.timeZoneOffset)
        prefs.setTariffs(packet.tariffList)
        prefs.setDistricts(packet.availableDistrictsList)
        prefs.setIncompatiblePrograms(packet.incompatiblePrgs)
        prefs.setNpdDebtInfo(packet.npdDebtInfo)
        prefs.setRadius(packet.limDistEnableTax)
        prefs.setOrderCount(packet.taxometerRemoveAfterNSec)
        prefs.setFiscalModeCash(packet.fiscalModeCash)
        prefs.setFiscalModeCard(packet.fiscalModeCard)
        prefs.setFiscalModeTaxi(packet.fiscalModeCardDirect)
        prefs.setFiscalModeOther(packet.fiscalModeDogovor)
        // isAskRating, which opens frmRating after an order's trip, reads this flag
        prefs.setAskRating(packet.askRating)
        // The meter is touched on the main thread and skipped after destroy; this may create the
        // meter.
        mainHandler.post {
            if (!destroyed) gpsMeter.autoOff.run {
                setDistanceLimit(packet.paidWaitingAutoOffDistM)
                setTimeLimit(packet.paidWaitingAutoOffTimeSec)
            }
        }
        // Messaging starts only for a non-empty sender id.
        if (packet.fcmSenderId.isNotEmpty()) TaxiApplication.initMessaging(packet.fcmSenderId)
        val logConfigurator = LogConfigurator.getInstance()
        // The log level and the upload URL follow each prefs push.
        logConfigurator.setLogLevel(packet.logLevel)
        logConfigurator.setSendApiUrl(prefs.getBaseUrl())
    }

    /** The server prefs and the local timeouts, under the names the screens use. */
    inner class ServerSettings {
        /**
         * Null before the first push, so each getter below falls back to its default.
         */
        private fun p(): PacketPrefsCommon? = prefs.getServerPrefs()

        val echoTimeout: Long get() = prefs.getShortTimeout()
        val longTimeout: Long get() = prefs.getLongTimeout()

        /**
         * JvmName avoids a clash with the getCurrencyCode function.
         */
        @get:JvmName("currencyCodeValue")
        val currencyCode: String get() = p()?.currency ?: ""
        fun currencyCode(): String = currencyCode
        fun getCurrencyCode(): String = currencyCode

        val taxWaitTime: Int get() = p()?.startTaxWaitType ?: 0

        /**
         * Uses the pushed offset, else the hours kept in prefs.
         */
        fun getTimeZoneHours(): Int = p()?.timeZoneOffset ?: prefs.getTimezoneHours()
        fun showDistance(): Boolean = p()?.freeOrderListShowDistance ?: false
        fun showCost(): Boolean = p()?.showCostInOrderList ?: false
        fun isShowCost(): Boolean = showCost()
        fun getShowFreeOrder_strict(): Boolean = p()?.showFreeOrder_strict ?: false
        fun getMaxFinishRayonCnt(): Int = p()?.maxFinishRayonCnt ?: 0
    }

    /**
     * These three names all return the same serverSettings.
     */
    fun options(): ServerSettings = serverSettings
    fun getServerSettings(): ServerSettings = serverSettings
    fun getSession(): ServerSettings = serverSettings

    fun getPrefs(): AppSettings = prefs
    fun getSoundPlayer(): SoundPlayer = (application as TaxiApplication).soundPlayer

    /** The receipt mode for the current order's payment type. */
    val fiscalMode: FiscalMode
        get() {
            // Card-direct and any unknown payment type fall to the value stored from
            // fiscalModeCardDirect.
            val mode = when (orderState.order.paymenttype) {
                OrderRecord.PAYMENTTYPE_CASH -> prefs.getFiscalModeCash()
                OrderRecord.PAYMENTTYPE_CARD -> prefs.getFiscalModeCard()
                OrderRecord.PAYMENTTYPE_DOG -> prefs.getFiscalModeOther()
                else -> prefs.getFiscalModeTaxi()
            }
            // Only ASK, REQ or NONE come out here; PROBABLY is never returned.
            return when (mode) {
                PacketPrefsCommon.FiscalMode.OPTIONAL -> FiscalMode.ASK
                PacketPrefsCommon.FiscalMode.MANDATORY -> FiscalMode.REQ
                else -> FiscalMode.NONE
            }
        }

    // ---------------------------------------------------------------- client state and screens

    /**
     * The client state: the server's state, the order substate (6 confirm, 7 in place, 8 trip,
     * 9 finished) and the active order. Listeners hear of each order change on the main thread.
     */
    inner class OrderState {
        /**
         * Starts as nullOrderRecord and is never null.
         */
        @Volatile var order: OrderRecord = OrderRecord.nullOrderRecord

        /**
         * JvmName on these two avoids clashes with the getState and getSubState functions below.
         */
        @get:JvmName("stateValue")
        @Volatile var state: Int = 0

        @get:JvmName("subStateValue")
        @Volatile var subState: Int = 0

        val listeners = CallbackList<OrderRecord>()

        fun state(): Int = state
        fun getState(): Int = state
        fun subState(): Int = subState
        fun getSubState(): Int = subState
        val substate: Int get() = subState
        val mainState: Int get() = state
        fun status(): Int = subState
        fun getStatus(): Int = subState
        /**
         * Read from the last pushed state; 0 before any push.
         */
        fun photoCount(): Int = lastState?.statePhotoOsmotr ?: 0

        fun current(): OrderRecord = order
        fun getCurrent(): OrderRecord = order
        fun getCurrentOrder(): OrderRecord = order
        fun getOrderEvent(): CallbackList<OrderRecord> = listeners

        fun setCurrentOrder(o: OrderRecord) {
            // The order is set at once on the calling thread. Listeners run later on the main
            // thread with the value passed in, even if order has changed meanwhile.
            order = o
            mainHandler.post { listeners.dispatch(o) }
        }
    }

    fun orderState(): OrderState = orderState
    val order: OrderState get() = orderState
    val stateInfo: OrderState get() = orderState
    fun getOrders(): OrderState = orderState
    fun getOrderManager(): OrderState = orderState
    fun currentState(): OrderState = orderState
    fun getCurrentState(): OrderState = orderState
    /**
     * Returns the substate, not the connection state.
     */
    fun getStatus(): Int = orderState.subState

    /**
     * Keeps the pushed state and opens its screen; the block state changes once that is done.
     * A new order the server marks uncompleted has its trip running: the meter takes its saved state back.
     */
    private fun onClientState(packet: PacketClientStateChangedRequest) {
        // Acknowledges first, before any handling.
        sendPacket(PacketClientStateChangedResponse(true, ""))
        val previous = orderState.order
        // New when the order index changes or nothing was in progress. Example: previous idx 42
        // with substate 8 and a push for idx 42 keeps substate 8; a push for idx 43 is new.
        val newOrder = previous.idx != packet.orderRecord.idx || orderState.subState == 0
        // A non-order state gives 0. A new order the server marks incomplete goes straight to the
        // trip substate, any other new order to confirm, and the same order keeps its substate.
        val subState = when {
            packet.state != PacketClientStateChangedRequest.CLIENT_STATE_ORDER -> 0
            newOrder && packet.isHasNotCompleteOrder -> PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START
            newOrder -> PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM
            else -> orderState.subState
        }
        orderState.state = packet.state
        orderState.subState = subState
        // Called after state and subState are set, so listeners read the new values.
        orderState.setCurrentOrder(packet.orderRecord)
        if (newOrder && subState == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START) {
            // Restores the meter only when a new order starts directly in the trip.
            mainHandler.post { gpsMeter.restoreTrip() }
        }
        navigate(packet.state, subState)
        // Set last; BlockState and photoCount read it.
        lastState = packet
    }

    /** Opens the screen for this state through frmToMainForm and frmTemp (later, when paused). */
    fun navigate(state: Int, subState: Int) {
        // Stored even while paused, so resume can show it.
        pendingStates.setPendingState(PendingState(state, subState))
        if (foreground) showScreen(frmToMainForm::class.java)
    }

    fun switchScreen(state: Int, subState: Int) = navigate(state, subState)

    /** Sets the state and opens its screen again. */
    fun restoreState(state: Int, subState: Int) {
        // Changes only the local state; the server is not told.
        orderState.state = state
        orderState.subState = subState
        navigate(state, subState)
    }

    /** Opens the current state's screen again. */
    fun reset() = navigate(orderState.state, orderState.subState)

    fun restart() = reset()

    /** Back to the free state. */
    fun resetState() = restoreState(0, 0)

    /** Asks the server for the state again. */
    fun reloadState() {
        // The answer arrives as a pushed state and goes through onClientState.
        thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.DO_CHECKBLOCK, -1)) }
    }

    fun reloadApp() = reconnect()

    /** The block the server set: its message, state, details and order. */
    inner class BlockState {
        // Each getter reads lastState at call time and returns a default before any push.
        fun getMessage(): String = lastState?.message ?: ""
        fun getState(): Int = lastState?.state ?: 0
        fun getDetails(): String = lastState?.photoDelayNote ?: ""
        fun getOrder(): OrderRecord = lastState?.orderRecord ?: OrderRecord.nullOrderRecord
    }

    /**
     * A new object each call, but it holds no state of its own.
     */
    fun getBlockState(): BlockState = BlockState()

    fun pause() {
        foreground = false
    }

    fun resume() {
        foreground = true
        // Shows what navigate held back while the app was paused.
        if (!pendingStates.isEmpty()) showScreen(frmToMainForm::class.java)
    }

    /** The screen in front, told by BaseActivity.onStart. */
    inner class ScreenController {
        @Volatile var activity: Activity? = null

        fun attach(activity: Activity) {
            // BaseActivity.onStart calls this, so activity is the most recently started screen.
            this.activity = activity
        }

        fun refresh() {
            // postInvalidate works from any thread.
            activity?.window?.decorView?.postInvalidate()
        }

        fun showHint() {
            showMessage(5, "Ожидание", "Вы можете включить платное ожидание")
        }
    }

    val service = ScreenController()
    val screenController: ScreenController get() = service
    val screen: ScreenController get() = service

    /**
     * NEW_TASK is required to start an activity from a Service context.
     */
    private fun screenIntent(screen: Class<out Activity>): Intent =
        Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun showScreen(screen: Class<out Activity>) {
        startActivity(screenIntent(screen))
    }

    // ---------------------------------------------------------------- messages

    private fun onMessages(packet: PacketListHistoryMessageResponse) {
        // Each history message is queued for 60 seconds.
        for (m in packet.messages) {
            showMessage(60, m.title, m.body)
        }
    }

    val pendingMessages: Collection<ServerMessage> get() = messageQueue

    fun getMessageQueue(): MutableList<ServerMessage> = messageQueue

    /** Queues a message for frmMessage, shown for the given seconds. */
    fun showMessage(seconds: Int, caption: String, text: String) = queueMessage(ServerMessage(seconds, caption, text, false))

    /** An open frmMessage goes on to the next message itself, so only the first one opens it. */
    private fun queueMessage(message: ServerMessage) {
        // Checked before the add. With an empty queue the first message opens frmMessage. While
        // the queue is not empty, later messages only queue. While paused, nothing opens, and
        // resume does not open frmMessage.
        val first = messageQueue.isEmpty()
        messageQueue.add(message)
        if (first && foreground) showScreen(frmMessage::class.java)
    }

    fun showMessage(caption: String, text: String) = showMessage(30, caption, text)

    /**
     * An alert is a 60-second message with the alert flag set.
     */
    fun showAlert(caption: String, text: String) = queueMessage(ServerMessage(60, caption, text, true))

    /** The dispatcher's message history; null when it could not be had. */
    fun loadMessageHistory(): List<MessageRecord>? =
        requestOrNull(PacketListHistoryMessageRequest(), PacketListHistoryMessageResponse::class.java)?.messages

    /** A message to the dispatcher (-2: no order, the alarm); true when the server took it. */
    fun sendMessage(orderId: Int, text: String): Boolean {
        // On the main thread the request runs on a new thread and the caller still waits at join,
        // up to REPLY_TIMEOUT. Elsewhere it runs directly.
        val reply = if (Looper.myLooper() == Looper.getMainLooper()) {
            var r: PacketMessageToDispatcherResponse? = null
            thread { r = requestOrNull(PacketMessageToDispatcherRequest(orderId, text), PacketMessageToDispatcherResponse::class.java) }.join()
            r
        } else requestOrNull(PacketMessageToDispatcherRequest(orderId, text), PacketMessageToDispatcherResponse::class.java)
        // A failure and a refusal both give false.
        return reply?.isSuccessful == true
    }

    fun confirm(orderId: Int, text: String): Boolean = sendMessage(orderId, text)

    fun sendAlarm(orderId: Int, text: String): Boolean = sendMessage(orderId, text)

    /** Alarm mode, on after the alarm message went through. */
    inner class Alarm {
        @Volatile var active = false
        fun activate() {
            active = true
        }
    }

    @get:JvmName("alarmValue")
    val alarm = Alarm()
    fun getAlarm(): Alarm = alarm

    fun sendPushToken() {
        // Without a stored token nothing is sent.
        val token = prefs.getFcmToken() ?: return
        thread { sendPacket(PacketFCMTokenRequest(token)) }
    }

    // ---------------------------------------------------------------- orders

    private var freeOrderRecord: OrderRecord? = null
    private var historyOrder: OrderRecord = OrderRecord.nullOrderRecord
    private var predlagRequest: PacketPredlagRequest? = null
    /**
     * Filled by getReservationOrders and read by Region.preOrders.
     */
    @Volatile private var reservationOrders: List<OrderRecord> = ArrayList()

    /** Free orders of all stands. */
    fun freeOrders(): List<OrderRecord> = getStoyanList().flatMap { it.orders }

    /**
     * first throws NoSuchElementException when no stand has this idx.
     */
    fun stoyan(idx: Int): StoyanRecord = getStoyanList().first { it.idx == idx }

    /**
     * Returns an empty list when the request fails.
     */
    fun historyOrders(): List<OrderRecord> =
        requestOrNull(PacketListHistoryOrderRequest(), PacketListHistoryOrderResponse::class.java)?.orders ?: ArrayList()

    fun selectFreeOrder(o: OrderRecord) {
        freeOrderRecord = o
    }

    fun getFreeOrderRecord(): OrderRecord? = freeOrderRecord

    fun selectHistoryOrder(o: OrderRecord) {
        historyOrder = o
    }

    fun getHistoryOrder(): OrderRecord = historyOrder

    /** Free-order sound bookkeeping: the list and an order were opened. */
    inner class FreeOrderNotifier {
        /**
         * 0 means the list is not open; orderOpened resets it.
         */
        @Volatile var listOpenedAt = 0L
        fun listOpened() {
            listOpenedAt = System.currentTimeMillis()
        }
        fun orderOpened() {
            listOpenedAt = 0L
        }
    }

    private val freeOrderNotifier = FreeOrderNotifier()
    fun freeOrderNotifier(): FreeOrderNotifier = freeOrderNotifier

    /**
     * A failed request returns a local unsuccessful response with an error text instead of null.
     */
    fun takeFreeOrder(o: OrderRecord, waitMin: Byte): PacketTakeFreeOrderResponse =
        requestOrNull(PacketTakeFreeOrderRequest(o.idx, waitMin), PacketTakeFreeOrderResponse::class.java)
            ?: PacketTakeFreeOrderResponse(false, "Ошибка связи!")

    private fun onPredlag(packet: PacketPredlagRequest) {
        // Stored before the ack and the screen, so frmOrderPredlag finds it through
        // getPredlagRequest. The extra freeorder=false marks it as an offer.
        predlagRequest = packet
        sendPacket(PacketPredlagRequestAcc())
        startActivity(screenIntent(frmOrderPredlag::class.java).putExtra("freeorder", false))
    }

    /**
     * Valid only after an offer has arrived; before that the !! throws.
     */
    fun getPredlagRequest(): PacketPredlagRequest = predlagRequest!!

    /**
     * toByte keeps the low 8 bits, so minutes must fit a byte; 300 would become 44.
     */
    fun answerPredlag(o: OrderRecord, accepted: Boolean, minutes: Int): PacketPredlagResponseAcc =
        requestOrNull(PacketPredlagResponse(o.idx, minutes.toByte(), accepted), PacketPredlagResponseAcc::class.java)
            ?: PacketPredlagResponseAcc(false, "Ошибка связи!")

    /** Counts the offers answered. */
    inner class PredlagNotifier {
        // Plain counters; increments from several threads are not atomic.
        @Volatile var accepted = 0
        @Volatile var rejected = 0
        fun onAccepted() {
            accepted++
        }
        fun onRejected() {
            rejected++
        }
    }

    private val predlagNotifier = PredlagNotifier()
    fun getPredlagNotifier(): PredlagNotifier = predlagNotifier

    /**
     * Sets the selected free or pre-order, not the order in OrderState.
     */
    fun setCurrentOrder(o: OrderRecord) {
        freeOrderRecord = o
    }

    fun getReservationOrders(): List<OrderRecord>? {
        // The cache is updated only on success. Null means failure, and the older list is kept.
        val orders = requestOrNull(PacketListReservationOrderRequest(), PacketListReservationOrderResponse::class.java)?.orders
        if (orders != null) reservationOrders = orders
        return orders
    }

    /** The pre-order awaiting confirmation (states 13/131). */
    inner class ReservOrderOffer {
        /**
         * The offered pre-order is the order in the current client state.
         */
        fun getOrder(): OrderRecord = orderState.order
    }

    fun getReservOrderOffer(): ReservOrderOffer = ReservOrderOffer()

    /** Takes a pre-order from the list (the order given to setCurrentOrder). */
    fun takeReservOrder(o: OrderRecord): PacketTakeReservOrderResponse =
        requestOrNull(PacketTakeReservOrderRequest(o.idx, 0), PacketTakeReservOrderResponse::class.java)
            ?: PacketTakeReservOrderResponse(false, "Ошибка связи!")

    fun acceptReservOrder() {
        // The order index is read on the new thread at send time.
        thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.DO_PREDVARCONFIRM, orderState.order.idx)) }
    }

    fun refuseReservOrder() {
        thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.DO_PREDVARCANCEL, orderState.order.idx)) }
    }

    /** The shown pre-order offer and the rating the driver gave. */
    inner class OrderControl {
        @Volatile var reservOrderShown = false
        @Volatile var lastRating = 0
        /**
         * reservOrderShown is set once here and never cleared in this class.
         */
        fun onReservOrderShown() {
            reservOrderShown = true
        }
        fun setRating(value: Int) {
            lastRating = value
        }
    }

    private val orderControl = OrderControl()
    fun getOrderControl(): OrderControl = orderControl

    /** Region, pre-orders and auto-accept for the main menu. */
    inner class Region {
        /**
         * Returns the cached list without a request.
         */
        fun preOrders(): List<OrderRecord> = reservationOrders
        fun isAutoAccept(): Boolean = autoAccept
        fun currentDistrict(): District = prefs.getCurrentDistrict()
        fun districts(): List<District> = prefs.getDistricts()
        fun setCurrentDistrict(d: District) = prefs.setCurrentDistrict(d)
    }

    @Volatile private var autoAccept = false
    private val region = Region()
    fun region(): Region = region

    /** Automatic order acceptance on or off (flag type 0). */
    @Throws(NetException::class)
    fun sendOrderFlag(direct: Boolean) {
        // autoAccept changes only after the send succeeded; otherwise NetException leaves it as it
        // was.
        send(PacketChangeFlagForAuto(0, direct))
        autoAccept = direct
    }

    /** Direct payment on or off (flag type 1). */
    @Throws(NetException::class)
    fun sendPaymentFlag(direct: Boolean) {
        // The payment flag is sent but not stored.
        send(PacketChangeFlagForAuto(1, direct))
    }

    /** Cancels the current order. */
    inner class TripControl {
        fun cancel() {
            // Only a real order, idx above 0, is cancelled; the index is captured before the
            // thread starts.
            val idx = orderState.order.idx
            if (idx > 0) thread { sendPacket(PacketCancelOrderRequest(idx)) }
        }
        fun stop() {
            // Sends the same stop event as onTripFinished, without changing the substate.
            thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.EVENT_TAXSTOP, orderState.order.idx)) }
        }
    }

    private val tripControl = TripControl()
    fun tripControl(): TripControl = tripControl

    fun finishOrder() {
        // Captured before the thread, so a later order change does not alter which order is
        // confirmed.
        val idx = orderState.order.idx
        thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.DO_ORDERCONFIRMDELIVERED, idx)) }
    }

    fun onTaxometerStarted(withWaiting: Boolean) {
        // The substate changes locally before the server hears of it. Waiting picks the
        // start-with-waiting event.
        orderState.subState = PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START
        val event = if (withWaiting) PacketClientEventRequest.EVENT_TAXSTARTWAIT else PacketClientEventRequest.EVENT_TAXSTART
        thread { sendPacket(PacketClientEventRequest(event, orderState.order.idx)) }
    }

    fun onTripFinished() {
        // The local substate becomes taximeter-stop, and the order index is read on the new
        // thread.
        orderState.subState = PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP
        thread { sendPacket(PacketClientEventRequest(PacketClientEventRequest.EVENT_TAXSTOP, orderState.order.idx)) }
    }

    fun postEvent(state: Byte) {
        // Sent from the calling thread; a failure is only logged.
        sendPacket(PacketTerminalStateChanged(state))
    }

    fun sendCoords(point: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord?,
                   network: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord?) {
        // listOfNotNull drops missing fixes; with both null an empty list is still sent.
        sendPacket(PacketReportEkipCoordsRequest(PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData(listOfNotNull(point, network))))
    }

    /** Sends one finished trip; true when the server took it. */
    fun trySendTrip(trip: TripInfo): Boolean {
        // Numbers travel as strings. toPlainString keeps decimals out of exponent form, so 1E+2 is
        // sent as 100.
        val reply = requestOrNull(
            PacketTripFinishedInfoRequest(
                trip.orderId, trip.cost.toPlainString(), trip.distance.toString(), trip.allDistance.toString(),
                trip.idlePeriod.toString(), trip.timeTrip.toString(), trip.tariffIdx, trip.tariffName,
                trip.startTime, trip.endTime, trip.freeStand.toString(), trip.tripMList,
                trip.cost_fix.toPlainString(), trip.cost_tax.toPlainString(), trip.timeMove.toString(),
                trip.waitPeriod.toString(), trip.summgpstariffgrid.toPlainString(), trip.uuid,
                trip.routePartDataList
            ), PacketTripFinishedInfoResponse::class.java
        )
        return reply?.isSuccessful == true
    }

    fun sendRating(orderId: Int, rate: Int) {
        // The reply is awaited on the new thread and then ignored.
        thread { requestOrNull(PacketRatingRequest(orderId, -1, rate), PacketRatingResponse::class.java) }
    }

    fun rateOrder(orderIdx: Int, rate: Int) = sendRating(orderIdx, rate)

    /** Whether the current order's card payment is still being processed. */
    fun isPaymentInProgress(): Boolean =
        orderState.order.paymentStatus == OrderRecord.PaymentStatus.PAYMENT_INPROGRESS

    /**
     * Keeps the last cost text; only the text is kept.
     */
    @Volatile var lastCost: String = ""
        private set

    fun publishCost(text: String, color: Int) {
        lastCost = text
    }

    /** The running trip as the taximeter reports it: started, without an order, its total. */
    inner class TripPanel {
        @Volatile var running = false
        @Volatile var withoutOrder = false
        @Volatile var total: Double? = null
        /**
         * A new trip clears the no-order mark and the old total.
         */
        fun onTripStarted() {
            running = true
            withoutOrder = false
            total = null
        }
        fun onNoOrder() {
            withoutOrder = true
        }
        fun showTotal(value: Double) {
            // Showing a total also marks the trip as not running.
            running = false
            total = value
        }
    }

    private val tripPanel = TripPanel()
    fun getTripPanel(): TripPanel = tripPanel

    /** The order's logo, as the taximeter screen loaded it. */
    @Volatile var currentLogo: Bitmap? = null
        private set

    fun setLogo(bitmap: Bitmap?) {
        // Kept only in memory.
        currentLogo = bitmap
    }

    // ---------------------------------------------------------------- block screen requests

    fun requestPhotoOsmotrInfo(): PacketClientStateAddInfoPhotoOsmotrResponse? {
        // A failed request stores null over the earlier response.
        lastPhotoOsmotr = requestOrNull(PacketClientStateAddInfoPhotoOsmotrRequest(), PacketClientStateAddInfoPhotoOsmotrResponse::class.java)
        return lastPhotoOsmotr
    }

    fun loadPhotos(): PacketClientStateAddInfoPhotoOsmotrResponse? = requestPhotoOsmotrInfo()

    /**
     * Read by lastPhotoOsmotrResponse.
     */
    @Volatile private var lastPhotoOsmotr: PacketClientStateAddInfoPhotoOsmotrResponse? = null

    fun lastPhotoOsmotrResponse(): PacketClientStateAddInfoPhotoOsmotrResponse? = lastPhotoOsmotr

    fun requestCreditInfo(): PacketClientStateAddInfoCreditResponse? =
        requestOrNull(PacketClientStateAddInfoCreditRequest(), PacketClientStateAddInfoCreditResponse::class.java)

    fun requestCredit(): PacketCreditResponse? =
        requestOrNull(PacketCreditRequest(), PacketCreditResponse::class.java)

    /**
     * Unlike the other block requests, this one throws NetException instead of returning null.
     */
    @Throws(NetException::class)
    fun takeDelayPhotoosmotr(delay: Boolean): PacketTakeDelayPhotoosmotrResponse? =
        request(PacketTakeDelayPhotoosmotrRequest(delay), PacketTakeDelayPhotoosmotrResponse::class.java)

    // ---------------------------------------------------------------- photos

    /** The photos taken for the inspection, in grid order. */
    inner class PhotoBuffer {
        // Copy-on-write, so the grid and the upload can use the list at the same time.
        private val photos: MutableList<ByteArray> = CopyOnWriteArrayList()
        fun list(): MutableList<ByteArray> = photos
    }

    val photoBuffer = PhotoBuffer()

    /**
     * The inspection upload sends the first, regular and finish inspection packets in turn through
     * savePhotoSizes, sendPhotoChunk and confirmPhotos.
     */
    fun savePhotoSizes(sizes: List<Int>): Boolean =
        requestOrNull(PacketFirstOsmotrRequest(sizes), PacketFirstOsmotrResponse::class.java)?.isSuccessful == true

    fun sendPhotoChunk(chunk: ByteArray, chunkNumber: Int, numPhoto: Int) {
        // NO_WRAP keeps line breaks out of the encoded text. Each chunk goes out without waiting
        // for a reply.
        sendPacket(PacketRegularOsmotrWithNumPhotoRequest(numPhoto, chunkNumber, Base64.encodeToString(chunk, Base64.NO_WRAP)))
    }

    fun confirmPhotos(total: Int): Boolean =
        requestOrNull(PacketFinishOsmotrRequest(total), PacketFinishOsmotrResponse::class.java)?.isSuccessful == true

    // ---------------------------------------------------------------- stands

    @Volatile private var stateStorage: PacketStoyanFullResponse =
        PacketStoyanFullResponse(mutableListOf(), false, 0, 0, mutableListOf(), mutableListOf(), 0)

    /**
     * Replaced whole by pushes and by refreshes, never edited in place.
     */
    fun getStateStorage(): PacketStoyanFullResponse = stateStorage

    fun getStoyanList(): List<StoyanRecord> = stateStorage.stoyanList

    /** Asks the server for the stands; the answer replaces the stored state. */
    fun refreshStoyanList() {
        // Runs on a new thread; a failed request keeps the old stands.
        thread { requestOrNull(PacketStoyanListRequest(), PacketStoyanFullResponse::class.java)?.let { stateStorage = it } }
    }

    /** Distance in metres to the nearest free order, null when unknown. */
    fun getDistance(): Double? = stateStorage.nearestOrderDistanceList
        .firstOrNull { it.idxDistrict == prefs.getCurrentDistrict().idx }?.distance

    private fun checkOnStoyan(packet: Packet) {
        // Check-in, check-out and finish requests all expect the same reply type. A refusal shows
        // its message for 10 seconds.
        val reply = requestOrNull(packet, PacketEkipCheckOnStoyanResponse::class.java)
        if (reply != null && !reply.isSuccessful) showMessage(10, "Сообщение", reply.message)
        // The stands are refreshed whatever the check result, so the screen shows the server's
        // view.
        requestOrNull(PacketStoyanListRequest(), PacketStoyanFullResponse::class.java)?.let { stateStorage = it }
    }

    /** Check in on a stand. */
    fun markOnStoyan(stoyanIdx: Int) = checkOnStoyan(PacketEkipCheckOnStoyanRequest(stoyanIdx, true))

    /** Check out of the current stand. */
    fun unmarkOnStoyan() = checkOnStoyan(PacketEkipCheckOnStoyanRequest(stateStorage.currentStoyanId, false))

    /** Set the finish district. */
    fun markFinishRayon(stoyanIdx: Int) = checkOnStoyan(PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, true))

    /** Clear the finish district. */
    fun unmarkFinishRayon(stoyanIdx: Int) = checkOnStoyan(PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, false))

    /** Shows the crews on a stand. */
    fun showEkipsOnStoyan(stoyanIdx: Int, name: String) {
        // A failed request shows nothing; otherwise the crews are joined with commas into a
        // 15-second message.
        val reply = requestOrNull(PacketEkipListOnStoyanRequest(stoyanIdx), PacketEkipListOnStoyanResponse::class.java)
        if (reply != null) showMessage(15, name, reply.ekips.joinToString(", "))
    }

    // ---------------------------------------------------------------- chat

    /** Fetches the chat of the current order into the stored messages. */
    fun requestChatMessages(): Boolean {
        // Asks for the chat of the current order index; false when the request fails.
        val reply = requestOrNull(PacketListClientChatMessagesRequest(orderState.order.idx), PacketListClientChatMessagesResponse::class.java)
            ?: return false
        ChatMessageStore.setMessages(reply)
        return true
    }

    fun sendChatMessage(text: String): Boolean {
        // Captured before the thread. The chat is fetched again only if the send succeeded.
        val idx = orderState.order.idx
        thread { if (sendPacket(PacketClientChatMessageToServer(idx, text))) requestChatMessages() }
        // Reflects whether the link is up at call time, not whether the message went through.
        return connState == STATE_CONNECTED
    }
}

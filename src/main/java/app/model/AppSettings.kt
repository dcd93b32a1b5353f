/*
 * Holds the driver app's settings and runtime state in one object. Its values come from three
 * places: the default preferences and string resources, a private SharedPreferences file for
 * values it writes itself, and in-memory fields that the session and screens set while the app
 * runs. Construction creates the files directory and a FileStorage, installs the crash handler and
 * calls loadSettings. Theme changes go from setThemeMode or recalcTheme to applyTheme, which saves
 * the theme and restarts the Session, so setSession must come first. Server endpoints are built in
 * loadSettings; nextServerConfig alternates between them, and buildServerBaseUrl and buildAuthUrl
 * derive URLs.
 */
package app.model

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.Toast
import logging.LoggerFactory
import app.res.StringResources
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.R
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData

class AppSettings(private val context: Context) {

    private val logger = LoggerFactory.getLogger(AppSettings::class.java)

    // Robolectric has no ANDROID_ID until one is put; the app then runs with an empty id.
    private val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    /**
     * Sentinel district. selectDefaultDistrict compares against it with ===, so a default is
     * chosen only while currentDistrict is this exact object, not merely an equal one.
     */
    private val unknownDistrict: District = District(-1, "Неизвестно", false)
    /**
     * Untyped backing list. setTariffs refills it in place and getTariffs hands out this same
     * object, so holders of it see later refills; tariffs() keeps only the TaxometrTariff
     * elements.
     */
    private val tariffs: ArrayList<Any> = ArrayList()
    private var soundFreeOrder = true
    /**
     * Stays -1 until setSelectedIndex is called; tariffId returns it unchanged.
     */
    private var selectedIndex = -1
    /**
     * Screen class name checked by recalcTheme. A GPS-derived theme change is applied only while
     * it names one of three screens.
     */
    private var currScreen: String = ""
    private var selectedState: String = ""

    private val PREFS_NAME = "myCustomSharedPrefs"
    /**
     * Private file for values this class writes itself. User-edited settings live in the default
     * preferences instead (see loadSettings and userPrefs).
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is created once and shared by every writer. Puts from one method stay pending
     * until the next commit (synchronous) or apply (asynchronous), and either one writes all
     * pending puts.
     */
    private val prefsEditor: SharedPreferences.Editor = prefs.edit()

    /**
     * saveFcmToken, saveLastReadChatId, saveLastVoicedChatId, saveChatMessages and
     * loadChatMessages use string literals equal to these keys. Renaming a constant alone would
     * split reads from writes.
     */
    private val fcmTokenKey = "fcmSenderId_last_sended_token"
    private val lastReadChatIdKey = "last_readed_order_chat_id"
    private val lastVoicedChatIdKey = "last_voiced_order_chat_id"
    private val chatMessagesKey = "order_chat_messages"

    /**
     * Built on first JSON use by the register data or chat methods. KotlinModule lets Jackson
     * create Kotlin classes through their constructors.
     */
    private val mapperLazy = lazy {
        ObjectMapper().apply {
            registerModule(KotlinModule())
        }
    }
    private val mapper: ObjectMapper get() = mapperLazy.value

    /**
     * Millisecond timeouts. In the code shown, these are only read, through their getters.
     */
    private var minInterval = 5000L
    private var shortTimeout = 15000L
    private var longTimeout = 180000L
    /**
     * JvmName renames the generated getter, so it does not clash on the JVM with the explicit
     * getDefaultTimeout() below. The same pattern is used on other public properties here.
     */
    @get:JvmName("defaultTimeoutValue")
    var defaultTimeout = 20000
        private set
    private var gpsTimeout = 20000L
    private var reconnectTimeout = 120000L

    /**
     * Saves the theme with commit before restarting. The restarted session therefore already sees
     * the new value. session!! throws if setSession has not supplied a session.
     */
    private fun applyTheme(theme: String) {
        currTheme = theme
        prefsEditor.putString("currTheme", theme)
        prefsEditor.commit()

        val session = session!!
        // Logs the session state and sub-state as they were before the restart.
        logger.debug("CatchError 2 OldState = ${session.getCurrentState().getState()},OldSubState = ${session.getCurrentState().getSubState()}")
        session.restart()
    }

    /**
     * Keeps the in-memory callsign and CallsignStore in step. Every callsign change in this class
     * goes through here.
     */
    private fun applyCallsign(n: Int) {
        callsign = n
        CallsignStore.save(context, callsign)
    }

    /**
     * Chooses "day" or "night". The modes "day" and "night" force the theme; any other mode
     * derives it from the sun at the GPS fix. With no fix and another mode, calcedTheme stays
     * currTheme and nothing changes. A null sunrise or sunset ends the call with the theme
     * untouched.
     */
    fun recalcTheme(point: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord?) {
        logger.debug("calcCurrTheme currThemeMode=" + getThemeMode())
        var calcedTheme: String = currTheme
        when {
            getThemeMode() == "day" -> {
                calcedTheme = getThemeMode()
            }

            getThemeMode() == "night" -> {
                calcedTheme = getThemeMode()
            }

            // Reached only when the mode is neither "day" nor "night". Sunrise and sunset are
            // computed in GMT for the date of the fix.
            point != null -> {
                val pointGPSDate = point.gpsTime
                val d = Date(pointGPSDate)
                logger.debug("calcCurrTheme point = " + point + " d.GMT=" + d.toGMTString() + " point.getGPSTime()=" + point.gpsTime)
                val timeZone = TimeZone.getTimeZone("GMT")
                val sunRiseGMT = sunCalculator.getSunrise(
                    point.latitude,
                    point.longitude,
                    d,
                    timeZone
                )
                val sunSetGMT = sunCalculator.getSunset(
                    point.latitude,
                    point.longitude,
                    d,
                    timeZone
                )
                logger.debug("calcCurrTheme GMT sunRise:" + (sunRiseGMT?.toGMTString()) + " sunset:" + (sunSetGMT?.toGMTString()))
                if (sunRiseGMT == null) return
                var sunRiseMs = sunRiseGMT.time
                if (sunSetGMT == null) return
                val sunSetMs = sunSetGMT.time
                // Example: sunrise 23:00 GMT and sunset 13:00 GMT on the same date. Moving sunrise
                // back one day gives the daylight window from 23:00 of the day before to 13:00.
                if (sunRiseMs > sunSetMs) { // вдруг восход каким-то чудом позднее заката?
                    sunRiseMs -= 1000 * 60 * 60 * 24
                }
                // 86,400,000 fits in an Int and is widened when added to the Long times.
                val millis24h = 1000 * 60 * 60 * 24
                // The previous and next daylight windows catch fixes whose daylight period falls
                // on a neighbouring GMT date from the one the sunrise and sunset were computed
                // for.
                val sunRisePrevMs = sunRiseMs - millis24h
                val sunSetPrevMs = sunSetMs - millis24h
                val sunRiseNextMs = sunRiseMs + millis24h
                val sunSetNextMs = sunSetMs + millis24h
                logger.debug("calcCurrTheme millis sunRiseMs:$sunRiseMs sunSetMs:$sunSetMs sunRisePrevMs:$sunRisePrevMs sunSetPrevMs:$sunSetPrevMs sunRiseNextMs:$sunRiseNextMs sunSetNextMs:$sunSetNextMs")
                // Strict comparisons: a fix exactly at sunrise or sunset counts as night.
                if (pointGPSDate > sunRisePrevMs && pointGPSDate < sunSetPrevMs ||
                    pointGPSDate > sunRiseMs && pointGPSDate < sunSetMs ||
                    pointGPSDate > sunRiseNextMs && pointGPSDate < sunSetNextMs
                ) {
                    calcedTheme = "day"
                } else {
                    calcedTheme = "night"
                }
                logger.debug("calcCurrTheme $calcedTheme")
            }
        }
        // Nothing happens when the theme is unchanged. A change asked for with no fix, as from
        // setThemeMode, is always applied. A GPS-derived change is applied only on the three
        // listed screens; elsewhere it is dropped and recomputed on the next fix.
        if (currTheme != calcedTheme) {
            when {
                point == null -> {
                    applyTheme(calcedTheme)
                }
                currScreen == "rhen.taxiandroid.ngui.frmStoyanList"
                        || currScreen == "rhen.taxiandroid.ngui.frmBlockByState"
                        || currScreen == "rhen.taxiandroid.ngui.frmGPSMeter" -> {
                    applyTheme(calcedTheme)
                }
            }
        }
    }


    /**
     * Endpoint value built by loadSettings and returned by nextServerConfig. The renamed property
     * getters leave room for the explicit getHost, getPort and getCustomSni. A null customSni
     * means no custom SNI.
     */
    class ServerAddress(
        @get:JvmName("hostValue") val host: String,
        @get:JvmName("portValue") val port: Int,
        val useTls: Boolean,
        @get:JvmName("customSniValue") val customSni: String?
    ){
        fun getHost(): String = host
        fun getPort(): Int = port
        fun isUseTls(): Boolean = useTls
        fun getCustomSni(): String? = customSni

        /**
         * Equal only when all four fields match, including a null customSni on both sides.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ServerAddress) return false
            if (host != other.host) return false
            if (port != other.port) return false
            if (useTls != other.useTls) return false
            if (customSni != other.customSni) return false
            return true
        }

        override fun hashCode(): Int {
            // Uses the same four fields as equals, so equal addresses hash alike; a null customSni
            // adds 0.
            val result = ((host.hashCode() * 31 + port) * 31 + useTls.hashCode()) * 31
            return result + (customSni?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return "ServerAddrConf(host=$host, port=$port, useTls=$useTls, customSNI=$customSni)"
        }
    }

    /**
     * Pair of code and password with no equals override, so two instances compare by identity.
     * loadSettings resets the stored one to null.
     */
    class Credentials(
        @get:JvmName("codeValue") val code: Int,
        @get:JvmName("passwordValue") val password: String
    ) {
        fun getCode(): Int = code
        fun getPassword(): String = password
    }


    /**
     * One entry parsed by getIncompatibleList.
     */
    class PackageEntry(
        @get:JvmName("pkgNameValue") val pkgName: String,
        @get:JvmName("pkgDescrValue") val pkgDescr: String
    ) {
        fun getPkgName(): String = pkgName
        fun getPkgDescr(): String = pkgDescr
    }

    companion object {
        /**
         * Returned by getThemeCode for every theme other than "day".
         */
        private val NOT_DAY_THEME = Int.MIN_VALUE

        /**
         * Chooses the branch in loadSettings. In this package, servers and ports come from the
         * user's preferences; in any other package, they come from fixed resources.
         */
        fun isNguiPackage(ctx: Context): Boolean {
            return "rhen.taxiandroid.ngui" == ctx.packageName
        }
    }

    fun getFiscalModeOther(): PacketPrefsCommon.FiscalMode {
        return this.fiscalModeOther
    }

    fun isOnline(): Boolean {
        return this.online
    }

    /**
     * Registration data is stored only while there is none newer. A new session key clears the
     * holder and stores null, which Jackson writes as the text null, so the next loadSettings
     * reads registerData back as null.
     */
    fun setSessionKey(sessionKey: String) {
        this.sessionKey = sessionKey
        if (this.registerData != null) {
            RegisterDataHolder.clean()
            saveRegisterData(null)
        }
    }

    fun isFirstRun(): Boolean {
        return this.firstRun
    }

    fun isWakeLock(): Boolean {
        return this.wakeLock
    }

    fun setUnsavedState(unsavedState: Boolean) {
        this.unsavedState = unsavedState
    }

    fun getFinishedOrderId(): Int {
        return this.finishedOrderId
    }

    fun isUnsavedState(): Boolean {
        return this.unsavedState
    }

    fun setGpsTracking(gpsTracking: Boolean) {
        this.gpsTracking = gpsTracking
    }

    /**
     * Format "pkg|description;pkg|description". For "com.a|App A;;com.b;" the empty middle entry
     * and trailing empties are skipped. The result is com.a with "App A" and com.b with the
     * placeholder description. Trimming removes spaces and control characters, and each call
     * builds a new list.
     */
    fun getIncompatibleList(): Collection<PackageEntry> {
        val incompatibleList = ArrayList<PackageEntry>()
        if (this.incompatiblePrograms.isNotEmpty()) {
            val entries: Array<String> =
                Regex("\\;").split(this.incompatiblePrograms, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (entry in entries) {
                val parts: Array<String> =
                    Regex("\\|").split(entry, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.isNotEmpty()) {
                    val pkgName = parts[0].trim { it <= ' ' }
                    if (pkgName.isNotEmpty()) {
                        val pkgDescr = if (parts.size >= 2) {
                            parts[1].trim { it <= ' ' }
                        } else {
                            "(не указано)"
                        }

                        incompatibleList.add(PackageEntry(pkgName, pkgDescr))
                    }
                }
            }
        }

        return incompatibleList
    }

    fun isDebugLogging(): Boolean {
        return this.debugLogging
    }

    fun setNpdDebtInfo(npdInfo: PacketPrefsCommon.NpdDebtInfo?) {
        npdDebtInfo = npdInfo
    }

    fun isAutoRefresh(): Boolean {
        return this.autoRefresh
    }

    fun setAutoRefresh(autoRefresh: Boolean) {
        this.autoRefresh = autoRefresh
    }

    fun getCityCode(): Int {
        return this.cityCode
    }

    fun isKeepScreenOn(): Boolean {
        return this.keepScreenOn
    }

    fun setKeepScreenOn(keepScreenOn: Boolean) {
        this.keepScreenOn = keepScreenOn
    }

    /**
     * null until saveLastReadChatId stores an id.
     */
    fun getLastReadChatId(): String? {
        return this.prefs.getString(this.lastReadChatIdKey, null)
    }

    fun isVibrateOn(): Boolean {
        return this.vibrateOn
    }

    fun setVibrateOn(vibrateOn: Boolean) {
        this.vibrateOn = vibrateOn
    }

    fun getLastVoicedChatId(): String? {
        return this.prefs.getString(this.lastVoicedChatIdKey, null)
    }

    fun isMapMode(): Boolean {
        return this.mapMode
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun getRadius(): Int {
        return this.radius
    }

    fun isCompactList(): Boolean {
        return this.compactList
    }

    fun setMapMode(mapMode: Boolean) {
        this.mapMode = mapMode
    }

    // Inserts "<callsign>:<sessionKey>@" right after the separator of the server URL
    fun buildAuthUrl(): String {
        val splitIndex = this.serverUrl.indexOf(this.separator) + this.separator.length
        val prefix = this.serverUrl.substring(0, splitIndex)
        val callsign = this.getCallsign()
        val key = this.sessionKey
        val url = this.serverUrl
        return prefix + callsign + ":" + key + "@" + url.substring(splitIndex, url.length)
    }

    fun isSoundFreeOrder(): Boolean {
        return this.soundFreeOrder
    }

    fun setCompactList(compactList: Boolean) {
        this.compactList = compactList
    }

    fun getAppVersion(): String {
        return this.appVersion
    }


    fun isLoggingEnabled(): Boolean {
        return this.loggingEnabled
    }

    /**
     * Persisted at once with commit; loadSettings reads it back with true as the default.
     */
    fun setSoundFreeOrder(soundFreeOrder: Boolean) {
        this.soundFreeOrder = soundFreeOrder
        this.prefsEditor.putBoolean("soundFreeOrder", soundFreeOrder)
        this.prefsEditor.commit()
    }

    fun getFullVersion(): String {
        return this.appVersion + "." + this.buildNumber
    }

    /**
     * Rebuilds the settings from the preferences and resources; it is also safe to call again
     * later. Several fallbacks keep the value already in the field, so on a second call a bad
     * entry keeps the result of the first call rather than the initial default. Resource-only
     * parses in the second branch have no try, so a non-numeric resource throws out to the caller.
     */
    fun loadSettings() {
        val resources = this.context.resources
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        if (Companion.isNguiPackage(this.context)) {
            val host1 = defaultPrefs.getString(
                resources.getString(R.string.keyServerHost1),
                resources.getString(R.string.defServerHost1)
            )!!
            val host2 = defaultPrefs.getString(
                resources.getString(R.string.keyServerHost2),
                resources.getString(R.string.defServerHost2)
            )!!

            val port1: Int = try {
                Integer.parseInt(
                    defaultPrefs.getString(
                        resources.getString(R.string.keyServerPort1),
                        resources.getString(R.string.defServerPort1)
                    )!!
                )
            } catch (e: Exception) {
                // Duration 1 is Toast.LENGTH_LONG. The port then falls back to the current
                // primaryServer port, which is 2008 before the first load.
                Toast.makeText(this.context, "Неправильно введён порт 1", 1).show()
                this.primaryServer.getPort()
            }

            val port2: Int = try {
                Integer.parseInt(
                    defaultPrefs.getString(
                        resources.getString(R.string.keyServerPort2),
                        resources.getString(R.string.defServerPort2)
                    )!!
                )
            } catch (e: Exception) {
                Toast.makeText(this.context, "Неправильно введён порт 2", 1).show()
                this.secondaryServer.getPort()
            }

            // Addresses are replaced whole. In this branch, TLS is always off and there is no
            // custom SNI.
            this.primaryServer = ServerAddress(host1, port1, false, null)
            this.secondaryServer = ServerAddress(host2, port2, false, null)

            // A bad value keeps updatePort, which is 80 before the first load.
            try {
                this.updatePort = Integer.parseInt(
                    defaultPrefs.getString(
                        resources.getString(R.string.keyUpdatePort),
                        resources.getString(R.string.defUpdatePort)
                    )!!
                )
            } catch (e: Exception) {
                Toast.makeText(this.context, "Неправильно введён порт обновления", 1).show()
            }

        } else {
            val host1 = resources.getString(R.string.defServerHost1)
            val port1 = Integer
                .parseInt(resources.getString(R.string.defServerPort1))
            // Any non-blank text turns TLS on, whatever it says; only an empty resource turns it
            // off.
            val useTls1 = resources.getString(R.string.serverTls1).isNotBlank()
            val sni1 = resources.getString(R.string.serverSni1)
            // A blank SNI resource becomes null, so no custom SNI is set.
            val customSni = sni1.ifBlank { null }
            this.primaryServer = ServerAddress(
                host1, port1, useTls1, customSni
            )
            val host2 = resources.getString(R.string.defServerHost2)
            val port2 = Integer
                .parseInt(resources.getString(R.string.defServerPort2))
            val useTls2 = resources.getString(R.string.serverTls2).isNotBlank()
            val sni2 = resources.getString(R.string.serverSni2)
            val customSniSecond = sni2.ifBlank { null }
            this.secondaryServer = ServerAddress(
                host2, port2, useTls2, customSniSecond
            )
            // No try here: a non-numeric resource throws out of loadSettings and out of the
            // constructor.
            this.updatePort = Integer
                .parseInt(resources.getString(R.string.defUpdatePort))
        }

        // A bad value keeps the previous callsign (123 before the first load), and nothing
        // is passed to CallsignStore.
        try {
            this.applyCallsign(
                Integer
                    .parseInt(
                        defaultPrefs.getString(
                            resources.getString(R.string.keyRecallTimeout),
                            resources.getString(R.string.defRecallTimeout)
                        )!!
                    )
            )
        } catch (e: Exception) {
            Toast.makeText(this.context, "Неправильно введён позывной", 1).show()
        }

        try {
            // A bad value keeps the previous count, which is 4 before the first load; the same
            // holds for rowCount below.
            this.columnCount = Integer
                .parseInt(
                    defaultPrefs.getString(
                        resources.getString(R.string.keyColumnCount),
                        resources.getString(R.string.defColumnCount)
                    )!!
                )
        } catch (e: Exception) {
            Toast.makeText(this.context, "Неправильное кол-во столбцов", 1).show()
        }

        try {
            this.rowCount = Integer
                .parseInt(
                    defaultPrefs.getString(
                        resources.getString(R.string.keyStringCount),
                        resources.getString(R.string.defStringCount)
                    )!!
                )
        } catch (e: Exception) {
            Toast.makeText(this.context, "Неправильное кол-во строк", 1).show()
        }

        // Unlike the parses above, any failure here silently resets screenOrientation to 0 without a
        // toast.
        try {
            this.screenOrientation = Integer
                .parseInt(defaultPrefs.getString(resources.getString(R.string.keyRetryCount), Integer.toString(0))!!)
        } catch (e: Throwable) {
            this.screenOrientation = 0
        }

        // deviceId 0 or absent gives a random int, possibly negative, as the default. That default
        // is used only when no password is stored, and it is saved only through the catch below.
        var defaultPassword = this.prefs.getInt("deviceId", 0).toString()
        if ("0" == defaultPassword) {
            val random = SecureRandom()
            defaultPassword = random.nextInt().toString()
        }

        // If the password key holds an int, getString throws ClassCastException. The catch then
        // reads the int and rewrites it as a string. That rewrite depends on autoSavePassword,
        // which is still false on the first load because it is read only further down.
        try {
            val storedPassword = this.prefs.getString("password", defaultPassword) as String
            this.setPasswordValue(storedPassword)
        } catch (e: ClassCastException) {
            val storedPassword = this.prefs.getInt("password", Integer.parseInt(defaultPassword)).toString()
            this.setPasswordValue(storedPassword)
            this.savePassword(this.password)
        }

        (prefs.getString("currThemeMode", "day") as String).also { this.themeMode = it }
        (prefs.getString("currTheme", "day") as String).also { this.currTheme = it }
        // May stay null; getMapAppPackage turns null into "".
        this.mapAppPackage = this.prefs.getString("choosedMapAppsPackageName", null)
        this.soundFreeOrder = this.prefs.getBoolean("soundFreeOrder", true)
        this.autoSavePassword =
            defaultPrefs.getBoolean(resources.getString(R.string.keyAutoSavePassword), false)
        // Defaults to true when unset, unlike the field's initial false.
        this.loggingEnabled = defaultPrefs.getBoolean(resources.getString(R.string.keyLoggingEnabled), true)
        // Voice and the finished order id are read through their setters, which write the same value straight back
        // with apply().
        this.setVoiceEnabled(
            this.prefs
                .getBoolean(resources.getString(R.string.keyVoiceEnabled), false)
        )
        // The finished order id is kept under the resource key named keyZoomLevel, which
        // setFinishedOrderId also writes.
        this.setFinishedOrderId(
            this.prefs
                .getInt(this.context.resources.getString(R.string.keyZoomLevel), 0)
        )
        // Credentials are never restored from storage; each load clears them until setCredentials
        // is called.
        this.credentials = null

        // Any failure to parse, including no stored value, leaves registerData null rather than
        // failing the load.
        try {
            this.registerData = mapper.readValue<RegisterData>(
                this.prefs
                    .getString(this.context.getString(R.string.keyRegisterData),
                    null
                ),
                RegisterData::class.java
            )
        } catch (e: Exception) {
            this.registerData = null
        }

    }

    /**
     * prepare runs before the handler is fetched. The handler then replaces the default
     * uncaught-exception handler for every thread in the process.
     */
    private fun initCrashHandler() {
        CrashHandler.prepare()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.handler())
    }

    fun setLastSessionState(lastSessionState: Int) {
        this.lastSessionState = lastSessionState
    }

    fun getRegionCode(): Int {
        return this.regionCode
    }

    /**
     * Same key as fcmTokenKey, read back by getFcmToken. apply writes asynchronously.
     */
    fun saveFcmToken(token: String) {

        this.prefsEditor.putString("fcmSenderId_last_sended_token", token)
        this.prefsEditor.apply()
    }

    /**
     * The list is cleared before copying. Passing the list returned by getTariffs therefore leaves
     * it empty.
     */
    fun setTariffs(list: List<Any>) {
        tariffs.clear()
        tariffs.addAll(list)
    }

    fun getCategories(): Array<String> {
        return this.categories
    }

    /**
     * Putting null removes the key, after which getLastReadChatId returns null;
     * saveLastVoicedChatId behaves the same.
     */
    fun saveLastReadChatId(id: String?) {
        this.prefsEditor.putString("last_readed_order_chat_id", id)
        this.prefsEditor.apply()
    }

    fun setOrderCount(count: Int) {
        this.orderCount = count
    }

    fun getNpdDebtInfo(): PacketPrefsCommon.NpdDebtInfo? {
        return this.npdDebtInfo
    }

    fun saveLastVoicedChatId(id: String?) {
        this.prefsEditor.putString("last_voiced_order_chat_id", id)
        this.prefsEditor.apply()
    }


    fun setCredentials(credentials: Credentials?) {
        this.credentials = credentials
    }

    /**
     * The whole response is stored as one JSON string with commit. A serialisation failure is
     * swallowed and the previously stored messages stay.
     */
    fun saveChatMessages(data: PacketListClientChatMessagesResponse) {
        try {
            val json = mapper.writeValueAsString(data)
            this.prefsEditor.putString("order_chat_messages", json)
            this.prefsEditor.commit()
        } catch (_: Exception) {
        }
    }

    fun setTimezoneHours(timezoneHours: Int) {
        this.timezoneHours = timezoneHours
    }

    fun getReconnectTimeout(): Long {
        return this.reconnectTimeout
    }

    fun setScreenOrientation(orientation: Int) {
        this.screenOrientation = orientation
    }

    fun setCurrScreen(currScreen: String) {
        this.currScreen = currScreen
    }

    fun getPassword(): String {
        return this.password
    }

    fun setAskRating(askRating: Boolean) {
        this.askRating = askRating
    }

    /**
     * Stored only in prefs and read by loadTripToken. The tripToken field is set only through
     * setTripTokenField, separately.
     */
    fun saveTripToken(token: String) {

        this.prefsEditor.putString(this.context.resources.getString(R.string.keyTripToken), token)
        this.prefsEditor.apply()
    }

    fun getFilesDirPath(): String {
        return this.filesDirPath
    }

    /**
     * A default is picked only while no district has been chosen. After setCurrentDistrict or an
     * earlier default, a new list leaves currentDistrict as it was. With no element marked
     * default, it stays the sentinel.
     */
    fun setDistricts(availableDistrictsList: List<District>) {
        districts = availableDistrictsList
        selectDefaultDistrict()
    }

    private fun selectDefaultDistrict() {
        if (currentDistrict === unknownDistrict) {
            for (element in districts) {
                if (element.isDefault) {
                    currentDistrict = element
                    break
                }
            }
        }
    }

    /**
     * Trailing "/" lets callers append file names directly.
     */
    private fun initFilesDirPath(): String {
        return this.context.getFilesDir().toString() + "/"
    }

    fun setTariffList(list: List<Any>) {
        this.tariffList = list
    }

    fun getCallsign(): Int {
        return this.callsign
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }

    fun setBuildNumber(buildNumber: Int) {
        this.buildNumber = buildNumber
    }

    fun savePassword(pass: String) {
        this.setPasswordValue(pass)
        // The in-memory password is always updated. It is written to prefs only when
        // autoSavePassword is false, and saveCallsign follows the same rule.
        if (!this.autoSavePassword) {
            this.prefsEditor.putString("password", pass)
            this.prefsEditor.commit()
        }
    }

    fun getBooleanPref(name: String): Boolean {
        return this.prefs.getBoolean(name, false)
    }

    fun setServerNotified(serverNotified: Boolean) {
        this.serverNotified = serverNotified
    }

    /**
     * Written as a string under keyRecallTimeout, the same key loadSettings parses the callsign
     * from, so a saved value survives the next load.
     */
    fun saveCallsign(callsign: Int) {
        this.applyCallsign(callsign)
        if (!autoSavePassword) {
            val mode = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = mode.edit()
            editor.putString(context.resources.getString(R.string.keyRecallTimeout), Integer.toString(callsign))
            editor.commit()
        }
    }

    fun getLongTimeout(): Long {
        return this.longTimeout
    }

    fun setCurrentDistrict(district: District) {
        currentDistrict = district
    }

    /**
     * The field is set before serialising. If serialisation fails, memory holds the new value
     * while prefs keep the old one.
     */
    fun saveRegisterData(data: RegisterData?) {
        this.registerData = data
        try {
            val serialized = mapper.writeValueAsString(data)
            this.prefsEditor.putString(this.context.resources.getString(R.string.keyRegisterData), serialized)
            this.prefsEditor.commit()
        } catch (_: Exception) {
        }
    }

    fun getMinInterval(): Long {
        return this.minInterval
    }

    /**
     * null removes the stored key, and loadSettings then restores null.
     */
    fun saveMapApp(mapAppPackage: String?) {
        this.mapAppPackage = mapAppPackage
        this.prefsEditor.putString("choosedMapAppsPackageName", mapAppPackage)
        this.prefsEditor.commit()
    }

    fun setLicenseAccepted(z: Boolean) {
        this.prefsEditor.putBoolean("acceptedLicenseAgreement", z)
        this.prefsEditor.commit()
    }

    fun getRegisterData(): RegisterData? {
        return this.registerData
    }

    fun setRouteCode(routeCode: String?) {
        this.routeCode = routeCode
    }

    fun getRowCount(): Int {
        return rowCount
    }

    fun setSelectedState(state: String) {
        selectedState = state
    }

    /**
     * Returns null when nothing is stored or the JSON no longer parses.
     */
    fun loadChatMessages(): PacketListClientChatMessagesResponse? {
        try {
            val json = prefs.getString("order_chat_messages", null)
            return mapper.readValue<PacketListClientChatMessagesResponse>(
                json,
                PacketListClientChatMessagesResponse::class.java
            )
        } catch (e: Exception) {
            return null
        }

    }

    fun setShowTutorial(showTutorial: Boolean) {
        this.showTutorial = showTutorial
    }

    /**
     * One boolean key per news id. markBreakingNewsUnviewed writes false instead of removing it,
     * which isBreakingNewsViewed treats the same as absent.
     */
    fun markBreakingNewsViewed(newsId: Int) {
        this.prefsEditor.putBoolean("viewedbreakingnewsid_" + newsId, true)
        this.prefsEditor.commit()
    }

    // Alternates between the two servers; without a secondary host the primary one is returned
    fun nextServerConfig(): ServerAddress {
        // Example with both hosts set: useSecondary starts true, so the calls return primary,
        // secondary, primary and so on. With the secondary host empty, the flag is forced back to
        // true before each choice, so primary is always returned.
        if (!this.useSecondary && this.secondaryServer.getHost() == "") {
            this.useSecondary = true
        }
        val current = this.useSecondary
        val next: ServerAddress = if (current) this.primaryServer else this.secondaryServer
        this.useSecondary = !current
        return next
    }

    fun setTripTokenField(tripToken: String) {
        this.tripToken = tripToken
    }

    fun getSession(): Session? {
        return this.session
    }

    fun setFiscalModeCard(fiscalModeCard: PacketPrefsCommon.FiscalMode) {
        this.fiscalModeCard = fiscalModeCard
    }

    /**
     * Saves the mode and lets recalcTheme apply a forced "day" or "night", which restarts the
     * session if the theme changes. It then restarts the session again unconditionally, so a mode
     * change can restart twice. A null session throws.
     */
    fun setThemeMode(mode: String) {
        themeMode = mode
        prefsEditor.putString("currThemeMode", getThemeMode())
        prefsEditor.commit()
        recalcTheme(null)
        val session = session!!
        logger.debug("CatchError 1 OldState = ${session.getCurrentState().getState()},OldSubState = ${session.getCurrentState().getSubState()}")
        session.restart()
    }

    fun getSessionKey(): String {
        return this.sessionKey
    }

    fun setFiscalModeCash(fiscalModeCash: PacketPrefsCommon.FiscalMode) {
        this.fiscalModeCash = fiscalModeCash
    }

    /**
     * Callsign 0 and an empty password in memory. Prefs are written only when autoSavePassword is
     * false, following the rule at savePassword.
     */
    fun resetSettings() {
        this.saveCallsign(0)
        this.savePassword("")
    }

    fun isGpsTracking(): Boolean {
        return this.gpsTracking
    }

    fun setFiscalModeTaxi(fiscalModeTaxi: PacketPrefsCommon.FiscalMode) {
        this.fiscalModeTaxi = fiscalModeTaxi
    }

    fun isBusy(): Boolean {
        return this.busy
    }

    fun setFiscalModeOther(mode: PacketPrefsCommon.FiscalMode) {
        fiscalModeOther = mode
    }

    fun markBreakingNewsUnviewed(newsId: Int) {
        this.prefsEditor.putBoolean("viewedbreakingnewsid_" + newsId, false)
        this.prefsEditor.commit()
    }

    fun getDefaultTimeout(): Int {
        return this.defaultTimeout
    }

    fun setFirstRun(firstRun: Boolean) {
        this.firstRun = firstRun
    }

    /**
     * 0 for "day"; NOT_DAY_THEME for anything else.
     */
    fun getThemeCode(): Int {
        return if (currTheme == "day") 0 else NOT_DAY_THEME
    }

    fun getLastSessionState(): Int {
        return this.lastSessionState
    }

    fun setForceUpdate(u0: Boolean) {
        this.forceUpdate = u0
    }

    fun isAskRating(): Boolean {
        return this.askRating
    }

    /**
     * Kept in memory and written asynchronously with apply under keyZoomLevel.
     */
    fun setFinishedOrderId(orderId: Int) {
        this.finishedOrderId = orderId
        this.prefsEditor.putInt(this.context.resources.getString(R.string.keyZoomLevel), this.finishedOrderId)
        this.prefsEditor.apply()
    }

    fun getDistricts(): List<District> {
        return this.districts
    }

    fun getTariffs(): ArrayList<Any> {
        return tariffs
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun getOrderCount(): Int {
        return this.orderCount
    }

    fun setIncompatiblePrograms(incompatiblePrgs: String) {
        this.incompatiblePrograms = incompatiblePrgs
    }

    fun isServerNotified(): Boolean {
        return this.serverNotified
    }

    fun getCredentials(): Credentials? {
        return this.credentials
    }

    fun setProxyEnabled(proxyEnabled: Boolean) {
        this.proxyEnabled = proxyEnabled
    }

    fun getCurrentDistrict(): District {
        return currentDistrict
    }

    fun getTimezoneHours(): Int {
        return this.timezoneHours
    }

    fun setCityCode(cityCode: Int) {
        this.cityCode = cityCode
    }

    fun getMapAppPackage(): String {
        return this.mapAppPackage ?: ""
    }

    /**
     * Returns "" when no trip token has been saved. The !! relies on getString returning the
     * non-null default.
     */
    fun loadTripToken(): String {
        val sh = this.prefs
        val res = this.context.resources
        val key = res.getString(R.string.keyTripToken)
        val defTripToken = ""
        return sh.getString(key, defTripToken)!!
    }

    fun setRadius(radius: Int) {
        this.radius = radius
    }

    fun getColumnCount(): Int {
        return columnCount
    }

    fun getFileStorage(): FileStorage {
        return this.fileStorage
    }

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }

    fun buildServerBaseUrl(): String {
        // The URL is on the primary host and updatePort, over https when that server uses TLS.
        return (if (this.primaryServer.isUseTls()) "https://" else "http://") + this.primaryServer.getHost() + ":" + this.updatePort + "/taxiandroid/"
    }

    fun getGpsTimeout(): Long {
        return this.gpsTimeout
    }

    fun getTariffList(): List<Any> {
        return this.tariffList
    }

    fun setRegionCode(regionCode: Int) {
        this.regionCode = regionCode
    }

    fun getThemeMode(): String {
        return this.themeMode
    }

    fun setVerified(verified: Boolean) {
        this.verified = verified
    }

    fun getRouteCode(): String? {
        return this.routeCode
    }

    fun getScreenOrientation(): Int {
        return this.screenOrientation
    }

    fun setDebugLogging(debugLogging: Boolean) {
        this.debugLogging = debugLogging
    }

    fun getSelectedState(): String {
        return selectedState
    }

    fun isBreakingNewsViewed(newsId: Int): Boolean {
        return this.prefs.getBoolean("viewedbreakingnewsid_" + newsId, false)
    }

    fun setCategories(categories: Array<String>) {
        this.categories = categories
    }

    fun getAndroidId(): String {
        return this.androidId
    }

    fun isDayTheme(): Boolean {
        return currTheme == "day"
    }

    fun setVoiceEnabled(voiceEnabled: Boolean) {
        this.voiceEnabled = voiceEnabled
        this.prefsEditor.putBoolean(this.context.resources.getString(R.string.keyVoiceEnabled), voiceEnabled)
        this.prefsEditor.apply()
    }

    /**
     * Linear scan using the first two destructured components, code then name, in District's
     * constructor order.
     */
    fun getDistrictName(code: Int): String {
        for (element in districts) {
            val districtCode = element.component1()
            val districtName = element.component2()
            if (districtCode == code) {
                return districtName
            }
        }
        // This fallback is used when no district has that code; otherwise the first match wins.
        return "Не определен"
    }

    fun isShowTutorial(): Boolean {
        return this.showTutorial
    }

    fun getShortTimeout(): Long {
        return this.shortTimeout
    }

    fun isForceUpdate(): Boolean {
        return this.forceUpdate
    }

    /**
     * In memory only; savePassword is the path that may also persist it.
     */
    fun setPasswordValue(pass: String) {
        password = pass
    }

    fun getTripToken(): String {
        return this.tripToken
    }

    fun isProxyEnabled(): Boolean {
        return this.proxyEnabled
    }

    fun setOnline(online: Boolean) {
        this.online = online
    }

    fun getFcmToken(): String? {
        return this.prefs.getString(this.fcmTokenKey, null)
    }

    fun isVerified(): Boolean {
        return this.verified
    }

    fun getFiscalModeCard(): PacketPrefsCommon.FiscalMode {
        return this.fiscalModeCard
    }

    fun setWakeLock(wakeLock: Boolean) {
        this.wakeLock = wakeLock
    }

    fun getFiscalModeCash(): PacketPrefsCommon.FiscalMode {
        return this.fiscalModeCash
    }

    /**
     * An empty license text means the agreement is never asked for, whatever the stored flag says.
     */
    fun needsLicenseAgreement(): Boolean {
        val accepted = this.prefs.getBoolean("acceptedLicenseAgreement", false)
        val licenseText = this.context.getString(StringResources.licenseAgreement)
        return !accepted && "" != licenseText
    }

    /**
     * Writes asynchronously; the gps switch, payment flag and order flag setters all go through
     * here.
     */
    fun saveBooleanPref(name: String, z: Boolean) {
        this.prefsEditor.putBoolean(name, z)
        this.prefsEditor.apply()
    }

    fun getFiscalModeTaxi(): PacketPrefsCommon.FiscalMode {
        return this.fiscalModeTaxi
    }

    fun isVoiceEnabled(): Boolean {
        return this.voiceEnabled
    }

    /**
     * Must be set before setThemeMode or a theme change reaches applyTheme, since both dereference
     * it with !!.
     */
    fun setSession(session: Session?) {
        this.session = session
    }

    private var districts: List<District> = ArrayList()
    /**
     * Starts as the sentinel, which makes setDistricts pick a default.
     */
    private var currentDistrict: District = unknownDistrict
    private var fiscalModeTaxi: PacketPrefsCommon.FiscalMode = PacketPrefsCommon.FiscalMode.NO
    private var fiscalModeCard: PacketPrefsCommon.FiscalMode = PacketPrefsCommon.FiscalMode.NO
    private var fiscalModeCash: PacketPrefsCommon.FiscalMode = PacketPrefsCommon.FiscalMode.NO
    private var fiscalModeOther: PacketPrefsCommon.FiscalMode = PacketPrefsCommon.FiscalMode.NO
    /**
     * Placeholder endpoints that loadSettings replaces. Their port 2008 is the fallback for a bad
     * port on the first load.
     */
    private var primaryServer: ServerAddress = ServerAddress("", 2008, false, null)
    private var secondaryServer: ServerAddress = ServerAddress("", 2008, false, null)
    /**
     * true makes the first nextServerConfig call return primaryServer.
     */
    private var useSecondary = true
    private var updatePort = 80
    @get:JvmName("callsignValue")
    var callsign = 123
        private set
    @get:JvmName("passwordValue")
    lateinit var password: String
        private set
    @get:JvmName("appVersionValue")
    var appVersion = "5.0.64"
        private set
    private val sunCalculator = SunCalculator()
    /**
     * Assigning the property sets the key alone; setSessionKey also drops the registration data.
     */
    @get:JvmName("sessionKeyValue")
    @set:JvmName("sessionKeyAssign")
    var sessionKey: String = ""
    private var rowCount = 4
    private var columnCount = 4
    /**
     * rawOffset is in milliseconds and excludes daylight saving. Integer division truncates, so
     * +3:00 gives 3 and +5:30 gives 5.
     */
    private var timezoneHours = TimeZone.getDefault().rawOffset / 1000 / 60 / 60
    private var tariffList: List<Any> = emptyList()
    private var categories: Array<String> = emptyArray()
    /**
     * Computed during field initialisation; the context constructor property is already available
     * then.
     */
    private val filesDirPath: String = initFilesDirPath()
    @get:JvmName("fileStorageValue")
    val fileStorage: FileStorage
    private var incompatiblePrograms: String = ""
    /**
     * Marks where buildAuthUrl inserts the credentials in serverUrl.
     */
    private var separator: String = "//"
    private var serverUrl: String = ""
    private var firstRun = true
    private var tripToken = ""
    /**
     * Both are set in loadSettings; reading either one before that throws.
     */
    private lateinit var themeMode: String
    private lateinit var currTheme: String
    private var unsavedState = false
    private var proxyEnabled = false
    private var npdDebtInfo: PacketPrefsCommon.NpdDebtInfo? = null
    private var session: Session? = null
    private var radius = 0
    private var cityCode = 0
    private var buildNumber = 0
    private var askRating = false
    private var regionCode = 0

    private var online = false

    private var gpsTracking = false
    private var serverNotified = false
    @get:JvmName("credentialsValue")
    @set:JvmName("credentialsAssign")
    var credentials: Credentials? = null
        private set
    @get:JvmName("screenOrientationValue")
    @set:JvmName("screenOrientationAssign")
    var screenOrientation = 0
    private var mapAppPackage: String? = null
    private var verified = false
    private var debugLogging = false
    private var autoRefresh = false
    private var keepScreenOn = false
    private var wakeLock = false
    private var vibrateOn = false
    private var voiceEnabled = false
    private var compactList = false
    private var showTutorial = false
    private var mapMode = false
    private var finishedOrderId = 0
    private var autoSavePassword = false
    private var loggingEnabled = false
    private var routeCode: String? = null
    private var forceUpdate = false
    private var lastSessionState = 0
    @get:JvmName("registerDataValue")
    @set:JvmName("registerDataAssign")
    var registerData: RegisterData? = null
        private set
    private var busy = false
    private var orderCount = 0

    /**
     * Property form of isDayTheme(); the rename avoids a JVM clash with the function of the same
     * name.
     */
    @get:JvmName("isDayThemeValue")
    val isDayTheme: Boolean
        get() = isDayTheme()

    @get:JvmName("incompatibleListValue")
    val incompatibleList: Collection<PackageEntry>
        get() = getIncompatibleList()

    @get:JvmName("nextServerConfigValue")
    val nextServerConfig: ServerAddress
        get() = nextServerConfig()

    /** The files directory, ending in '/'. */
    val dataPath: String
        get() = getFilesDirPath()

    fun getSoundBasePath(): String = getFilesDirPath()

    fun id(): String = getAndroidId()

    /**
     * isNightMode and isDarkTheme both simply negate the day check; the functions around them
     * forward to existing getters.
     */
    fun isNightMode(): Boolean = !isDayTheme()

    fun isDarkTheme(): Boolean = !isDayTheme()

    fun theme(): String = getThemeMode()

    fun getDayNightMode(): String = getThemeMode()

    fun setDayNightMode(mode: String) = setThemeMode(mode)

    fun getTimeZoneHours(): Int = getTimezoneHours()

    fun homeDistrict(): District = getCurrentDistrict()

    fun districtName(code: Int): String = getDistrictName(code)

    fun districts(): List<District> = getDistricts()

    /**
     * Builds a new list each call, dropping elements that are not TaxometrTariff.
     */
    fun tariffs(): List<TaxometrTariff> = getTariffs().filterIsInstance<TaxometrTariff>()

    fun isNewOrderSoundEnabled(): Boolean = isSoundFreeOrder()

    fun isGpsOn(): Boolean = isGpsTracking()

    /** The menu offers the GPS switch only on a device that has GPS. */
    fun hasGpsSwitch(): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager)
            .allProviders.contains(android.location.LocationManager.GPS_PROVIDER)

    /**
     * Kept in the private file, separately from the in-memory gpsTracking that isGpsOn and
     * setGpsOn use.
     */
    fun gpsSwitchOn(): Boolean = prefs.getBoolean("gpsSwitchOn", false)

    fun setGpsSwitchOn(on: Boolean) = saveBooleanPref("gpsSwitchOn", on)

    /** The tariff the free taximeter starts with. */
    fun tariffId(): Int = getSelectedIndex()

    // User preferences of the screens (the default preferences, as the settings screen keeps them).
    private fun userPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** Stands are highlighted while the driver is not working an order. */
    fun isStoyanHighlight(): Boolean = userPrefs().getBoolean("stoyanHighlight", false)

    /** The arriving screen shows the pickup address without the distance to it. */
    val isMeterMode: Boolean
        get() = userPrefs().getBoolean("meterMode", false)

    /** A refusal fine is shown in its accent colour. */
    fun isFineEnabled(): Boolean = userPrefs().getBoolean("fineEnabled", true)

    /** Image buttons: 1 and 3 put the icon left of the text, 0 and 2 above it. */
    fun getImageButtonsMode(): Int = userPrefs().getInt("imageButtonsMode", 0)

    fun setGpsOn(on: Boolean) = setGpsTracking(on)

    fun isNewsRead(newsId: Int): Boolean = isBreakingNewsViewed(newsId)

    fun addNewsId(newsId: Int) = markBreakingNewsViewed(newsId)

    fun removeNewsId(newsId: Int) = markBreakingNewsUnviewed(newsId)

    /**
     * Persisted flags in the private file, false when never set.
     */
    fun isPaymentFlag(): Boolean = prefs.getBoolean("paymentFlag", false)

    fun setPaymentFlag(flag: Boolean) = saveBooleanPref("paymentFlag", flag)

    fun isOrderFlag(): Boolean = prefs.getBoolean("orderFlag", false)

    fun setOrderFlag(flag: Boolean) = saveBooleanPref("orderFlag", flag)

    /**
     * The dispatch server's common prefs, as the session last received them.
     */
    fun setServerPrefs(serverPrefs: PacketPrefsCommon) {
        // All getters that derive from serverPrefs return fallbacks until this is first called.
        this.serverPrefs = serverPrefs
    }

    fun getServerPrefs(): PacketPrefsCommon? = serverPrefs

    /** The id of the breaking news, -1 when there is none. */
    fun getNewsId(): Int = serverPrefs?.breakingnewsid ?: -1

    fun getLastNewsId(): Int = getNewsId()

    /**
     * Example: with news id 5 not yet viewed, this is true; after addNewsId(5), it is false.
     */
    fun hasPendingNews(): Boolean = getNewsId() != -1 && !isNewsRead(getNewsId())

    fun isStartupNewsShown(): Boolean = startupNewsShown

    fun setStartupNewsShown(shown: Boolean) {
        startupNewsShown = shown
    }

    /** The base address of the driver's web cabinet, without a trailing '/'. */
    fun getBaseUrl(): String = serverPrefs?.limetaxiPath?.trimEnd('/') ?: ""

    fun getShowFreeOrder_strict(): Boolean = serverPrefs?.showFreeOrder_strict ?: false

    /** Milliseconds between coordinate reports; 0 sends none. */
    fun getSendFrequency(): Int = (serverPrefs?.intervalSendGPS ?: 0) * 1000

    fun isPayByCardEnabled(): Boolean = serverPrefs?.isPayByCardEnabled ?: false

    fun isRestartForbidden(): Boolean = serverPrefs?.isNotRestartTaxometer ?: false

    /** Topping up the balance goes through the card payment page. */
    fun topUpEnabled(): Boolean = isPayByCardEnabled()

    /** The outcome of the last permission request, null when it is settled. */
    fun setPermissionState(state: String?) {
        permissionState = state
    }

    /**
     * null until the session passes the prefs in.
     */
    private var serverPrefs: PacketPrefsCommon? = null
    private var startupNewsShown = false
    private var permissionState: String? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * after every field above has its default. loadSettings relies on that: bad ports fall back to
     * the primaryServer and secondaryServer ports, and a bad update port or callsign keeps
     * updatePort and callsign. It also sets the lateinit password, themeMode and currTheme
     * before anything reads them.
     */
    init {
        // Creates the directory and any missing parents; it does nothing when the directory
        // exists.
        File(this.filesDirPath).mkdirs()
        fileStorage = FileStorage(filesDirPath)
        // Installed before loadSettings runs.
        initCrashHandler()
        loadSettings()
    }
}

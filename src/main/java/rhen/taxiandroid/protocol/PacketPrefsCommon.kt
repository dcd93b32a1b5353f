/*
 * Carries the common settings packet: a flat key-value record of driver-app options, tariffs,
 * districts, fiscal modes and optional debt and paid-waiting limits. writeUniversalInternal puts
 * every field into a MapDataWrapper under the string keys held in the companion object. `of` reads
 * those same keys back from the map that getMapDataWrapper builds from a DataInputStream, and it
 * substitutes a default for each key that is missing. Lists are sent as a count key followed by
 * indexed entries, so the reader knows how many prefixes to try. Nullable fields are written only
 * when set and come back as null when their key is absent.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Vector
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Общие настройки
 *
 * @property incompatiblePrgs Писок несовместимых программ
 * @property limetaxiPath Каталог для новой версии
 * @property currency Код валюты
 * @property isPredvarOrderForAuto Доступ к отложенным заказам
 * @property availableDistrictsList Доступные районы
 */
data class PacketPrefsCommon(
    val messageTempls: Array<String>,
    val intervalSendGPS: Int,
    val defaultLogo: String,
    val tariffList: MutableList<TaxometrTariff>,
    val dateTimeServer: Date,
    val limDistEnableTax: Int,
    val askRating: Boolean,
    val incompatiblePrgs: String,
    val maxFinishRayonCnt: Int,
    val showFreeOrder_strict: Boolean,
    val isPayByCardEnabled: Boolean,
    val limetaxiPath: String,
    val freeOrderListShowDistance: Boolean,
    val showCostInOrderList: Boolean,
    val callClientDirect: Boolean,
    val currency: String,
    val isMeetOrder: Boolean,
    val isMeetOrderForAuto: Boolean,
    val isShowDynKoef: Boolean,
    val isShowDynKoefDetail: Boolean,
    val isPredvarOrderForAuto: Boolean,
    val isShowFeatures: Boolean,
    val isNotRestartTaxometer: Boolean,
    val isShowNearestButton: Boolean,
    val logLevel: Int,
    val isDistanceCalcViaRoute: Boolean,
    val fcmSenderId: String,
    val availableDistrictsList: MutableList<District>,
    /**
     * Режим запуска ожидания
     */
    val startTaxWaitType: Int,
    /**
     * Фискальный режим при Нал/безнал
     */
    val fiscalModeCash: FiscalMode,
    /**
     * Фискальный режим нал/безнал
     */
    val fiscalModeCard: FiscalMode,
    /**
     * Фискальный режим нал/безнал - безнал
     */
    val fiscalModeCardDirect: FiscalMode,
    /**
     * Фискальный режим нал/безнал - по договору
     */
    val fiscalModeDogovor: FiscalMode,
    /**
     * Показать кнопку Опоздание клиента
     */
    val isShowClientLate: Boolean,
    /**
     * Время удаления данных по поездки из Таксометра после завершения
     */
    val taxometerRemoveAfterNSec: Int,
    /**
     * Текущая издина NEWS
     */
    val breakingnewsid: Int,
    /**
     * Часов сдвиг от UTC
     */
    val timeZoneOffset: Int,
    /**
     * Данные о задолженности по НПД
     */
    val npdDebtInfo: NpdDebtInfo?,
    /**
     * Показать кастомные сообщения
     */
    val isShowInputCustomMessage: Boolean,
    /**
     * Параметры автоматического отключения платного ожидания
     */
    val paidWaitingAutoOffDistM: Int?,
    val paidWaitingAutoOffTimeSec: Int?
) : AbstractPacketUniversal() {

    // Holds two amounts that travel together. On reading, only the debt-amount key decides whether
    // the object exists, so a packet carrying just that key still yields an object, with
    // unpaidAmount set to zero.
    data class NpdDebtInfo(
        val debtAmount: BigDecimal,
        val unpaidAmount: BigDecimal,
    )

    // Every value is stored under a key constant that `of` also uses, so a key written here must
    // keep the same spelling there, or the reader silently falls back to its default. The method
    // writes only into the supplied map and changes no state of this object.
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PREF_INTERVAL_SEND_GPS, intervalSendGPS)
        out_.putInt(PREF_MAXWAITTIME, 14)
        out_.putString(PREF_DEFAULTLOGO, defaultLogo)
        /**
         * The count is written before the entries, because the reader loops over 1..count and
         * looks up each prefix in turn.
         */
        val tariffListCnt = tariffList.size
        out_.putInt(PREF_TARIFFLISTCNT, tariffListCnt)

        /**
         * Tariffs are numbered from 1, not 0: with two tariffs, tariffList[0] is written under
         * prefix "1" and tariffList[1] under prefix "2". An empty list writes a count of 0, and
         * the range 1..0 runs no iterations.
         */
        for (i in 1..tariffListCnt) {
            TaxometrTariff.writeUniversalInternal(out_, i.toString(), tariffList[i - 1])
        }

        out_.putInt(PREF_TAXOMETERAFTERNSEC, taxometerRemoveAfterNSec)
        out_.putDateTime(PREF_DATETIMESERVER, dateTimeServer)
        out_.putInt(PREF_LIMDIST_ENABLE_TAX, limDistEnableTax)
        /**
         * Message templates use the bare key "mc" for the count and the zero-based keys "m0",
         * "m1", … for the entries, unlike the 1-based prefixes used for tariffs and districts.
         */
        val mc = messageTempls.size
        out_.putInt("mc", mc)
        for (i in 0..<mc) {
            val key = "m$i"
            out_.putString(key, messageTempls[i])
        }
        out_.putBool(PREF_ASKRATING, askRating)
        out_.putString(PREF_INCOMPATIBLEPRGS, incompatiblePrgs)
        out_.putInt(PREF_MAXFINISHRAYONCNT, maxFinishRayonCnt)
        out_.putInt(PREF_TIMEZONEOFFSET, timeZoneOffset)
        out_.putBool(PREF_SHOWFREEORDER_STRICT, showFreeOrder_strict)
        out_.putInt(PREF_BREAKINGNEWSID, breakingnewsid)
        out_.putString(PREF_LIMETAXIPATH, limetaxiPath)
        out_.putBool(PREF_FREEORDERLIST_SHOWDISTANCE, freeOrderListShowDistance)
        out_.putBool(PREF_PAYBYCARDENABLED, isPayByCardEnabled)
        out_.putBool(PREF_FREEORDERLIST_SHOWCOST, showCostInOrderList)
        out_.putBool(PREF_CALLCLIENT_DIRECT, callClientDirect)
        out_.putString(PREF_CURRENCY, currency)
        out_.putBool(PREF_MEETORDER, isMeetOrder)
        out_.putBool(PREF_MEETORDERFORAUTO, isMeetOrderForAuto)
        out_.putBool(PREF_SHOWDYNKOEF, isShowDynKoef)
        out_.putBool(PREF_SHOWDYNKOEFDETAIL, isShowDynKoefDetail)
        out_.putBool(PREF_PREDVARORDERFORAUTO, isPredvarOrderForAuto)
        out_.putBool(PREF_SHOWFEATURES, isShowFeatures)
        out_.putBool(PREF_NOTRESTARTTAXOMETER, isNotRestartTaxometer)
        out_.putBool(PREF_SHOWNEARESTBUTTON, isShowNearestButton)
        out_.putInt(PREF_LOG_LEVEL, logLevel)
        out_.putBool(PREF_DISTANCECALC_VIAROUTE, isDistanceCalcViaRoute)
        out_.putString(PREF_FCM_SENDER_ID, fcmSenderId)
        /**
         * Districts follow the tariff scheme: a count first, then entries under the 1-based
         * prefixes "1".."n", which District.readUniversalInternal reads back with the same
         * prefixes.
         */
        val availableDistrictsListCnt = availableDistrictsList.size
        out_.putInt(
            PREF_AVAILABLE_DISTRICTS_CNT,
            availableDistrictsListCnt
        )
        for (i in 1..availableDistrictsListCnt) {
            District.writeUniversalInternal(out_, i.toString(), availableDistrictsList[i - 1])
        }
        out_.putInt(PREF_START_TAX_WAIT_TYPE, startTaxWaitType)
        /**
         * Fiscal modes travel as their integer code. FiscalMode.fromCode turns each code back into
         * an entry on reading.
         */
        out_.putInt(PREF_FISCAL_CASH, fiscalModeCash.code)
        out_.putInt(PREF_FISCAL_CARD, fiscalModeCard.code)
        out_.putInt(PREF_FISCAL_CARDDIRECT, fiscalModeCardDirect.code)
        out_.putInt(PREF_FISCAL_DOGOVOR, fiscalModeDogovor.code)
        out_.putBool(PREF_SHOWCLIENTLATE, isShowClientLate)
        /**
         * Both amounts are written only when debt info exists. Omitting the debt-amount key is
         * what makes `of` return a null npdDebtInfo.
         */
        if (npdDebtInfo != null) {
            out_.putBigDecimal(PREF_NPD_DEBT_AMOUNT, npdDebtInfo.debtAmount)
            out_.putBigDecimal(PREF_NPD_DEBT_UNPAID_AMOUNT, npdDebtInfo.unpaidAmount)
        }
        out_.putBool(PREF_SHOW_INPUT_CUSTOM_MESSAGE, isShowInputCustomMessage)
        /**
         * A null limit writes no key at all, so the reader's contains check sees nothing and
         * restores null rather than a number.
         */
        paidWaitingAutoOffDistM?.let { out_.putInt(PREF_PAID_WAITING_AUTOOFF_DIST_M, it) }
        paidWaitingAutoOffTimeSec?.let { out_.putInt(PREF_PAID_WAITING_AUTOOFF_TIME_SEC, it) }
    }

    // `code` is the value sent in the packet. Entries are matched by this code, never by ordinal,
    // so reordering them keeps the wire values the same.
    enum class FiscalMode(val code: Int) {
        NO(0),
        OPTIONAL(1),
        MANDATORY(2),
        ;

        companion object {
            /**
             * Scans the three entries for a matching code. An unknown value such as 7 maps to NO
             * instead of throwing.
             */
            fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: NO
        }
    }

    companion object {

        /**
         * These strings are the wire keys that both writeUniversalInternal and `of` use. Changing
         * one changes which entry the reader finds in the map.
         */
        private const val PREF_INTERVAL_SEND_GPS = "INTERVAL_SEND_GPS"

        private const val PREF_MAXWAITTIME = "MAXWAITTIME"

        private const val PREF_DEFAULTLOGO = "DEFAULTLOGO"

        private const val PREF_TARIFFLISTCNT = "TARIFFCOUNT"

        private const val PREF_TAXOMETERAFTERNSEC = "TAXOMETERAFTERNSEC"

        private const val PREF_DATETIMESERVER = "DATETIMESERVER"

        private const val PREF_LIMDIST_ENABLE_TAX = "LIMDIST_ENABLE_TAX"

        private const val PREF_ASKRATING = "ASKRATING"

        private const val PREF_INCOMPATIBLEPRGS = "INCOMPATIBLEPRGS"

        private const val PREF_MAXFINISHRAYONCNT = "MAXFINISHRAYONCNT"

        private const val PREF_TIMEZONEOFFSET = "TIMEZONEOFFSET"

        private const val PREF_SHOWFREEORDER_STRICT = "SHOWFREEORDER_STRICT"

        private const val PREF_BREAKINGNEWSID = "BREAKINGNEWSID"

        private const val PREF_LIMETAXIPATH = "LIMETAXIPATH"

        private const val PREF_FREEORDERLIST_SHOWDISTANCE = "FREESHOWDIST"

        private const val PREF_PAYBYCARDENABLED = "PAYBYCARDENABLED"

        private const val PREF_FREEORDERLIST_SHOWCOST = "FREESHOWCOST"

        private const val PREF_CALLCLIENT_DIRECT = "CALLCLIENT_DIRECT"

        private const val PREF_CURRENCY = "CURRENCY"

        private const val PREF_MEETORDER = "MEETORDER"

        private const val PREF_MEETORDERFORAUTO = "MEETORDERFORAUTO"

        private const val PREF_SHOWDYNKOEF = "SHOWDYNKOEF"

        private const val PREF_SHOWDYNKOEFDETAIL = "SHOWDYNKOEFDETAIL"

        private const val PREF_PREDVARORDERFORAUTO = "PREDVARORDERFORAUTO"

        private const val PREF_SHOWFEATURES = "SHOWFEATURES"

        private const val PREF_NOTRESTARTTAXOMETER = "NOTRESTARTTAXOMETER"

        private const val PREF_SHOWNEARESTBUTTON = "SHOWNEARESTBUTTON"

        private const val PREF_SHOW_INPUT_CUSTOM_MESSAGE = "PREF_SHOW_INPUT_CUSTOM_MESSAGE"

        private const val PREF_LOG_LEVEL = "LOG_LEVEL"

        private const val PREF_DISTANCECALC_VIAROUTE = "VIAROUTE"

        private const val PREF_FCM_SENDER_ID = "FCM_SENDER_ID"

        private const val PREF_AVAILABLE_DISTRICTS_CNT = "PREF_AVAILABLE_DISTRICTS_CNT"

        private const val PREF_START_TAX_WAIT_TYPE = "PREF_START_TAX_WAIT_TYPE"

        private const val PREF_FISCAL_CASH = "PREF_FISCAL_CASH"
        private const val PREF_FISCAL_CARD = "PREF_FISCAL_CARD"
        private const val PREF_FISCAL_CARDDIRECT = "PREF_FISCAL_CARDDIRECT"
        private const val PREF_FISCAL_DOGOVOR = "PREF_FISCAL_DOGOVOR"

        private const val PREF_SHOWCLIENTLATE = "PREF_SHOWCLIENTLATE"

        private const val PREF_NPD_DEBT_AMOUNT = "PREF_NPD_DEBT_AMOUNT"
        private const val PREF_NPD_DEBT_UNPAID_AMOUNT = "PREF_NPD_DEBT_UNPAID_AMOUNT"
        private const val PREF_PAID_WAITING_AUTOOFF_DIST_M = "PAID_WAITING_AUTOOFF_DIST_M"
        private const val PREF_PAID_WAITING_AUTOOFF_TIME_SEC = "PAID_WAITING_AUTOOFF_TIME_SEC"

        /**
         * Splits on a literal substring, not a regular expression, and keeps empty pieces. For
         * example, "a;;b" with ";" gives ["a", "", "b"], "a;" gives ["a", ""], and a string
         * without the separator gives a one-element array holding the whole string.
         */
        fun split(original: String, separator: String): Array<String> {

            val nodes = Vector<String>()
            // Parse nodes into vector
            var index = original.indexOf(separator)

            var wkString = original
            // Each pass cuts off the piece before the separator, then drops the separator itself,
            // using its full length so that separators longer than one character work. The search
            // then restarts on the rest of the string.
            while (index >= 0) {
                nodes.addElement(wkString.substring(0, index))
                wkString = wkString.substring(index + separator.length)
                index = wkString.indexOf(separator)
            }
            // Get the last node
            nodes.addElement(wkString)
            // Create splitted string array
            val result = ArrayList<String>()
            if (nodes.size > 0) {
                for (loop in nodes.indices) {
                    result.add(nodes.elementAt(loop))
                }
            }
            return result.toTypedArray()
        }

        /**
         * Pads to two digits only when the value is below 10: 5 becomes "05" and 12 stays "12".
         * The date helpers use it for day, month, hour, minute and second.
         */
        fun normalize(value: Int): String {
            val ret = value.toString()
            return if (value < 10) "0$ret" else ret
        }

        /**
         * Formats the date as dd.MM.yyyy HH-mm-ss in the device's default time zone, with hyphens,
         * not colons, in the time part. The seconds come last, and stringToDate relies on that
         * layout.
         */
        fun dateToString(d: Date): String {
            val c = Calendar.getInstance()
            c.setTime(d)
            val dd = c.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH counts from 0, so 1 is added to print January as "01".
            val mm = c[Calendar.MONTH] + 1
            val yy = c[Calendar.YEAR]
            val h = c[Calendar.HOUR_OF_DAY]
            val m = c[Calendar.MINUTE]
            val s = c[Calendar.SECOND]
            return normalize(dd) + "." + normalize(mm) + "." + yy + " " + normalize(h) + "-" + normalize(
                m
            ) + "-" + normalize(s)
        }

        /**
         * Parses the exact layout that dateToString produces, using fixed character positions: day
         * at 0-2, month at 3-5, a four-digit year at 6-10, hour at 11-13, minute at 14-16, and
         * seconds from 17 to the end. The separator characters are never checked. The Calendar
         * starts from the current time and the millisecond field is never set, so the result keeps
         * the current milliseconds.
         */
        fun stringToDate(s: String): Date {
            val c = Calendar.getInstance()
            c.set(Calendar.DAY_OF_MONTH, s.substring(0, 2).toInt())
            // Subtracting 1 reverses the +1 that dateToString adds to the zero-based month.
            c.set(Calendar.MONTH, s.substring(3, 5).toInt() - 1)
            c.set(Calendar.YEAR, s.substring(6, 10).toInt())
            c.set(Calendar.HOUR_OF_DAY, s.substring(11, 13).toInt())
            c.set(Calendar.MINUTE, s.substring(14, 16).toInt())
            c.set(Calendar.SECOND, s.substring(17).toInt())
            return c.getTime()
        }

        /**
         * Reads every field from the map, each with its own default, then builds the packet.
         * Tariffs and districts for which the reader helpers return null are dropped. The
         * resulting lists can therefore be shorter than the count in the packet.
         */
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPrefsCommon {
            val map = getMapDataWrapper(in_)
            val intervalSendGPS = map.getInt(PREF_INTERVAL_SEND_GPS, 0)
            val defaultLogo = map.getString(PREF_DEFAULTLOGO, "")
            val tariffCount = map.getInt(PREF_TARIFFLISTCNT, 0)
            val tariffList = ArrayList<TaxometrTariff>()
            for (index in 1..tariffCount) {
                val tariff = TaxometrTariff.readUniversalInternal(map, index.toString())
                if (tariff != null) {
                    tariffList.add(tariff)
                }
            }
            val taxometerRemoveAfterNSec = map.getInt(
                PREF_TAXOMETERAFTERNSEC,
                0
            )
            // When the key is missing, the server time falls back to the moment of reading.
            val dateTimeServer = map.getDateTime(
                PREF_DATETIMESERVER,
                Date()
            )
            val limDistEnableTax = map.getInt(
                PREF_LIMDIST_ENABLE_TAX,
                0
            )
            // A missing template is replaced by the text "err" instead of being skipped. The array
            // therefore always has exactly mc entries, so the indices stay aligned with
            // "m0".."m(mc-1)".
            val mc = map.getInt("mc", 0)
            val messageTempls = ArrayList<String>()
            for (i in 0..<mc) {
                messageTempls.add(
                    map.getString(
                        "m$i",
                        "err"
                    )
                )
            }
            val isAskRating = map.getBool(
                PREF_ASKRATING,
                false
            )
            val incompatiblePrgs = map.getString(PREF_INCOMPATIBLEPRGS, "")
            val maxFinishRayonCnt = map.getInt(PREF_MAXFINISHRAYONCNT, 0)
            // When no offset is sent, the default is the device's standard offset in whole hours.
            // Integer division truncates, so UTC+5:30 gives 19800000 / 3600000 = 5. rawOffset
            // excludes daylight saving, so a summer shift is not counted.
            val timeZoneOffset = map.getInt(
                PREF_TIMEZONEOFFSET,
                TimeZone.getDefault().rawOffset / (60 * 60 * 1000)
            )

            val isShowFreeOrder_strict = map.getBool(
                PREF_SHOWFREEORDER_STRICT,
                false
            )
            // The default is -1, not 0, so a missing key gives the news id -1.
            val breakingnewsid = map.getInt(PREF_BREAKINGNEWSID, -1)
            val limetaxiPath = map.getString(PREF_LIMETAXIPATH, "")
            // This flag and the show-cost flag below default to true, while every other boolean
            // here defaults to false.
            val isFreeOrderListShowDistance = map.getBool(
                PREF_FREEORDERLIST_SHOWDISTANCE,
                true
            )
            val isPayByCardEnable = map.getBool(
                PREF_PAYBYCARDENABLED,
                false
            )
            val isShowCostInOrderList = map.getBool(
                PREF_FREEORDERLIST_SHOWCOST,
                true
            )
            val isCallClientDirect = map.getBool(
                PREF_CALLCLIENT_DIRECT,
                false
            )
            val isMeetOrder = map.getBool(PREF_MEETORDER, false)
            val isMeetOrderForAuto =
                map.getBool(PREF_MEETORDERFORAUTO, false)
            val isShowDynKoef = map.getBool(PREF_SHOWDYNKOEF, false)
            val isShowDynKoefDetail = map.getBool(
                PREF_SHOWDYNKOEFDETAIL,
                false
            )
            val isPredvarOrderForAuto =
                map.getBool(PREF_PREDVARORDERFORAUTO, false)
            val isShowFeatures = map.getBool(PREF_SHOWFEATURES, false)
            val isNotRestartTaximeter =
                map.getBool(PREF_NOTRESTARTTAXOMETER, false)
            val isShowNearestButton = map.getBool(
                PREF_SHOWNEARESTBUTTON,
                false
            )
            // The log level defaults to 1, not 0, when the key is missing.
            val logLevel = map.getInt(PREF_LOG_LEVEL, 1)
            val currency = map.getString(PREF_CURRENCY, "")
            val isDistanceCalcViaRoute = map.getBool(
                PREF_DISTANCECALC_VIAROUTE,
                false
            )
            val fcmSenderId = map.getString(PREF_FCM_SENDER_ID, "")

            val availableDistrictsList = mutableListOf<District>()
            val availableDistrictsListCnt = map.getInt(
                PREF_AVAILABLE_DISTRICTS_CNT,
                0
            )
            for (index in 1..availableDistrictsListCnt) {
                val district = District.readUniversalInternal(map, index.toString())
                if (district != null) {
                    availableDistrictsList.add(district)
                }
            }

            val startTaxWaitType = map.getInt(PREF_START_TAX_WAIT_TYPE, 0)

            // A missing fiscal key gives code 0, which maps to NO. An unknown code also becomes NO
            // through fromCode.
            val fiscalModeCash =
                FiscalMode.fromCode(map.getInt(PREF_FISCAL_CASH, FiscalMode.NO.code))
            val fiscalModeCard =
                FiscalMode.fromCode(map.getInt(PREF_FISCAL_CARD, FiscalMode.NO.code))
            val fiscalModeCardDirect =
                FiscalMode.fromCode(map.getInt(PREF_FISCAL_CARDDIRECT, FiscalMode.NO.code))
            val fiscalModeDogovor =
                FiscalMode.fromCode(map.getInt(PREF_FISCAL_DOGOVOR, FiscalMode.NO.code))

            val isShowClientLate =
                map.getBool(
                    PREF_SHOWCLIENTLATE,
                    false
                )
            // Only the debt-amount key is checked here. If the unpaid-amount key is missing, that
            // amount becomes BigDecimal.ZERO instead of making the whole object null.
            val npdDebtInfo =
                if (map.contains(PREF_NPD_DEBT_AMOUNT)) {
                    NpdDebtInfo(
                        debtAmount = map.getBigDecimal(PREF_NPD_DEBT_AMOUNT, BigDecimal.ZERO),
                        unpaidAmount = map.getBigDecimal(PREF_NPD_DEBT_UNPAID_AMOUNT, BigDecimal.ZERO)
                    )
                } else {
                    null
                }
            val isShowInputCustomMessage = map.getBool(
                PREF_SHOW_INPUT_CUSTOM_MESSAGE,
                false
            )
            // The contains check comes first, so a missing key gives null rather than 200. This
            // mirrors the writer, which omits the key when the value is null. The time limit below
            // follows the same rule, with 300.
            val paidWaitingAutoOffDistM = if (map.contains(PREF_PAID_WAITING_AUTOOFF_DIST_M)) {
                map.getInt(PREF_PAID_WAITING_AUTOOFF_DIST_M, 200)
            } else {
                null
            }
            val paidWaitingAutoOffTimeSec = if (map.contains(PREF_PAID_WAITING_AUTOOFF_TIME_SEC)) {
                map.getInt(PREF_PAID_WAITING_AUTOOFF_TIME_SEC, 300)
            } else {
                null
            }
            // Arguments are positional and must follow the constructor order. For example,
            // taxometerRemoveAfterNSec is declared after isShowClientLate, not where it is read.
            return PacketPrefsCommon(
                messageTempls.toTypedArray(),
                intervalSendGPS,
                defaultLogo,
                tariffList,
                dateTimeServer,
                limDistEnableTax,
                isAskRating,
                incompatiblePrgs,
                maxFinishRayonCnt,
                isShowFreeOrder_strict,
                isPayByCardEnable,
                limetaxiPath,
                isFreeOrderListShowDistance,
                isShowCostInOrderList,
                isCallClientDirect,
                currency,
                isMeetOrder,
                isMeetOrderForAuto,
                isShowDynKoef,
                isShowDynKoefDetail,
                isPredvarOrderForAuto,
                isShowFeatures,
                isNotRestartTaximeter,
                isShowNearestButton,
                logLevel,
                isDistanceCalcViaRoute,
                fcmSenderId,
                availableDistrictsList,
                startTaxWaitType,
                fiscalModeCash,
                fiscalModeCard,
                fiscalModeCardDirect,
                fiscalModeDogovor,
                isShowClientLate,
                taxometerRemoveAfterNSec,
                breakingnewsid,
                timeZoneOffset,
                npdDebtInfo,
                isShowInputCustomMessage,
                paidWaitingAutoOffDistM,
                paidWaitingAutoOffTimeSec
            )
        }
    }
}

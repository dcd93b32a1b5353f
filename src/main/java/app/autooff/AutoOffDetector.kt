package app.autooff

import app.tariff.GeoCalc

/**
 * Детектор автоматического отключения заказа:
 * - срабатывает и по времени, и по дистанции (что первым наступит)
 * - в любой момент можно disable()
 */
class AutoOffDetector(
    private val timeoutSeconds: Int = 25,
    private val onAutoOff: () -> Unit
) {

    enum class StopReason { TIME, DISTANCE, NONE }

    // --- настройка/состояние ---
    private var active: Boolean = false
    private var distanceLimitMeters: Int? = null
    private var timeLimitSeconds: Int? = null

    var state: StopReason = StopReason.NONE
        private set
    private var countdownDeadlineMs: Long? = null
    private var anchorPoint: GpsPoint? = null
    private var farSinceMs: Long? = null
    private var idleSinceMs: Long? = null

    // кэш текущего времени (из onTick)
    private var nowMs: Long = 0

    // сколько точка должна оставаться за лимитом расстояния
    private val distanceStillWindowMs = 15_000L

    data class GpsPoint(val latitude: Double, val longitude: Double)

    // ---- Публичное API ----

    /** Включить детектор. Снимает все таймеры/состояния. */
    fun enable() {
        clearState()
        active = true
    }

    /** Полностью выключить детектор (АО неактивен). */
    fun disable() {
        active = false
        clearState()
    }

    /** Сброс таймера/состояния, активность детектора не меняется. */
    fun reset() {
        clearState()
    }

    val remainingSeconds: Int
        get() {
        val deadline = countdownDeadlineMs ?: return 0
        // Integer division truncates: 1 999 ms left reads as 1.
        val diff = (deadline - nowMs) / 1000L
        return diff.toInt().coerceAtLeast(0)
    }

    val timeLimit: Int?
        get() = timeLimitSeconds

    // ---- Настройка лимитов ----

    /** Лимит по расстоянию (метры). */
    fun setDistanceLimit(meters: Int?) {
        distanceLimitMeters = meters
    }

    /** Лимит по времени (секунды). */
    fun setTimeLimit(seconds: Int?) {
        timeLimitSeconds = seconds
    }

    // ---- Входы событий ----

    /**
     * Обрабатываем только если детектор активен.
     * Отсчёт по времени стартует при первом тике после сброса.
     */
    fun onTick(nowMillis: Long) {
        if (!active) return
        // Only active ticks update nowMs, so the remaining time uses the last active tick.
        nowMs = nowMillis

        // ---- по ВРЕМЕНИ ----
        if (state == StopReason.NONE) {
            timeLimitSeconds?.let { limitSec ->
                if (idleSinceMs == null) idleSinceMs = nowMillis
                val idleDur = nowMillis - (idleSinceMs ?: nowMillis)
                // Strictly greater than the limit: with a 60 s limit, the countdown arms on the
                // first tick more than 60 000 ms after the idle start.
                if (idleDur > limitSec * 1000L) {
                    armCountdown(nowMillis, StopReason.TIME)
                }
            }
        }

        // ---- Общий обработчик дедлайна ----
        countdownDeadlineMs?.let { deadline ->
            if (nowMillis >= deadline) {
                // The deadline and state are cleared before the callback, so a callback that calls
                // reset() or disable() is not overwritten afterwards.
                countdownDeadlineMs = null
                state = StopReason.NONE
                onAutoOff()
            }
        }
    }

    fun onLocation(lat: Double, lon: Double, nowMillis: Long) {
        if (!active) return
        // Once armed, locations are ignored, so returning close never cancels the countdown.
        if (state != StopReason.NONE) return
        val distLimit = distanceLimitMeters ?: return

        val p = GpsPoint(lat, lon)
        val anchor = anchorPoint
        if (anchor == null) {
            // The first fix after a reset only becomes the anchor and is never checked against the
            // limit.
            anchorPoint = p
            return
        }

        // расстояние от точки привязки в метрах
        val d = (1000.0 * GeoCalc.distance(anchor.latitude, anchor.longitude, lat, lon)).toInt()
        if (d > distLimit) {
            if (farSinceMs == null) farSinceMs = nowMillis
            val farDur = nowMillis - (farSinceMs ?: nowMillis)
            if (farDur > distanceStillWindowMs) {
                armCountdown(nowMillis, StopReason.DISTANCE)
            }
        } else {
            farSinceMs = null
        }
    }

    // ---- внутреннее ----

    private fun armCountdown(nowMillis: Long, reason: StopReason) {
        // The first reason to arm wins, and a second trigger never moves the deadline.
        if (state != StopReason.NONE) return
        state = reason
        // The countdown always runs timeoutSeconds after arming, whatever the reason: the default
        // 25 gives a deadline 25 000 ms later.
        countdownDeadlineMs = nowMillis + timeoutSeconds * 1000L
    }

    private fun clearState() {
        state = StopReason.NONE
        countdownDeadlineMs = null
        anchorPoint = null
        farSinceMs = null
        idleSinceMs = null
    }
}

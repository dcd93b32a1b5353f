/*
 * Plays short taximeter sound files through MediaPlayer, and the play calls start background
 * threads. It also chains sounds into spoken fare announcements. Every sound goes through
 * startPlayer, which finds the file, takes a free slot in a 50-entry player pool and can block
 * until playback ends. releasePlayer frees the slot when a sound completes or is stopped. One
 * monitor, lock, serialises player creation and waiting, so an announcement holding it keeps other
 * sounds waiting until it finishes. Only the siren sounds are kept in currentPlayer, which
 * stopSound stops.
 */
package app.model

import android.media.AudioManager
import android.media.MediaPlayer
import logging.AppLogger
import logging.LoggerFactory
import rhen.taxiandroid.protocol.TaxometrSounds
import app.currency.CalculatorProvider
import app.currency.CurrencyFormatter
import app.currency.Currency
import app.currency.FareCalculator
import java.io.File
import java.math.BigDecimal
import kotlin.concurrent.thread

class SoundPlayer(private val pathToData: String) {
    /**
     * Compared with the caller's level in playFreeOnChange.
     */
    private var level = 0
    private var currentPlayer: MediaPlayer? = null
    /**
     * Checked only by playFreeOnChange and playFreePreview; other sounds ignore it.
     */
    private var enabled = true
    private val calculator: FareCalculator = CalculatorProvider.provide()
    private val log: AppLogger = LoggerFactory.getLogger(SoundPlayer::class.java)
    /**
     * Slot list guarded by its own monitor, because completion callbacks release players without
     * taking lock.
     */
    private val players = ArrayList<MediaPlayer?>()
    private val lock = Any()
    private val welcomeSound = "welcome"
    private val beforeTripCostSound = "beforetripcost"
    private val afterTripCostSound = "aftertripcost"
    /**
     * Set as each pooled player's completion listener, so a finished sound gives back its slot.
     */
    private fun onSoundCompleted(player: MediaPlayer) {
        releasePlayer(player)
    }

    /**
     * Frees the pool slot and clears currentPlayer if it was this player, so stopSound will not
     * stop a released player. A player no longer in the pool frees no slot.
     */
    private fun releasePlayer(player: MediaPlayer?) {
        // Release errors are only logged, so the slot is still cleared below.
        try {
            player?.release()
        } catch (ex: Exception) {
            log.warn("mediaPlayer.release() exception", ex)
        }
        if (player == currentPlayer) {
            currentPlayer = null
        }
        synchronized(players) {
            val index = players.indexOf(player)
            if (index >= 0) {
                players[index] = null
            }
        }
    }

    /**
     * Example: pathToData "/data/", a sound folder "f" and "beep" as wav in the folder give
     * "/data/sounds/f/beep.wav". pathToData is used as given, so it must end with a separator.
     */
    private fun buildSoundPath(name: String, extension: String, inFolder: Boolean = false): String {
        val folder = calculator.soundFolder()
        return pathToData + "sounds/" + (if (inFolder) {
            folder + "/"
        } else "") + name + "." + extension
    }

    // Prefers the folder-specific sound, wav before mp3, then falls back to the common folder.
    private fun findSoundFile(name: String): File {
        var file = File(buildSoundPath(name, "wav", true))
        if (!file.exists()) {
            file = File(buildSoundPath(name, "mp3", true))
        }
        if (!file.exists()) {
            file = File(buildSoundPath(name, "wav"))
        }
        if (!file.exists()) {
            file = File(buildSoundPath(name, "mp3"))
        }
        // The last candidate is returned even if it is absent; the caller checks exists().
        return file
    }

    private fun startPlayer(name: String, wait: Boolean = false): MediaPlayer? {
        var player: MediaPlayer? = null
        val file = findSoundFile(name)
        if (!file.exists()) {
            log.error("Ошибка в SoundPlayer.  Не найден звуковой файл. Путь: $file. ")
            return null
        }
        // Held through creation and, with wait, through playback, so a waiting sound keeps every
        // other startPlayer call out until it ends. The same thread may re-enter, as
        // announceTripCost does.
        synchronized(lock) {
            try {
                // The pool is filled with empty slots on first use.
                if (players.size == 0) {
                    val poolSize = 50
                    repeat(poolSize) {
                        players.add(null)
                    }
                }
                // Takes the first empty slot. When all 50 slots hold unfinished players, the loop
                // ends with player still null.
                for (i in 0..<50) {
                    if (players[i] != null) {
                        continue
                    }
                    player = MediaPlayer()
                    player!!.apply {
                        setAudioStreamType(AudioManager.STREAM_MUSIC)
                        setDataSource(file.path)
                        // prepare() runs synchronously and throws on an unreadable file, which
                        // lands in the catch below.
                        prepare()
                        setOnCompletionListener {
                            onSoundCompleted(it)
                        }
                        start()
                    }
                    synchronized(players) {
                        players[i] = player
                    }
                    break
                }
            } catch (ex: Exception) {
                log.error("Ошибка в SoundPlayer.  Путь: $file. ", ex)
                // A player that failed to prepare or start holds no slot and is freed here.
                player?.release()
                return null
            }
            if (player == null) {
                log.error("Ошибка в SoundPlayer.  Не найден ни один свобоный плеер. Путь: $file. ")
                return null
            }
            // Polls every 50 ms rather than using the completion listener, keeping the caller on
            // this thread until the sound ends. An interruption simply ends the wait.
            if (wait) {
                try {
                    while (player!!.isPlaying) {
                        Thread.sleep(50L)
                    }
                } catch (ex: Exception) {
                }
            }
        }
        return player
    }

    private fun playAfterTripCostSound(name: String?) {
        var soundName = name
        if (soundName == null) {
            soundName = afterTripCostSound
        }
        // A null name falls back to aftertripcost, and the call blocks until that sound ends.
        startPlayer(soundName, true)
    }

    private fun playBeforeTripCostSound(name: String?) {
        var soundName = name
        if (soundName == null) {
            soundName = beforeTripCostSound
        }
        // A null name falls back to beforetripcost, and the call blocks until that sound ends.
        startPlayer(soundName, true)
    }

    fun playSirenPreview() {
        thread {
            // Stored in currentPlayer so stopSound can end it. The assignment happens only after
            // startPlayer returns.
            currentPlayer = startPlayer("sirenpredv", false)
        }
    }

    fun announceTripCost(
        costFull: BigDecimal,
        costToPay: BigDecimal,
        currencyCode: String?,
        sounds: TaxometrSounds?
    ) {
        thread {
            val currency = Currency.parse(currencyCode)
            // Holding lock for the whole sequence keeps the parts in order and stops other sounds
            // from interleaving. Each startPlayer call re-enters the same monitor.
            synchronized(lock) {
                val formatter: CurrencyFormatter = calculator.calculate(currency)
                playBeforeTripCostSound(sounds?.beforeTripCost)
                startPlayer("announcefullcost", true)
                // The formatter turns the amount into a list of sound names, and each one is
                // played to completion before the next starts.
                var namesQueue = formatter.toSoundNames(costFull)
                for (soundName in namesQueue) {
                    startPlayer(soundName, true)
                }
                var costMatches = true
                // compareTo ignores scale, so 10.0 and 10.00 count as equal and the amount to pay
                // is not announced a second time.
                if (costToPay.compareTo(costFull) != 0) {
                    costMatches = false
                }
                if (!costMatches) {
                    // Pause of half a second before the second amount.
                    Thread.sleep(500L)
                    startPlayer("announcepaycost", true)
                    namesQueue = formatter.toSoundNames(costToPay)
                    for (soundName in namesQueue) {
                        startPlayer(soundName, true)
                    }
                }
                playAfterTripCostSound(sounds?.afterTripCost)
            }
        }
    }

    fun playWelcome(name: String?) {
        thread {
            var soundName = name
            if (soundName == null) {
                soundName = welcomeSound
            }
            startPlayer(soundName, false)
        }
    }

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    fun setLevel(propertyLevel: Int) {
        level = propertyLevel
    }

    fun stopSound() {
        // Runs off the caller's thread. A priority of -1 leaves the thread's priority unset.
        thread(isDaemon = false, name = null, priority = -1) {
            // Read once, so a concurrent change of currentPlayer does not affect which player this
            // stop handles.
            val player = currentPlayer
            if (player != null) {
                // The player may have been released already by its completion or another stop.
                try {
                    player.stop()
                } catch (ex: Exception) {
                    log.warn("mediaPlayer.stop() exception", ex)
                }
                releasePlayer(player)
            }
        }
    }

    fun playBeep() {
        thread {
            startPlayer("beep", false)
        }
    }

    fun playError() {
        thread {
            startPlayer("err", false)
        }
    }

    fun playFree() {
        thread {
            startPlayer("free", false)
        }
    }

    fun playFreeOnChange(currentLevel: Int, isFree: Boolean) {
        // && binds tighter than ||, so the sound plays when the state is free and sounds are
        // enabled, or whenever level equals currentLevel regardless of enabled. For example,
        // isFree false, level 3 and currentLevel 3 still play.
        if (isFree && enabled || level == currentLevel) {
            thread {
                // playFree starts its own thread, so this outer thread only launches it.
                playFree()
            }
        }
    }

    fun playFreePreview(isPositiveSubLevel: Boolean) {
        // Plays only when both the sub-level flag and enabled are true.
        if (isPositiveSubLevel) {
            if (enabled) {
                thread {
                    startPlayer("freepredvar", false)
                }
            }
        }
    }

    fun playAccept() {
        thread {
            startPlayer("accept", false)
        }
    }

    fun playPhoto() {
        thread {
            startPlayer("photo", false)
        }
    }

    fun playSiren() {
        thread {
            currentPlayer = startPlayer("siren", false)
        }
    }

    /**
     * The aliases below delegate to the matching sounds or setters and add no checks of their own.
     */
    fun playShutter() = playPhoto()

    fun playNewOrder() = playFree()

    fun playTariffChanged() = playBeep()

    fun playAlert() = playError()

    fun setActive(active: Boolean) = setEnabled(active)

    fun stop() = stopSound()
}

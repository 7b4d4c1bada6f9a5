/*
 * Runs step counting as a foreground service and publishes its readings through process-wide flows
 * that any screen can read without binding. In onCreate the service sets up the ledger and motion
 * engine and enters the foreground. It then starts the engine and a 250 ms loop that copies engine
 * fields into a Live snapshot. Each step batch from the engine is recorded in the ledger,
 * republished, and may refresh the notification. onStartCommand and onDestroy switch the running
 * flag, so the UI can tell whether counting is active.
 */
package app.belsarix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import app.belsarix.data.Ledger
import app.belsarix.motion.MotionEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Foreground service that owns the motion engine while the user is walking.
 */
class MoveService : Service() {

    // Live readout the UI listens to.
    data class Live(
        val score: Int = 0,
        val cadence: Float = 0f,
        val gaitVariance: Float = 0f,
        val amplitude: Float = 0f,
        val stepsInWindow: Int = 0,
        val sessionSteps: Long = 0,
        val softwareCounter: Boolean = false,
        // Scene context from the other sensors.
        val pressureDrift: Float = 0f,
        val hasBarometer: Boolean = false,
        val forceVariance: Float = 0f,
        val directionResultant: Float = 1f,
        // The raw detector rate, before any filtering.
        val rawSpm: Float = 0f,
    ) {
        /**
         * Inclusive threshold: a score exactly equal to PASS_SCORE counts as passing.
         */
        val passing get() = score >= MotionEngine.PASS_SCORE
    }

    /**
     * These flows live in the companion, so they outlive any one service instance and still hold
     * the last snapshot after the service stops.
     */
    companion object {
        private const val CHANNEL = "belsarix.counting"
        private const val NOTIFICATION_ID = 4201

        private val _live = MutableStateFlow(Live())
        val live: StateFlow<Live> = _live.asStateFlow()

        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun start(context: Context) {
            // After this call the service must reach startForeground quickly, which is why
            // onCreate does that before starting the engine.
            context.startForegroundService(Intent(context, MoveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MoveService::class.java))
        }
    }

    private lateinit var ledger: Ledger
    private lateinit var engine: MotionEngine

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Wall-clock time of the last notification refresh; 0 lets the first step batch update the
     * notification at once.
     */
    private var lastNotified = 0L

    override fun onCreate() {
        super.onCreate()
        ledger = Ledger(applicationContext)

        engine = MotionEngine(applicationContext).apply {
            // Runs for each step batch the engine reports. Recording happens before publishing and
            // notifying, so both run after the ledger write for that batch.
            onSteps = { count, verified ->
                scope.launch {
                    ledger.record(count, verified)
                    publish()
                    maybeUpdateNotification()
                }
            }
        }

        createChannel()
        startForegroundCompat()
        // Runs in its own coroutine, so it is not ordered against the engine starting or the first
        // record call.
        scope.launch { ledger.rollDay() }
        engine.start()

        // Refresh the live readout four times a second.
        scope.launch {
            // Ends only when scope is cancelled in onDestroy, because cancellation interrupts the
            // delay.
            while (true) {
                publish()
                delay(250)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may recreate the service after killing it and call this
        // with a null intent, which is harmless because the intent is ignored.
        _running.value = true
        return START_STICKY
    }

    override fun onDestroy() {
        // Input stops first, then the cancel ends the refresh loop and any step handlers still in
        // flight.
        engine.stop()
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    private fun publish() {
        _live.value = Live(
            score = engine.score,
            cadence = engine.cadence,
            gaitVariance = engine.gaitVariance,
            amplitude = engine.amplitude,
            stepsInWindow = engine.stepsInWindow,
            sessionSteps = engine.sessionSteps,
            softwareCounter = engine.usingSoftwareCounter,
            pressureDrift = engine.pressureDrift,
            hasBarometer = engine.hasBarometer,
            forceVariance = engine.forceVariance,
            directionResultant = engine.directionResultant,
            rawSpm = engine.rawSpm,
        )
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is and not recreated.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(
            CHANNEL,
            "Step counting",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps Proof of Motion running while you walk."
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    private fun notification(text: String): Notification {
        // The fixed request code 0 and FLAG_UPDATE_CURRENT make every call reuse the same
        // PendingIntent for MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_move)
            .setContentTitle("Belsarix is counting")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startForegroundCompat() {
        val n = notification("Proof of Motion is running.")
        // API 29+ takes the foreground service type at runtime.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
            )
        } else {
            // Older releases take no type argument.
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private suspend fun maybeUpdateNotification() {
        val now = System.currentTimeMillis()
        // Limits refreshes to one per five seconds: batches at 0 s, 3 s and 6 s refresh at 0 s and
        // 6 s only.
        if (now - lastNotified < 5_000) return
        // This is set before the suspending read below, so another batch arriving during the read
        // is throttled.
        lastNotified = now
        val state = ledger.state.first()
        val nm = getSystemService(NotificationManager::class.java)
        // The same ID replaces the ongoing foreground notification instead of adding a new one.
        nm.notify(
            NOTIFICATION_ID,
            notification("${state.verifiedToday} verified steps · ${state.minted} \$MOVE"),
        )
    }
}

package app.belsarix.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The single gate between the phone's motion sensors and the UI.
 *
 * It feeds one [PeakDetector] from the accelerometer and counts steps from
 * the hardware step counter; the barometer, when present, is tracked too.
 * All subscriptions are tied to the same start/stop.
 *
 *  - Accelerometer readings are analysed by [PeakDetector] for display.
 *  - Hardware step events feed [onSteps] and [sessionSteps]; on phones
 *    without a step counter, accelerometer peaks do instead.
 *  - Pressure readings feed an EMA directly.
 */
class MotionEngine(context: Context) : SensorEventListener {

    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepCounter: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val accelerometer: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val barometer: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)

    /** True when the phone has no step counter and we count from the accelerometer. */
    val usingSoftwareCounter get() = stepCounter == null

    /** True when a barometer exists. */
    val hasBarometer get() = barometer != null

    // All reads are @Volatile: written on the sensor's delivery thread,
    // read on the UI thread.
    @Volatile var score: Int = 0;          private set
    @Volatile var cadence: Float = 0f;     private set
    @Volatile var gaitVariance: Float = 0f; private set
    @Volatile var amplitude: Float = 0f;   private set
    @Volatile var stepsInWindow: Int = 0;  private set
    @Volatile var forceVariance: Float = 0f; private set
    @Volatile var directionResultant: Float = 1f; private set
    @Volatile var rawSpm: Float = 0f; private set

    /** Barometric pressure drift (max-min) over the last 48 s, in hPa. */
    @Volatile var pressureDrift: Float = 0f; private set

    /** Whether any barometer sample has arrived. */
    private var pressureSeen = false

    /** Exponential moving average of pressure, in hPa. */
    private var pressure = 0f

    /** Last step-counter value, used to count steps as a delta: -1 means no baseline yet. */
    private var hardwareLast = -1L
    /**
     * Both sources add to this total, and stop() leaves it unchanged, so it keeps growing across
     * start/stop cycles.
     */
    @Volatile var sessionSteps = 0L; private set
    /** Fires with each batch of counted steps and whether the integrity score passes. */
    var onSteps: ((delta: Int, integrityPass: Boolean) -> Unit)? = null

    private val detector = PeakDetector()
    // Timestamped smoothed pressure over the last 48 s.
    private val pressureWindow = ArrayDeque<Pair<Long, Float>>()

    fun start() {
        // The accelerometer runs at the faster game rate because peak timing depends on it. stop()
        // unregisters all three sensors at once.
        accelerometer?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        stepCounter?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        barometer?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        sensors.unregisterListener(this)
        // Clearing the baseline means the first counter reading after the next start() only
        // re-baselines, so steps taken while stopped are never credited.
        hardwareLast = -1L
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_STEP_COUNTER -> onHardwareSteps(event)
            Sensor.TYPE_ACCELEROMETER -> onAccel(event)
            Sensor.TYPE_PRESSURE -> onPressure(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun onAccel(event: SensorEvent) {
        val stepped = detector.sample(
            System.currentTimeMillis(), event.values[0], event.values[1], event.values[2],
        )
        // This runs on every accelerometer sample before the step callback, so the pass flag below
        // uses a score that already includes this sample.
        publish()
        // On phones without a step counter, accelerometer peaks become steps.
        if (stepped && usingSoftwareCounter) {
            sessionSteps += 1
            onSteps?.invoke(1, score >= PASS_SCORE)
        }
    }

    /**
     * The step counter is cumulative since boot; we count the delta since
     * the previous reading. Any positive delta is hardware-verified steps.
     */
    private fun onHardwareSteps(event: SensorEvent) {
        val total = event.values[0].toLong()
        val prev = hardwareLast
        // A total below the previous one means the cumulative counter went backwards; those
        // readings start a new baseline instead of giving a negative delta.
        if (prev < 0 || total < prev) {
            hardwareLast = total // Baseline on first reading; reboots reset
            return
        }
        // For example, prev 1000 and total 1012 give delta 12.
        val delta = (total - prev).toInt()
        // A repeated total changes nothing, and hardwareLast stays as it is.
        if (delta <= 0) return
        hardwareLast = total
        sessionSteps += delta
        onSteps?.invoke(delta, score >= PASS_SCORE)
    }

    /** Lightly-smoothed barometric pressure plus a rolling min/max for drift. */
    private fun onPressure(event: SensorEvent) {
        val now = System.currentTimeMillis()
        val p = event.values[0]
        // EMA with alpha 0.25, seeded by the first sample so it does not start from 0. For
        // example, 1000 hPa averaged with a 1004 reading gives 1001.
        pressure = if (pressureSeen) pressure + 0.25f * (p - pressure) else p
        pressureSeen = true
        pressureWindow.addLast(now to pressure)
        // The sample just added always survives, so the window is never empty here.
        while (pressureWindow.isNotEmpty() && now - pressureWindow.first().first > 48_000L) {
            pressureWindow.removeFirst()
        }
        // With fewer than 3 samples the previous drift is kept, which is 0 until the window first
        // fills.
        if (pressureWindow.size >= 3) {
            var lo = Float.MAX_VALUE
            var hi = -Float.MAX_VALUE
            for ((_, v) in pressureWindow) { if (v < lo) lo = v; if (v > hi) hi = v }
            pressureDrift = hi - lo
        }
    }

    private fun publish() {
        val r = detector.analyze(
            hasBarometer = hasBarometer && pressureSeen,
            pressureDrift = pressureDrift,
        )
        score = r.score
        cadence = r.cadence
        gaitVariance = r.gaitVariance
        amplitude = r.amplitude
        stepsInWindow = r.stepsInWindow
        forceVariance = r.forceVariance
        directionResultant = r.directionResultant
        rawSpm = r.rawSpm
    }

    companion object {
        /** Minimum score for an integrity pass. */
        const val PASS_SCORE = Pom.PASS_SCORE
    }
}

package app.belsarix.motion

import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Counts steps from raw accelerometer samples.
 *
 * Algorithm: take the magnitude of each sample, subtract a slowly smoothed
 * copy of it, and record a step when that excess rises above a threshold and
 * then falls — a local maximum — outside a refractory period. A separate
 * low-pass gravity estimate gives the direction of motion at each step.
 *
 * Pure and clock-free: timestamps are passed in, never read, so this is
 * trivially testable.
 */
class PeakDetector {

    // Gravity estimate: a slow low-pass filter.
    private var gravityX = 0f
    private var gravityY = 0f
    private var gravityZ = SensorManager.GRAVITY_EARTH
    private var gravitySeen = false

    private var smoothed = SensorManager.GRAVITY_EARTH
    private var rising = false
    private var lastValue = 0f

    // Hard floor: local maxima below 0.9 m/s² of excess acceleration are not counted.
    private val minHeight = 0.90f

    // 250 ms one-sided refractory: an absolute ceiling on counted cadence.
    private val refractoryMs = Pom.PEAK_REFRACTORY_MS

    private var lastRawPeakAt = 0L
    private val refractoryRawMs = Pom.RAW_REFRACTORY_MS // minimum gap between raw peaks
    private val rawPeaks = ArrayDeque<Long>()

    private var lastPeakAt = 0L
    /** Timestamps of detected steps within the rolling window (epoch ms, ascending). */
    val peaks = ArrayDeque<Long>() // Long ms
    /** Per-step peak force, parallel to [peaks]. Timestamped so the window trims as one. */
    private val forces = ArrayDeque<Pair<Long, Float>>()
    /** Per step: (time, unit motion direction, peak excess). */
    private val directions = ArrayDeque<Triple<Long, FloatArray, Float>>()
    /** Excess |√(x²+y²+z²) − smoothed| per raw sample in the window. */
    private val amplitudes = ArrayDeque<Pair<Long, Float>>()

    /** Feed one accelerometer sample. Returns true if it completed a step. */
    fun sample(timestampMs: Long, x: Float, y: Float, z: Float): Boolean {
        // Update the gravity estimate, then take motion = sample - gravity.
        if (!gravitySeen) {
            // Seeding from the first sample makes the motion vector start near zero instead of
            // carrying a full gravity offset.
            gravityX = x; gravityY = y; gravityZ = z; gravitySeen = true
        } else {
            val g = 0.06f
            gravityX += g * (x - gravityX)
            gravityY += g * (y - gravityY)
            gravityZ += g * (z - gravityZ)
        }
        val mx = x - gravityX
        val my = y - gravityY
        val mz = z - gravityZ

        // Slowly smoothed magnitude; steps stand out as the excess above it.
        val magnitude = sqrt(x * x + y * y + z * z)
        // smoothed is updated before the excess is taken. For example, smoothed 9.81 and magnitude
        // 11.81 give smoothed 9.97 and excess 1.84.
        smoothed += 0.08f * (magnitude - smoothed)
        amplitudes.addLast(timestampMs to abs(magnitude - smoothed))
        trim(amplitudes, timestampMs)
        val excess = magnitude - smoothed

        // Local maximum: the excess was rising and has started to fall.
        val wasRising = rising
        val peakValue = lastValue
        // The peak is the previous sample's excess, so it is stamped with the time of the first
        // falling sample. An equal value also ends a rise.
        val localMax = wasRising && excess <= peakValue
        rising = excess > peakValue
        lastValue = excess

        // Raw peaks with a lower floor and shorter refractory, used for rawSpm only.
        val sinceRaw = timestampMs - lastRawPeakAt
        // The 0.5 floor and 90 ms gap let raw peaks run well past the counted-step ceiling, up to
        // about 666 per minute.
        if (localMax && peakValue > 0.5f && sinceRaw > refractoryRawMs) {
            lastRawPeakAt = timestampMs
            rawPeaks.addLast(timestampMs)
        }
        trimTimes(rawPeaks, timestampMs)

        // Counted step: higher floor and the cadence refractory.
        val sinceLast = timestampMs - lastPeakAt
        // The strict 250 ms gap keeps counted steps below 240 per minute.
        val countable = localMax && peakValue > minHeight && sinceLast > refractoryMs
        if (countable) {
            lastPeakAt = timestampMs
            peaks.addLast(timestampMs)
            forces.addLast(timestampMs to peakValue)
            // Unit direction of the gravity-removed motion at this step.
            val mag = sqrt(mx * mx + my * my + mz * mz)
            // A near-zero motion vector falls back to (0, 0, 1) so there is no division by zero.
            directions.addLast(
                Triple(
                    timestampMs,
                    if (mag > 1e-4f) floatArrayOf(mx / mag, my / mag, mz / mag)
                    else floatArrayOf(0f, 0f, 1f),
                    peakValue,
                )
            )
        }

        // Every window is 12 s measured from the newest timestamp, so windows only shrink when a
        // sample arrives.
        trimTimes(peaks, timestampMs)
        trim(forces, timestampMs)
        while (directions.isNotEmpty() && timestampMs - directions.first().first > Pom.WINDOW_MS) {
            directions.removeFirst()
        }
        return countable
    }

    /** RMS of the excess acceleration over the window (m/s²). */
    fun amplitudeRms(): Float {
        if (amplitudes.isEmpty()) return 0f
        var sum = 0.0
        for ((_, v) in amplitudes) sum += v * v
        return sqrt(sum / amplitudes.size).toFloat()
    }

    /** Steps/min from the raw peaks in the window. */
    fun rawSpm(): Float {
        if (rawPeaks.size < 3) return 0f
        val span = (rawPeaks.last() - rawPeaks.first()).toFloat()
        if (span <= 0f) return 0f
        // N peaks span N-1 intervals. For example, 5 peaks over 2000 ms give 4 × 60000 / 2000 =
        // 120.
        return (rawPeaks.size - 1) * 60_000f / span
    }

    /** Per-step peak excess in the window. */
    fun peakForces(): List<Float> = forces.map { it.second }

    /** Length of the mean of the window's unit step directions. */
    fun directionResultant(): Float {
        // With fewer than 2 steps the directions count as fully aligned.
        if (directions.size < 2) return 1f
        var sx = 0f; var sy = 0f; var sz = 0f
        for ((_, v, _) in directions) { sx += v[0]; sy += v[1]; sz += v[2] }
        // This is 1 when every step points the same way and near 0 when they cancel. Two opposite
        // unit vectors give 0.
        return sqrt(sx * sx + sy * sy + sz * sz) / directions.size
    }

    /** Score the current window. */
    fun analyze(hasBarometer: Boolean = false, pressureDrift: Float = 0f): Pom.Result = Pom.analyze(
        peakTimes = peaks.toList(),
        peakForces = peakForces(),
        directionResultant = directionResultant(),
        amplitudeRms = amplitudeRms(),
        rawSpm = rawSpm(),
        hasBarometer = hasBarometer,
        pressureDrift = pressureDrift,
    )

    private fun trimTimes(q: ArrayDeque<Long>, now: Long) {
        while (q.isNotEmpty() && now - q.first() > Pom.WINDOW_MS) q.removeFirst()
    }

    private fun trim(q: ArrayDeque<Pair<Long, Float>>, now: Long) {
        while (q.isNotEmpty() && now - q.first().first > Pom.WINDOW_MS) q.removeFirst()
    }
}

/*
 * Scores a train of detected step peaks for how closely it matches human walking. analyze first
 * rejects windows that have too few peaks or a raw rate above MAX_HUMAN_SPM, and both cases return
 * score 0. Otherwise it derives cadence and interval jitter from the peak timestamps and force
 * spread from the peak forces. Each measure goes through its own banded scorer to a 0..1 value,
 * and blend weights these into an integer 0..100 score that Result.passing compares with
 * PASS_SCORE.
 */
package app.belsarix.motion

import kotlin.math.sqrt

/**
 * Step sequence scoring from accelerometer magnitude peaks.
 *
 * Each detected peak is a footfall candidate. The score blends cadence,
 * force variation, direction, timing jitter, step continuity and barometer
 * drift into a single 0..100 value.
 */
object Pom {

    const val MIN_STEPS_IN_WINDOW = 6
    const val WINDOW_MS = 12_000L
    const val PEAK_REFRACTORY_MS = 250L
    const val RAW_REFRACTORY_MS = 90L
    // Anything above this is not treated as a human step cadence.
    const val MAX_HUMAN_SPM = 260f
    const val PASS_SCORE = 70

    data class Result(
        val score: Int,
        val cadence: Float,
        val forceVariance: Float,
        val directionResultant: Float,
        val gaitVariance: Float,
        val amplitude: Float,
        val stepsInWindow: Int,
        val rawSpm: Float,
        val rejectedAsSuperhuman: Boolean = false,
    ) {
        /**
         * Passing is inclusive, so a score of exactly 70 passes.
         */
        val passing: Boolean get() = score >= PASS_SCORE
    }

    fun analyze(
        peakTimes: List<Long>,
        peakForces: List<Float>,
        directionResultant: Float,
        amplitudeRms: Float,
        rawSpm: Float,
        hasBarometer: Boolean = false,
        pressureDrift: Float = 0f,
    ): Result {
        if (peakTimes.size < MIN_STEPS_IN_WINDOW) {
            // Fewer than six peaks gives five or fewer intervals, too few for the timing
            // statistics, so only the pass-through values are kept.
            return Result(0, 0f, 0f, directionResultant, 0f, amplitudeRms, peakTimes.size, rawSpm)
        }
        if (rawSpm > MAX_HUMAN_SPM) {
            // Honest rejection: engine-fast cadence is not a human step train.
            return Result(
                score = 0,
                cadence = 0f,
                forceVariance = 0f,
                directionResultant = directionResultant,
                gaitVariance = 0f,
                amplitude = amplitudeRms,
                stepsInWindow = peakTimes.size,
                rawSpm = rawSpm,
                rejectedAsSuperhuman = true,
            )
        }
        // Intervals are the gaps between consecutive peak times, so six peaks give five intervals.
        val intervals = DoubleArray(peakTimes.size - 1) { (peakTimes[it + 1] - peakTimes[it]).toDouble() }
        val mean = intervals.average()
        var ss = 0.0
        for (v in intervals) { val d = v - mean; ss += d * d }
        // This is the population standard deviation, dividing by the interval count rather than
        // count minus one.
        val stdMs = sqrt(ss / intervals.size)
        // Example: peaks 500 ms apart give mean 500 and cadence 60000 / 500 = 120 steps per
        // minute. With perfectly equal gaps gaitVariance is 0, which timingScore scores 0.
        val cadence = if (mean > 0.0) (60_000.0 / mean).toFloat() else 0f
        val gaitVariance = if (mean > 0.0) (stdMs / mean).toFloat() else 0f
        val forceVariance = cv(peakForces)

        val cadenceScore = cadenceScore(cadence)
        val forceScore = forceScore(forceVariance)
        val directionScore = directionScore(directionResultant)
        val gaitScore = timingScore(gaitVariance)
        val continuityScore = continuityScore(peakTimes.size)
        val barometerScore = barometerScore(hasBarometer, pressureDrift)
        // Cadence comes from peak intervals, so rawSpm affects the result only through the
        // rejection above.
        val score = blend(cadenceScore, forceScore, directionScore, gaitScore, continuityScore, barometerScore)
        return Result(score, cadence, forceVariance, directionResultant, gaitVariance, amplitudeRms, peakTimes.size, rawSpm)
    }

    // A resultant very close to 1 is penalized.
    fun directionScore(resultant: Float): Float = when {
        resultant > 0.995f -> 0f
        resultant > 0.970f -> 0.4f
        else -> 1f
    }

    /**
     * Peak forces that barely vary, with cv below 0.03, score 0, and a spread above 0.65 is halved
     * to 0.5.
     */
    fun forceScore(cv: Float): Float = when {
        cv < 0.03f -> 0f
        cv < 0.06f -> 0.35f
        cv <= 0.65f -> 1f
        else -> 0.5f
    }

    fun timingScore(cv: Float): Float = when {
        cv < 0.008f -> 0f
        cv <= 0.30f -> 1f
        cv <= 0.45f -> 0.6f
        else -> 0.25f
    }

    fun cv(values: List<Float>): Float {
        if (values.size < 2) return 0f
        var sum = 0.0
        for (v in values) sum += v
        val mean = sum / values.size
        // A mean at or below 1e-4 returns 0 instead of dividing by a near-zero mean.
        if (mean <= 1e-4) return 0f
        var ss = 0.0
        for (v in values) { val d = v - mean; ss += d * d }
        return (sqrt(ss / values.size) / mean).toFloat()
    }

    // Blend weights; they sum to 1.
    const val W_CADENCE = 0.24f
    const val W_DIRECTION = 0.22f
    const val W_FORCE = 0.26f
    const val W_TIMING = 0.12f
    const val W_CONTINUITY = 0.10f
    const val W_BAROMETER = 0.06f

    fun cadenceScore(spm: Float) = when {
        // Bands are checked in order and overlap, so the narrowest matching band wins: 150 spm
        // misses 80..140 and scores 0.82.
        spm in 80f..140f -> 1f
        spm in 60f..200f -> 0.82f
        spm in 45f..220f -> 0.45f
        else -> 0f
    }

    /**
     * Ramps linearly from 0 at 5 steps to 1 at 13 steps.
     */
    fun continuityScore(steps: Int): Float =
        ((steps - 5).coerceAtLeast(0) / 8f).coerceIn(0f, 1f)

    /**
     * A missing barometer scores 0.7, the same as a present one with drift at or below 0.05.
     */
    fun barometerScore(present: Boolean, drift: Float): Float =
        if (!present) 0.7f else when {
            drift > 4.0f -> 0.5f // sustained pressure drift = elevator/stairs
            drift > 0.05f -> 1f
            else -> 0.7f
        }

    fun blend(cadence: Float, force: Float, direction: Float, timing: Float, continuity: Float, barometer: Float): Int {
        val sum = cadence * W_CADENCE + force * W_FORCE + direction * W_DIRECTION + timing * W_TIMING +
            continuity * W_CONTINUITY + barometer * W_BAROMETER
        // With every other score 1 and no barometer, the sum is 0.94 + 0.042 = 0.982, which toInt
        // truncates to 98.
        return (sum * 100f).toInt().coerceIn(0, 100)
    }
}

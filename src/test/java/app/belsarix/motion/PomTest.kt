/*
 * Checks Pom's pure scoring: each signal's band score at its boundaries, the weights blend gives
 * the signals, and how analyze measures a step train and gates it on step count and raw rate.
 */
package app.belsarix.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PomTest {
    @Test fun bandsTurnAtTheirBoundaries() {
        // Cadence ranges are nested and inclusive: 200 spm scores 0.82 and 230 spm scores 0.
        assertEquals(listOf(0f, 0.45f, 0.82f, 1f, 1f, 0.82f, 0.45f, 0f), listOf(44f, 45f, 60f, 80f, 140f, 200f, 220f, 230f).map(Pom::cadenceScore))
        // Force variance below 0.03 scores 0, from 0.03 it scores 0.35, 0.06 through 0.65 score 1,
        // and above that it drops to 0.5.
        assertEquals(listOf(0f, 0.35f, 1f, 1f, 0.5f), listOf(0.029f, 0.03f, 0.06f, 0.65f, 0.66f).map(Pom::forceScore))
        // Gait variance below 0.008 scores 0, 0.008 through 0.30 score 1, 0.45 scores 0.6, and
        // above that it scores 0.25.
        assertEquals(listOf(0f, 1f, 1f, 0.6f, 0.25f), listOf(0.007f, 0.008f, 0.30f, 0.45f, 0.46f).map(Pom::timingScore))
        // A resultant up to 0.970 scores 1, up to 0.995 scores 0.4, and above that 0.
        assertEquals(listOf(1f, 0.4f, 0.4f, 0f), listOf(0.970f, 0.971f, 0.995f, 0.996f).map(Pom::directionScore))
        // Continuity ramps from 0 at 5 steps to 1 at 13 steps.
        assertEquals(listOf(0f, 0.5f, 1f, 1f), listOf(5, 9, 13, 20).map(Pom::continuityScore))
        assertEquals(0.7f, Pom.barometerScore(false, 2f))
        // With a barometer, drift of 0.05 still scores 0.7, as with no barometer; 0.06 through 4
        // hPa score 1, and above that 0.5.
        assertEquals(listOf(0.7f, 1f, 1f, 0.5f), listOf(0.05f, 0.06f, 4f, 4.1f).map { Pom.barometerScore(true, it) })
    }

    @Test fun blendWeighsTheSignalsIntoAWholeScore() {
        // No barometer and every other score at 1: 0.982 truncates to 98.
        assertEquals(98, Pom.blend(1f, 1f, 1f, 1f, 1f, 0.7f))
        assertEquals(100, Pom.blend(1f, 1f, 1f, 1f, 1f, 1f))
        // Setting one signal to 1 and the rest to 0 shows the weights, 24, 26, 22, 12, 10 and 6,
        // which sum to 100; so with the barometer at 0.7 the total is 94 + 4.2 = 98.2.
        assertEquals(listOf(24, 26, 22, 12, 10, 6), (0..5).map { i -> FloatArray(6) { if (it == i) 1f else 0f }.let { Pom.blend(it[0], it[1], it[2], it[3], it[4], it[5]) } })
    }

    @Test fun analyzeMeasuresTheStepTrainAndGatesIt() {
        val times = listOf(0L, 500, 1000, 1600, 2100, 2600)
        val forces = listOf(2f, 2.4f, 2f, 2.4f, 2f, 2.4f)
        val r = Pom.analyze(times, forces, directionResultant = 0.9f, amplitudeRms = 1f, rawSpm = 120f)
        // Intervals 500, 500, 600, 500, 500: mean 520, population deviation 40.
        assertEquals(60_000f / 520, r.cadence, 1e-3f)
        assertEquals(40f / 520, r.gaitVariance, 1e-5f)
        // Forces alternate 2 and 2.4: mean 2.2, population deviation 0.2.
        assertEquals(0.2f / 2.2f, r.forceVariance, 1e-5f)
        // 0.125 is continuityScore at 6 steps, a ramp of 1/8 per step from 5; cadence near 115,
        // the two variances and a resultant of 0.9 all sit in their full-score bands.
        assertEquals(Pom.blend(1f, 1f, 1f, 1f, 0.125f, 0.7f), r.score)
        // Fewer than 6 steps score 0 and are not flagged.
        val few = Pom.analyze(times.take(5), forces.take(5), 0.9f, 1f, 120f)
        assertEquals(0, few.score)
        assertFalse(few.rejectedAsSuperhuman)
        // A raw rate over 260 per minute scores 0 and is flagged; 260 itself is still human.
        val fast = Pom.analyze(times, forces, 0.9f, 1f, 261f)
        assertEquals(0, fast.score)
        assertTrue(fast.rejectedAsSuperhuman)
        assertFalse(Pom.analyze(times, forces, 0.9f, 1f, 260f).rejectedAsSuperhuman)
        // Fewer than two forces give no variation.
        assertEquals(0f, Pom.cv(listOf(3f)))
    }
}

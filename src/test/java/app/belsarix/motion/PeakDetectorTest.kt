/*
 * Feeds synthetic accelerometer traces straight into PeakDetector, with no service involved. The
 * tests check step counting, the refractory gap, the 12 s window, and the verdicts analyze gives
 * for human, machine-like, short and too-fast walks.
 */
package app.belsarix.motion

import app.belsarix.humanWalk
import app.belsarix.steps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeakDetectorTest {
    /**
     * Added to every trace offset; the tests depend only on the differences between stamps.
     */
    private val epoch = 1_800_000_000_000L

    /** Feeds samples stamped [epoch] + their time; returns how many completed a step. */
    private fun PeakDetector.feed(samples: List<Pair<Long, FloatArray>>) = samples.count { (t, v) -> sample(epoch + t, v[0], v[1], v[2]) }

    @Test fun humanWalkPassesAndMachineOrTooFewOrTooFastDoNot() {
        val human = PeakDetector()
        assertEquals(10, human.feed(humanWalk(10)))
        assertTrue(human.analyze().passing)

        // Identical peaks, exact timing, one direction.
        val machine = PeakDetector()
        // Ten steps 500 ms apart with the default force of 3 and no sway: identical force and
        // timing.
        assertEquals(10, machine.feed(steps((0L until 10).map { it * 500 })))
        val m = machine.analyze()
        assertTrue(m.score < 70)
        // A resultant of 1 means all the motion lies along one direction.
        assertEquals(1f, m.directionResultant)

        val few = PeakDetector()
        assertEquals(5, few.feed(humanWalk(5)))
        assertEquals(0, few.analyze().score)

        // Bumps every 200 ms: raw peaks at 300 per minute, of which the refractory counts every other.
        val fast = PeakDetector()
        // 16 bumps 200 ms apart leave 8 counted steps, yet the raw rate still marks the walk as
        // superhuman.
        assertEquals(8, fast.feed(steps((0L until 16).map { it * 200 })))
        val f = fast.analyze()
        assertEquals(0, f.score)
        assertTrue(f.rejectedAsSuperhuman)
    }

    @Test fun refractoryCountsStepsOnlyMoreThan250MsApart() {
        // Peaks 250 ms apart count once; 251 ms apart count twice.
        assertEquals(1, PeakDetector().feed(steps(listOf(0, 250))))
        assertEquals(2, PeakDetector().feed(steps(listOf(0, 251))))
    }

    @Test fun stepsLeaveTheWindow12SecondsAfterTheyWereStamped() {
        val detector = PeakDetector()
        detector.feed(steps(listOf(0L, 500, 1000, 1500, 2000, 2500)))
        // The stamp of the first counted step.
        val first = detector.peaks.first()
        // Exactly 12,000 ms later the first step is still in the window; one more ms drops it,
        // leaving 5 steps, below 6, which score 0.
        assertFalse(detector.sample(first + 12_000, 0f, 0f, 9.81f))
        assertEquals(6, detector.analyze().stepsInWindow)
        detector.sample(first + 12_001, 0f, 0f, 9.81f)
        assertEquals(5, detector.analyze().stepsInWindow)
        assertEquals(0, detector.analyze().score)
    }
}

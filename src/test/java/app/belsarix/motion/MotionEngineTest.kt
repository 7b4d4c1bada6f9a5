/*
 * Runs MoveService against shadow sensors and follows the readings through to the live readout and
 * the ledger, with one test each for the step-counter path, the accelerometer-only path and
 * barometer drift. Sensors are always added before running.start, because the engine looks them up
 * when it is made.
 */
package app.belsarix.motion

import android.hardware.Sensor
import app.belsarix.FreshLedger
import app.belsarix.Phone
import app.belsarix.Phone.send
import app.belsarix.RunningService
import app.belsarix.humanWalk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4, 5 and 7: sensor events reach the running MoveService's engine, the live readout and the ledger. */
@RunWith(RobolectricTestRunner::class)
class MotionEngineTest {
    @get:Rule val fresh = FreshLedger()
    @get:Rule val running = RunningService()

    @Test fun stepCounterCountsDeltasAfterABaseline() {
        val counter = Phone.add(Sensor.TYPE_STEP_COUNTER)
        val accelerometer = Phone.add(Sensor.TYPE_ACCELEROMETER)
        running.start()
        // The first reading sets the baseline, a repeat adds nothing and a lower one (reboot) re-baselines.
        for (total in listOf(1000f, 1012f, 1012f, 900f, 905f)) send(counter, total)
        // No walk yet, so the score fails and the steps are rejected.
        fresh.until { it.rejectedToday == 17L }
        Phone.liveUntil { it.sessionSteps == 17L }
        // With a human walk the score passes: the counter's next steps are verified. Peaks don't add
        // steps where a step counter exists.
        Phone.walk(accelerometer, humanWalk(8))
        // 913 is 8 above the last reading, 905, so 8 verified steps.
        send(counter, 913f)
        fresh.until { it.verifiedToday == 8L }
        // 17 + 8 = 25 session steps.
        Phone.liveUntil { it.sessionSteps == 25L }
        // After stop and start the first reading only re-baselines.
        running.stop()
        running.start()
        send(counter, 2000f)
        send(counter, 2001f)
        // 2000 is the new baseline and 2001 adds 1 rejected step, so today reaches 17 + 1 = 18
        // while the session restarts at 1.
        fresh.until { it.rejectedToday == 18L }
        Phone.liveUntil { it.sessionSteps == 1L }
    }

    @Test fun accelerometerPeaksCountStepsWithoutAStepCounter() {
        val accelerometer = Phone.add(Sensor.TYPE_ACCELEROMETER)
        running.start()
        Phone.walk(accelerometer, humanWalk(8))
        // The first five steps score 0 (fewer than 6 in the window); from the sixth the walk passes.
        val state = fresh.until { it.verifiedToday + it.rejectedToday == 8L }
        // 3 verified + 5 rejected = the walk's 8 steps.
        assertEquals(3L, state.verifiedToday)
        assertEquals(5L, state.rejectedToday)
        val live = Phone.liveUntil { it.sessionSteps == 8L }
        // softwareCounter true shows the accelerometer peaks did the counting.
        assertTrue(live.softwareCounter)
    }

    @Test fun barometerDriftIsTrackedAndReachesTheScore() {
        val accelerometer = Phone.add(Sensor.TYPE_ACCELEROMETER)
        val barometer = Phone.add(Sensor.TYPE_PRESSURE)
        running.start()
        Phone.walk(accelerometer, humanWalk(7))
        // Seven steps in the window, six or more, give a non-zero score to compare against.
        val before = Phone.liveUntil { it.stepsInWindow == 7 }.score
        // Smoothed 1000, 1001: fewer than three samples keep drift at 0.
        send(barometer, 1000f)
        send(barometer, 1004f)
        Phone.liveUntil { it.hasBarometer && it.pressureDrift == 0f }
        // Smoothed 1001.75: drift 1.75 hPa, which scores the barometer at 1 instead of 0.7.
        send(barometer, 1004f)
        send(accelerometer, 0f, 0f, 9.81f)
        val after = Phone.liveUntil { it.pressureDrift == 1.75f }
        assertTrue("${after.score} > $before", after.score > before)
    }
}

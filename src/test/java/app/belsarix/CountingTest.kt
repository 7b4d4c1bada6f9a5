/*
 * Drives MainActivity under Robolectric through its control and checks that MoveService is
 * started, put in the foreground with its notification, registered on the added sensors and
 * stopped again. The rules run in order: a fresh ledger first, then the activity, then
 * RunningService, whose after() destroys any service still alive. Robolectric only records a
 * started service and does not run it, so each test takes the recorded start intent and hands it
 * to RunningService to create the service. Sensor readings then come from Phone.send.
 */
package app.belsarix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.belsarix.Phone.app
import app.belsarix.Phone.send
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 10 and 11: the app's control starts and stops MoveService, which reads the sensors and notifies. */
@RunWith(RobolectricTestRunner::class)
class CountingTest {
    /**
     * order = 0 empties the ledger before the next rule launches the activity, so the first state
     * the activity collects is the empty one.
     */
    @get:Rule(order = 0) val fresh = FreshLedger()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val running = RunningService()

    /**
     * A getter, so each use fetches the manager from the current test's application.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /** Grants the permissions, adds a step counter and taps the control; returns the counter. */
    private fun startCounting(): Sensor {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        // Added before the tap so the counter is already in place when running.start creates the
        // service.
        val counter = Phone.add(Sensor.TYPE_STEP_COUNTER)
        compose.onNodeWithText("Start counting").performClick()
        // The permission result, granted at once, comes through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService takes the recorded start; the test checks that it names MoveService
        // and then starts the service with that same intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(MoveService::class.java.name, start.component!!.className)
        running.start(start)
        return counter
    }

    @Test fun startControlStartsTheForegroundServiceOnTheSensors() {
        val counter = startCounting()
        val channel = notifications.getNotificationChannel("belsarix.counting")
        assertEquals("Step counting", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // lastForegroundNotification is the notification the service passed when it went into the
        // foreground.
        val n = shadowOf(running.service).lastForegroundNotification
        assertEquals("Belsarix is counting", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Proof of Motion is running.", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_move, n.smallIcon.resId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // single() fails unless exactly one listener is registered, and hasListener ties that
        // listener to the step counter.
        val listeners = shadowOf(Phone.sensors).listeners
        assertTrue(shadowOf(Phone.sensors).hasListener(listeners.single(), counter))
        assertTrue(MoveService.running.value)
        compose.onNodeWithText("Counting · stop").assertExists()
    }

    @Test fun refusedPermissionLeavesCountingStopped() {
        compose.onNodeWithText("Start counting").performClick()
        // Nothing is granted here, so the request reaches the activity, and the test answers it by
        // hand with PERMISSION_DENIED for every entry.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        // Null means no start was recorded at all.
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Start counting").assertExists()
    }

    @Test fun stopControlStopsTheServiceAndKeepsTheLastReadout() {
        val counter = startCounting()
        send(counter, 1000f)
        send(counter, 1012f)
        // The first reading, 1000, is only the baseline, so 1012 gives 12 session steps.
        Phone.liveUntil { it.sessionSteps == 12L }
        compose.onNodeWithText("Counting · stop").performClick()
        // Robolectric only records the stop; running.stop() then destroys the service, which
        // leaves no sensor listeners.
        assertEquals(MoveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        running.stop()
        assertTrue(shadowOf(Phone.sensors).listeners.isEmpty())
        assertFalse(MoveService.running.value)
        // The live readout keeps its 12 steps after the service is gone.
        assertEquals(12L, MoveService.live.value.sessionSteps)
        compose.onNodeWithText("Start counting").assertExists()
    }

    @Test fun liveReadoutFollowsTheEngine() {
        val accelerometer = Phone.add(Sensor.TYPE_ACCELEROMETER)
        val counter = startCounting()
        send(counter, 1000f)
        send(counter, 1015f)
        // softwareCounter false shows the hardware counter is the one counting.
        Phone.liveUntil { it.sessionSteps == 15L && !it.softwareCounter }
        // Accelerometer samples count no steps beside a step counter; the readout still follows them.
        send(accelerometer, 0f, 0f, 15f)
        Phone.liveUntil { it.amplitude > 0f }
    }

    @Test fun notificationShowsTheLedgerAtMostEveryFiveSeconds() {
        val counter = startCounting()
        send(counter, 1000f)
        send(counter, 1012f)
        fun text() = shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TEXT)
        // Polls every 20 ms for at most 5 s until the notification shows zero totals; the
        // counter's 12 steps come without a walk, so none of them are verified.
        runBlocking { withTimeout(5_000) { while (text() != "0 verified steps · 0 \$MOVE") delay(20) } }
        // A tap opens the app.
        val open = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
        // Within 5 s a later batch leaves the text as it was, though the ledger moved on.
        runBlocking { fresh.ledger.record(1_000, true) }
        send(counter, 1020f)
        fresh.until { it.rejectedToday == 20L }
        // The 200 ms give the service time to post again; the text must still show the totals from
        // before.
        Thread.sleep(200)
        assertEquals("0 verified steps · 0 \$MOVE", text())
    }
}

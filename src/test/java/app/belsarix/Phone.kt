/*
 * Gives the tests a phone they control. Phone adds Robolectric shadow sensors and pushes events to
 * them, RunningService drives MoveService's lifecycle through a ServiceController, steps and
 * humanWalk build accelerometer traces, and FreshLedger resets the stored ledger before each test.
 * A trace is a list of (ms offset, xyz) pairs, and walk replays it in real time. Sensors must be
 * added before RunningService.start, and the ledger reset must run before anything opens the
 * ledger.
 */
package app.belsarix

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import app.belsarix.data.Ledger
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.math.PI
import kotlin.math.sin
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Test helpers: the phone's sensors through Robolectric's ShadowSensorManager, and walks to feed them. */
object Phone {
    /**
     * A getter, not a stored value, so each Robolectric test sees its own application.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val sensors: SensorManager get() = app.getSystemService(SensorManager::class.java)!!

    /** Adds a sensor of [type] to the phone; MotionEngine finds only those added before it is made. */
    fun add(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    /**
     * Builds one event for [sensor] carrying [values] and delivers it through the shadow manager.
     */
    fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    /** Waits at most 5 s for the live readout to satisfy [done]. */
    fun liveUntil(done: (MoveService.Live) -> Boolean): MoveService.Live = runBlocking { withTimeout(5_000) { MoveService.live.first(done) } }

    /** Sends [walk]'s samples to the accelerometer at the pace of their timestamps, as MotionEngine reads the real clock. */
    fun walk(accelerometer: Sensor, walk: List<Pair<Long, FloatArray>>) {
        val start = System.currentTimeMillis()
        for ((t, xyz) in walk) {
            // Each sample waits until start + t, and a late one (negative wait) goes out at once;
            // e.g. a sample at t = 40 reached 30 ms after start waits 10 ms.
            Thread.sleep((start + t - System.currentTimeMillis()).coerceAtLeast(0))
            send(accelerometer, *xyz)
        }
    }
}

/** Creates and starts MoveService as Android would, and destroys it after the test where it still runs. */
class RunningService : ExternalResource() {
    private var controller: ServiceController<MoveService>? = null
    /**
     * Throws if start has not been called or stop has already cleared the controller.
     */
    val service: MoveService get() = controller!!.get()

    /** [intent]: the start that the app recorded, or none where a test starts the service itself. */
    fun start(intent: Intent? = null) {
        // startCommand(0, 1) delivers flags 0 and start id 1, as for a first start.
        controller = Robolectric.buildService(MoveService::class.java, intent).create().startCommand(0, 1)
    }

    /** Destroys the service, as Android does after stopService. */
    fun stop() {
        // With no controller, as after a stop or with no start, this does nothing.
        controller?.destroy()
        controller = null
    }

    override fun after() = stop()
}

/**
 * Accelerometer samples every 20 ms (timestamp in ms, x, y, z): at each time in [steps] a 200 ms
 * half-sine rise of [force] on gravity's axis, with [sway] of it sideways, then rest until the next
 * step (500 ms after the last one).
 */
fun steps(steps: List<Long>, force: (Int) -> Float = { 3f }, sway: (Int) -> Float = { 0f }): List<Pair<Long, FloatArray>> =
    steps.flatMapIndexed { i, start ->
        val end = steps.getOrElse(i + 1) { start + 500 }
        (start until end step 20).map { t ->
            val rise = if (t - start < 200) force(i) * sin(PI * (t - start) / 200).toFloat() else 0f
            // x carries sway times the rise, y stays 0 and z is gravity plus the rise; e.g. force
            // 3 at 100 ms into a step gives z = GRAVITY_EARTH + 3·sin(π/2) = GRAVITY_EARTH + 3,
            // and from 200 ms on z rests at gravity.
            t to floatArrayOf(sway(i) * rise, 0f, SensorManager.GRAVITY_EARTH + rise)
        }
    }

/** A human walk of [count] steps about 500 ms apart: interval, force and sideways sway vary from step to step. */
fun humanWalk(count: Int): List<Pair<Long, FloatArray>> {
    // The fixed seed builds the same walk on every run.
    val random = Random(7)
    // The first step is at 0 and each gap is 440 + 0..119, so 440 to 559 ms.
    val times = generateSequence(0L) { it + 440 + random.nextInt(120) }.take(count).toList()
    // Force is drawn from [2.5, 3.5) for each step from the same generator once the times are
    // drawn, and sway alternates +0.4 on even steps and −0.4 on odd ones.
    return steps(times, force = { 2.5f + random.nextFloat() }, sway = { if (it % 2 == 0) 0.4f else -0.4f })
}

/**
 * Gives each test an empty ledger, as a new install would: forgets the DataStore that an earlier test
 * opened, then writes the new one once, since DataStore 1.1.1 can fail a read that meets the
 * file's first write.
 */
class FreshLedger : ExternalResource() {
    override fun before() {
        // Reflection reaches the delegate behind LedgerKt's top-level store property and nulls its
        // INSTANCE field, so the next Ledger opens the store again rather than reusing the one
        // from the previous test.
        val delegate = Class.forName("app.belsarix.data.LedgerKt").getDeclaredField("store\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        // rollDay is the one write that creates the new store's file before any test reads it.
        runBlocking { ledger.rollDay() }
    }

    /**
     * A getter: each use builds a new Ledger over the same top-level store.
     */
    val ledger get() = Ledger(Phone.app)

    /** Reads the ledger anew until [done] holds, for at most 5 s: a collector begun during a write may miss it. */
    fun until(done: (Ledger.State) -> Boolean): Ledger.State = runBlocking {
        withTimeout(5_000) {
            // Reads one value per pass rather than keeping a collector, and retries every 20 ms.
            var state = ledger.state.first()
            while (!done(state)) {
                delay(20)
                state = ledger.state.first()
            }
            state
        }
    }
}

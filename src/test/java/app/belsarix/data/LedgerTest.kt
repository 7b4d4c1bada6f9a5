/*
 * Checks that Ledger.record keeps to the daily cap and mints, and that a change of local date
 * resets today's counts at the next record and when the service starts. FreshLedger gives each
 * test an empty ledger, and RunningService destroys any service a test started.
 */
package app.belsarix.data

import app.belsarix.FreshLedger
import app.belsarix.RunningService
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    @get:Rule val fresh = FreshLedger()
    @get:Rule val running = RunningService()

    @Test fun recordCreditsPassingStepsUpToTheCapAndMints() = runBlocking {
        val ledger = fresh.ledger
        ledger.record(800, true)
        ledger.record(450, true)
        ledger.record(40, false)
        // At 1,000 steps per $MOVE, 1,250 verified steps mint 1 and carry 250; the 40 unverified
        // ones are only rejected.
        assertEquals(Ledger.State(1_250, 40, 1_250, 40, 1, 250, LocalDate.now().toString()), ledger.state.first())
        // 28,750 more reach the cap of 30,000 today; the 500 over it are rejected.
        ledger.record(29_250, true)
        val capped = ledger.state.first()
        assertEquals(30_000L, capped.verifiedToday)
        assertEquals(540L, capped.rejectedToday)
        // 30,000 verified steps mint exactly 30, so nothing is carried.
        assertEquals(30L, capped.minted)
        assertEquals(0L, capped.remainder)
    }

    @Test fun newDateResetsTodayAtTheFirstRecordAndAtServiceStart() {
        // 26 hours apart, the dates at UTC-12 and UTC+14 always differ.
        val zone = TimeZone.getDefault()
        val ledger = fresh.ledger
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            val firstDay = LocalDate.now().toString()
            runBlocking { ledger.record(1_500, true); ledger.record(2, false) }
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
            // Under the later date the first record resets today to its own 3 steps, while the
            // totals keep 1,503 verified and 2 rejected.
            runBlocking { ledger.record(3, true) }
            assertEquals(Ledger.State(3, 0, 1_503, 2, 1, 503, firstDay), runBlocking { ledger.state.first() })
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            // Back in the earlier zone the date differs again, and starting the service alone
            // resets today to 0 without any record.
            running.start()
            // Polls because the service writes in the background.
            val rolled = fresh.until { it.verifiedToday == 0L }
            assertEquals(Ledger.State(0, 0, 1_503, 2, 1, 503, firstDay), rolled)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

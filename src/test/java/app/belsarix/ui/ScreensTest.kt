/*
 * Checks what Move, Proof and Wallet show, in two ways. First it drives the live app with a filled
 * ledger and a running service. Then showOnly puts one screen alone in the window, fed hand-made
 * State and Live values held in Compose state, so changing them recomposes the screen and brings
 * up its other branches. shows waits up to 5 s for each text, since updates from the ledger and
 * the service arrive asynchronously.
 */
package app.belsarix.ui

import android.hardware.Sensor
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.belsarix.FreshLedger
import app.belsarix.MainActivity
import app.belsarix.MoveService
import app.belsarix.Phone
import app.belsarix.Phone.send
import app.belsarix.RunningService
import app.belsarix.data.Ledger
import app.belsarix.humanWalk
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12 to 14: the screens show the ledger and the running service's live readout. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0) val fresh = FreshLedger()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val running = RunningService()

    /**
     * Waits for each text in turn and fails after 5 s; the match is on a node's whole text.
     */
    private fun shows(vararg texts: String) = texts.forEach { text ->
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Shows [content] in the app's window in place of its tabs, for the branches of one screen. */
    private fun showOnly(content: @Composable () -> Unit) =
        compose.runOnUiThread { compose.activity.setContent { BelsarixTheme(content) } }

    private fun fillLedger() = runBlocking {
        // 2,250 verified steps mint 2 $MOVE and carry 250; the 40 unverified steps are rejected.
        fresh.ledger.record(2_250, true)
        fresh.ledger.record(40, false)
    }

    @Test fun moveScreenShowsTodayMintingAndTheLiveScore() {
        fillLedger()
        val accelerometer = Phone.add(Sensor.TYPE_ACCELEROMETER)
        running.start()
        // Of a walk's 8 steps the first 5 score 0 and are rejected; the last 3 pass.
        Phone.walk(accelerometer, humanWalk(8))
        val live = Phone.liveUntil { it.sessionSteps == 8L }
        // 2,253 is 2,250 plus the walk's 3 passing steps, and 747 = 1,000 − 253 left before the
        // next mint.
        shows("2,253", "747 to next mint", "2 \$MOVE", "45", "per device", live.score.toString(), "VERIFIED", "PROOF VERIFIED",
            "Steps are minting. Keep the phone with you.")

        // A verified total at the 30,000 cap brings up the "reached" branch.
        var state by mutableStateOf(Ledger.State(verifiedToday = 30_000))
        var liveNow by mutableStateOf(MoveService.Live(score = 69, stepsInWindow = 6))
        showOnly { MoveScreen(state, liveNow, compact = false) }
        // Score 69 with 6 steps in the window is below 70, so steps are not paid.
        shows("30,000", "reached", "69", "BELOW 70", "NOT VERIFYING", "Movement does not look like human gait. Steps are counted but not paid.")
        liveNow = MoveService.Live(score = 0, stepsInWindow = 5)
        // Only 5 steps in the window brings up the not-enough-movement branch.
        shows("Not enough movement in the last 12 seconds to score anything.")
        liveNow = MoveService.Live(score = 70, stepsInWindow = 6)
        // Score 70 is enough, and 29,999 is below the cap, so the verified branch returns.
        state = Ledger.State(verifiedToday = 29_999)
        shows("VERIFIED", "Steps are minting. Keep the phone with you.", "per device")
    }

    @Test fun proofScreenShowsEachSignalAndTheVerdict() {
        val counter = Phone.add(Sensor.TYPE_STEP_COUNTER)
        val barometer = Phone.add(Sensor.TYPE_PRESSURE)
        running.start()
        for (hPa in listOf(1000f, 1004f, 1004f)) send(barometer, hPa)
        // A single counter reading only sets the baseline and no walk follows, so the verdict is
        // held at score 0.
        send(counter, 100f)
        compose.onNodeWithText("Proof").performClick()
        shows("1.75 hPa", "hardware pedometer", "HELD · score 0")

        var live by mutableStateOf(
            MoveService.Live(score = 70, cadence = 118.4f, forceVariance = 0.1234f, directionResultant = 0.95f,
                gaitVariance = 0.0751f, stepsInWindow = 8, softwareCounter = true, rawSpm = 121f),
        )
        showOnly { ProofScreen(live) }
        // Values are rounded for display: 118.4 shows as 118 spm, 0.1234 as 0.123 and 0.0751 as
        // 0.075.
        shows("118 spm", "0.123", "0.050", "0.075", "no sensor", "8", "121 spm", "accelerometer", "PASS · minting")
        live = live.copy(score = 69)
        // Lowering only the score, to 69, turns the verdict to held.
        shows("HELD · score 69")
    }

    @Test fun walletShowsBalanceLifetimeAndCountingSince() {
        fillLedger()
        compose.onNodeWithText("Wallet").performClick()
        // 2,250 verified steps give a balance of 2, and today's date appears once the ledger is
        // filled.
        shows("2", "Minted by 2,250 verified steps", "2,250", "40", "1 \$MOVE / 1,000", LocalDate.now().toString())
        showOnly { WalletScreen(Ledger.State()) }
        // With an empty State the screen shows "today".
        shows("today")
    }
}

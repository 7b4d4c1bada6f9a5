/*
 * Builds the app's one window: a Compose tree under the theme that reads the ledger's stored
 * state, MoveService's live readout and its running flag as Compose state, and shows one of three
 * screens picked by a saved tab index. The start/stop control stops MoveService at once, or asks
 * for the permissions first and starts the service only when every one is granted. All three flows
 * are observed, so the chip label, the compact Move layout and each screen change whenever the
 * service or the ledger emits.
 */
package app.belsarix

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.belsarix.data.Ledger
import app.belsarix.ui.BelsarixTheme
import app.belsarix.ui.Chip
import app.belsarix.ui.MoveScreen
import app.belsarix.ui.ProofScreen
import app.belsarix.ui.Tabs
import app.belsarix.ui.WalletScreen

/** The launcher: the three screens under tabs, and the control that starts and stops counting. */
class MainActivity : ComponentActivity() {

    // The health foreground service needs activity recognition from API 29, and its notification
    // needs the notification permission from API 33.
    private val permissions = listOfNotNull(
        Manifest.permission.ACTIVITY_RECOGNITION.takeIf { Build.VERSION.SDK_INT >= 29 },
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
    ).toTypedArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One Ledger, built on the application context, serves every recomposition; its state
        // starts as an empty Ledger.State until the first stored value arrives.
        val ledger = Ledger(applicationContext)
        setContent {
            BelsarixTheme {
                val state by ledger.state.collectAsState(Ledger.State())
                val live by MoveService.live.collectAsState()
                val running by MoveService.running.collectAsState()
                // rememberSaveable keeps the chosen tab across recreation; 0 is Move, 1 is Proof
                // and any other value is Wallet.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                // Permissions already granted answer at once; a refusal leaves counting stopped.
                val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                    // Starting the service does not change the chip by itself; the label turns
                    // only when MoveService.running emits true.
                    if (it.values.all { granted -> granted }) MoveService.start(this@MainActivity)
                }
                Column {
                    Tabs(tab) { tab = it }
                    Box(
                        Modifier
                            .padding(horizontal = 20.dp)
                            .clickable { if (running) MoveService.stop(this@MainActivity) else ask.launch(permissions) },
                    ) {
                        Chip(if (running) "Counting · stop" else "Start counting", running)
                    }
                    when (tab) {
                        // compact follows running, so the Move screen uses its shorter layout
                        // while counting.
                        0 -> MoveScreen(state, live, compact = running)
                        1 -> ProofScreen(live)
                        else -> WalletScreen(state)
                    }
                }
            }
        }
    }
}

/*
 * Checks that the launcher intent opens MainActivity on the Move screen and that tapping Wallet
 * and then Proof shows a heading found only on that screen.
 */
package app.belsarix

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.belsarix.Phone.app
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherOpensMoveAndTabsSwitchScreens() {
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Move is the default tab, found by its heading in upper case.
        compose.onNodeWithText("Live integrity score".uppercase()).assertExists()
        compose.onNodeWithText("Wallet").performClick()
        compose.onNodeWithText("BALANCE").assertExists()
        compose.onNodeWithText("Proof").performClick()
        compose.onNodeWithText("SIGNALS").assertExists()
    }
}

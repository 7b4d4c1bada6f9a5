/*
 * Opens MainActivity through the package's launcher intent, the entry a home screen would use. For
 * each tab it clicks the tab, waits for Compose to settle and draws the window's decor view into a
 * bitmap, which it writes as a PNG. Native graphics mode and the fixed 400×1000 dp qualifier make
 * the drawing real and its size the same on every run.
 */
package app.belsarix

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.belsarix.Phone.app
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: opens the app from its launcher entry under Robolectric, taps each tab and
 * writes target/screen-move.png, -proof.png and -wallet.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class Launch {
    /**
     * An empty compose rule, because ActivityScenario launches the activity; the rule only finds
     * and clicks nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (tab in listOf("Move", "Proof", "Wallet")) {
            compose.onNodeWithText(tab).performClick()
            // waitForIdle lets the tab change recompose before drawing, or the capture would show
            // the previous screen.
            compose.waitForIdle()
            scenario.onActivity {
                val root = it.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the name comes from the
                // lowercased tab label, e.g. "Wallet" gives screen-wallet.png.
                File("target/screen-${tab.lowercase()}.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
    }
}

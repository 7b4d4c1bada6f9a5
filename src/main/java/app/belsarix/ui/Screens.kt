/*
 * Draws a tab bar and three scrolling screens of cards from two snapshots: a Ledger.State of step
 * and token totals, and a MoveService.Live of the current motion readings and score. No state is
 * kept here; every composable only reads the values passed in, so each new snapshot from the
 * caller redraws the screens. Small shared pieces (Eyebrow, Card, Chip, Meter, ScoreRing, Reading,
 * KeyLine) give the screens a common look. Tabs reports the tapped index through onSelect, and the
 * caller decides which screen to show for it.
 */
package app.belsarix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belsarix.MoveService
import app.belsarix.data.Ledger
import app.belsarix.motion.Pom
import java.util.Locale

/**
 * Formats with comma thousands separators in a fixed locale, so 1234567 becomes "1,234,567" and
 * -1500 becomes "-1,500" whatever the device language is.
 */
private fun grouped(value: Long): String = "%,d".format(Locale.US, value)

/**
 * Small spaced label in capitals; uppercasing with Locale.US keeps letters such as "i" the same on
 * devices set to locales with special casing rules.
 */
@Composable
fun Eyebrow(text: String, color: Color = mute) {
    Text(
        text = text.uppercase(Locale.US),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 2.4.sp,
    )
}

/**
 * The rounded panel used by every screen; the caller's modifier is applied first, so a weight set
 * by a parent Row still takes effect before fillMaxWidth.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    containerColor: Color = paper,
    borderColor: Color = line,
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the fill follows the 22 dp corners, and padding comes after
    // border so the 20 dp gap lies inside the outline.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(containerColor)
                .border(1.dp, borderColor, RoundedCornerShape(22.dp))
                .padding(20.dp),
    ) {
        // Wrapping the slot in a Column makes the children of each Card stack vertically without
        // each call site adding one.
        Column(content = { content() })
    }
}

/**
 * Pill label whose fill, border and text colour all switch on selected; it is not clickable
 * itself.
 */
@Composable
fun Chip(text: String, selected: Boolean) {
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (selected) lime else Color.Transparent)
                .border(1.dp, if (selected) ink else line, RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text,
            color = if (selected) ink else mute,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Thin progress bar: a full-width track with a second bar on top whose width is a fraction of the
 * track.
 */
@Composable
fun Meter(progress: Float, track: Color = line, fill: Color = limeDeep) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(50))
            .background(track),
    ) {
        // The fraction is clamped, so a progress of 1.4 draws a full bar and -0.2 draws nothing,
        // instead of overflowing or failing the width modifier.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(fill),
        )
    }
}

/** The integrity score, drawn as a ring that reads "verified" from 70 up. */
@Composable
fun ScoreRing(score: Int, diameter: Int = 168) {
    // The pass test uses Pom.PASS_SCORE, while the label below uses the literal text "below 70".
    val verified = score >= Pom.PASS_SCORE
    Box(Modifier.size(diameter.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The arc rectangle is inset by half the stroke so the thick line stays inside the
            // canvas. With the default 168 dp, the stroke is 16 dp and the arc box is 152 dp
            // square at an offset of 8 dp.
            val strokePx = 16.dp.toPx()
            val inset = strokePx / 2
            // Background track: a full 360 degree circle that the score arc is drawn over.
            drawArc(
                color = line,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.minDimension - strokePx, size.minDimension - strokePx),
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            // Starts at -90 degrees, the top, and sweeps clockwise in proportion to the score: a
            // score of 85 gives 360 × 0.85 = 306 degrees.
            drawArc(
                color = if (verified) lime else mute.copy(alpha = 0.45f),
                startAngle = -90f,
                sweepAngle = 360f * (score / 100f),
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.minDimension - strokePx, size.minDimension - strokePx),
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
        }
        // Number and status label sit centred over the canvas, because the Box layers its
        // children.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                score.toString(),
                color = ink,
                fontSize = 46.sp,
                fontWeight = FontWeight.Medium,
            )
            Eyebrow(if (verified) "verified" else "below 70")
        }
    }
}

/**
 * Home screen. compact hides the top highlighted card, and the rest show today's count, mint
 * progress, the live score and the daily figures.
 */
@Composable
fun MoveScreen(state: Ledger.State, live: MoveService.Live, compact: Boolean) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (!compact) {
            Card(containerColor = lime, borderColor = ink) {
            }
        }
        Card {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Eyebrow("Today")
                // The second argument sets the colour, so the status reads dark when passing and
                // muted otherwise.
                Eyebrow(
                    if (live.passing) "proof verified" else "not verifying",
                    if (live.passing) ink else mute,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    grouped(state.verifiedToday),
                    color = ink,
                    fontSize = 54.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "verified steps",
                    color = mute,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            // mintProgress drives the bar, and Meter clamps it to 0..1.
            Meter(state.mintProgress)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(
                    "${grouped(state.toNextMint)} to next mint",
                    color = mute,
                    fontSize = 13.sp,
                )
                Text(
                    "${grouped(state.minted)} \$MOVE",
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Card {
            Eyebrow("Live integrity score")
            Spacer(Modifier.height(14.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ScoreRing(live.score)
            }
            Spacer(Modifier.height(14.dp))
            // The when is checked in order: passing wins first; otherwise a step count below
            // Pom.MIN_STEPS_IN_WINDOW gets the too-little-movement message; only enough steps that
            // still fail get the gait message.
            Text(
                when {
                    live.passing -> "Steps are minting. Keep the phone with you."
                    live.stepsInWindow < Pom.MIN_STEPS_IN_WINDOW ->
                        "Not enough movement in the last 12 seconds to score anything."
                    else ->
                        "Movement does not look like human gait. Steps are counted but not paid."
                },
                color = mute,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        // Two cards each given weight 1f split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Card(modifier = Modifier.weight(1f)) {
                Eyebrow("Rejected today")
                Spacer(Modifier.height(8.dp))
                Text(
                    grouped(state.rejectedToday),
                    color = ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text("scored below 70", color = mute, fontSize = 12.sp)
            }
            Card(modifier = Modifier.weight(1f)) {
                Eyebrow("Daily cap")
                Spacer(Modifier.height(8.dp))
                // The cap figure is the constant Ledger.DAILY_CAP; only the caption below depends
                // on state.
                Text(
                    grouped(Ledger.DAILY_CAP),
                    color = ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    if (state.capReached) "reached" else "per device",
                    color = mute,
                    fontSize = 12.sp,
                )
            }
        }
        Card(containerColor = chalk) {
        }
    }
}

/**
 * Shows each live signal with its value and a dot for whether it is in range, then the overall
 * verdict.
 */
@Composable
fun ProofScreen(live: MoveService.Live) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Card {
        }
        Card {
            Eyebrow("Signals")
            Spacer(Modifier.height(14.dp))
            // The ranges tested here are written into this screen and only colour the dots; the
            // verdict card uses live.passing, not these checks.
            Reading("Cadence", "%.0f spm".format(Locale.US, live.cadence), live.cadence in 45f..220f)
            Reading("Stride force variation", "%.3f".format(Locale.US, live.forceVariance), live.forceVariance >= 0.06f)
            // The value shown is 1 minus the resultant, while the test is on the resultant itself,
            // which is the same as spread >= 0.03. A resultant of 0.95 shows "0.050" with a
            // healthy dot.
            Reading("Direction spread", "%.3f".format(Locale.US, 1f - live.directionResultant), live.directionResultant <= 0.97f)
            Reading("Stride timing spread", "%.3f".format(Locale.US, live.gaitVariance), live.gaitVariance >= 0.008f)
            // Without a barometer the row shows "no sensor" and the dot is off, since hasBarometer
            // is also the health flag.
            Reading(
                "Barometric drift",
                if (live.hasBarometer) "%.2f hPa".format(Locale.US, live.pressureDrift) else "no sensor",
                live.hasBarometer,
            )
            Reading("Steps in window", live.stepsInWindow.toString(), live.stepsInWindow >= Pom.MIN_STEPS_IN_WINDOW)
            Reading("Raw motion rate", "%.0f spm".format(Locale.US, live.rawSpm), live.rawSpm <= Pom.MAX_HUMAN_SPM)
            // Passing true always lights this dot; the row only reports which step counter is in
            // use.
            Reading("Step source", if (live.softwareCounter) "accelerometer" else "hardware pedometer", true)
        }
        // The verdict card turns to the highlight fill only when passing and keeps the dark border
        // in both cases.
        Card(
            containerColor = if (live.passing) lime else paper,
            borderColor = ink,
        ) {
            Eyebrow("Verdict", ink)
            Spacer(Modifier.height(10.dp))
            Text(
                if (live.passing) "PASS · minting" else "HELD · score ${live.score}",
                color = ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "The threshold is 70. There is no appeal queue and no manual override, for anyone.",
                color = if (live.passing) ink.copy(alpha = 0.7f) else mute,
                fontSize = 13.sp,
            )
        }
        Card(containerColor = chalk) {
        }
    }
}

/**
 * One label/value row; the 8 dp dot at the end is coloured by healthy.
 */
@Composable
private fun Reading(label: String, value: String, healthy: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically,
    ) {
        Text(label, color = mute, fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (healthy) limeDeep else line),
            )
        }
    }
}

/**
 * Shows the lifetime balance and totals from the ledger state.
 */
@Composable
fun WalletScreen(state: Ledger.State) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Card(containerColor = lime, borderColor = ink) {
            Eyebrow("Balance", ink)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    grouped(state.minted),
                    color = ink,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "\$MOVE",
                    color = ink,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            // The caption uses verifiedTotal, the same lifetime count listed again in the card
            // below.
            Text("Minted by ${grouped(state.verifiedTotal)} verified steps", color = ink.copy(alpha = 0.7f), fontSize = 13.sp)
        }
        Card {
            Eyebrow("Lifetime")
            Spacer(Modifier.height(14.dp))
            KeyLine("Verified steps", grouped(state.verifiedTotal))
            KeyLine("Rejected steps", grouped(state.rejectedTotal))
            // The rate reads "1 $MOVE / 1,000".
            KeyLine("Mint rate", "1 \$MOVE / ${grouped(Ledger.STEPS_PER_MOVE)}")
            // An empty firstSeen shows "today" instead of a blank value.
            KeyLine("Counting since", state.firstSeen.ifEmpty { "today" })
        }
        Card {
        }
    }
}

/**
 * Label on the left and value on the right, top-aligned so a value that wraps to two lines lines
 * up with its label.
 */
@Composable
private fun KeyLine(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        Arrangement.SpaceBetween,
        Alignment.Top,
    ) {
        Text(label, color = mute, fontSize = 14.sp)
        Text(value, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * selected is an index into the three labels; a value outside 0..2 leaves every tab unhighlighted.
 */
@Composable
fun Tabs(selected: Int, onSelect: (Int) -> Unit) {
    val tabs = listOf("Move", "Proof", "Wallet")
    Row(
        Modifier
            .fillMaxWidth()
            .background(paper)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each tab has weight 1f, so the three share the width equally. The clickable sits before
        // the padding, so the whole padded pill responds to taps and passes its index to onSelect.
        tabs.forEachIndexed { index, label ->
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (index == selected) ink else chalk)
                    .clickable { onSelect(index) }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (index == selected) lime else mute,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/*
 * Keeps step counters on the device in a Preferences DataStore and publishes them as a Flow of
 * State snapshots. Each record call runs one DataStore edit. That edit first resets the daily
 * counters when the stored day differs from today. It then passes today's verified count and the
 * carried remainder to Mint.apply and adds the returned Delta to the stored values. rollDay
 * performs only the daily reset.
 */
package app.belsarix.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.store: DataStore<Preferences> by preferencesDataStore(name = "belsarix")

/** On-device persistence of step credits. */
class Ledger(private val context: Context) {

    // State's progress values assume remainder is below STEPS_PER_MOVE.
    companion object {
        const val DAILY_CAP = Mint.DAILY_CAP
        const val STEPS_PER_MOVE = Mint.STEPS_PER_MOVE
    }

    data class State(
        val verifiedToday: Long = 0,
        val rejectedToday: Long = 0,
        val verifiedTotal: Long = 0,
        val rejectedTotal: Long = 0,
        val minted: Long = 0,
        val remainder: Long = 0,
        val firstSeen: String = "",
    ) {
        /**
         * With remainder 250, toNextMint is 750 and mintProgress is 0.25.
         */
        val toNextMint: Long get() = STEPS_PER_MOVE - remainder
        val mintProgress: Float get() = remainder.toFloat() / STEPS_PER_MOVE
        val capReached: Boolean get() = verifiedToday >= DAILY_CAP
    }

    // Absent keys read as 0 or an empty string, so a store with nothing written yields a default
    // State.
    val state: Flow<State> = context.store.data.map { p ->
        State(
            verifiedToday = p[K.verifiedToday] ?: 0,
            rejectedToday = p[K.rejectedToday] ?: 0,
            verifiedTotal = p[K.verifiedTotal] ?: 0,
            rejectedTotal = p[K.rejectedTotal] ?: 0,
            minted = p[K.minted] ?: 0,
            remainder = p[K.remainder] ?: 0,
            firstSeen = p[K.firstSeen] ?: "",
        )
    }

    /**
     * Owns ALL daily-reset policy. Pure [Mint] receives whatever today's value is
     * and applies the cap; it never knows about calendar days.
     */
    suspend fun record(steps: Int, verified: Boolean) {
        // Non-positive steps return before the edit, so neither firstSeen nor day is touched.
        if (steps <= 0) return
        // ISO date in the system default time zone, compared as a string against the stored day.
        val today = LocalDate.now().toString()
        context.store.edit { p ->
            if (p[K.firstSeen].isNullOrEmpty()) p[K.firstSeen] = today
            // The reset runs inside the same edit before Mint reads verifiedToday, so the first
            // record on a new day measures the cap against zero.
            if (p[K.day] != today) {
                p[K.day] = today
                p[K.verifiedToday] = 0
                p[K.rejectedToday] = 0
            }
            val delta = Mint.apply(
                steps,
                verified,
                p[K.verifiedToday] ?: 0,
                p[K.remainder] ?: 0,
            )
            if (delta.rejected > 0) {
                p[K.rejectedToday] = (p[K.rejectedToday] ?: 0) + delta.rejected
                p[K.rejectedTotal] = (p[K.rejectedTotal] ?: 0) + delta.rejected
            }
            // remainder is written only when steps were credited; otherwise Mint returns the
            // passed remainder unchanged, so skipping the write loses nothing.
            if (delta.credited > 0) {
                p[K.verifiedToday] = (p[K.verifiedToday] ?: 0) + delta.credited
                p[K.verifiedTotal] = (p[K.verifiedTotal] ?: 0) + delta.credited
                p[K.minted] = (p[K.minted] ?: 0) + delta.minted
                p[K.remainder] = delta.remainder
            }
        }
    }

    // Applies the same day reset as record without adding steps, so daily counters show zero on a
    // new day before any steps arrive.
    suspend fun rollDay() {
        val today = LocalDate.now().toString()
        context.store.edit { p ->
            if (p[K.day] != today) {
                p[K.day] = today
                p[K.verifiedToday] = 0
                p[K.rejectedToday] = 0
            }
        }
    }

    private object K {
        val day = stringPreferencesKey("day")
        val verifiedToday = longPreferencesKey("verified_today")
        val rejectedToday = longPreferencesKey("rejected_today")
        val verifiedTotal = longPreferencesKey("verified_total")
        val rejectedTotal = longPreferencesKey("rejected_total")
        val minted = longPreferencesKey("minted")
        val remainder = longPreferencesKey("remainder")
        val firstSeen = stringPreferencesKey("first_seen")
    }
}

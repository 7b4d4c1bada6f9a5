/*
 * Splits a step batch into credited and rejected parts under a daily cap and turns credited steps
 * plus the carried remainder into whole mints.
 */
package app.belsarix.data

import kotlin.math.min

/** Pure mint arithmetic. No state — the caller threads mint progress in and out. */
object Mint {
    const val STEPS_PER_MOVE = 1_000L
    const val DAILY_CAP = 30_000L

    data class Delta(
        val credited: Long,
        val rejected: Long,
        val minted: Long,
        val remainder: Long,
    )

    /**
     * For verifiedToday 29,500, remainder 800 and 1,200 steps: room 500, credit 500, rejected 700,
     * total 1,300, so 1 mint and remainder 300.
     */
    fun apply(steps: Int, verified: Boolean, verifiedToday: Long, remainder: Long): Delta {
        if (steps <= 0) return Delta(0, 0, 0, remainder)
        if (!verified) return Delta(0, steps.toLong(), 0, remainder)
        val room = (DAILY_CAP - verifiedToday).coerceAtLeast(0)
        val credit = min(steps.toLong(), room)
        val rejected = steps.toLong() - credit
        if (credit <= 0) return Delta(0, rejected, 0, remainder)
        val total = remainder + credit
        return Delta(credit, rejected, total / STEPS_PER_MOVE, total % STEPS_PER_MOVE)
    }
}

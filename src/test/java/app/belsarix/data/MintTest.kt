/*
 * Checks Mint.apply, a pure function with no Android: it splits a batch of steps under the 30,000
 * daily cap into credited and rejected, mints one $MOVE per 1,000 credited and carries the rest.
 */
package app.belsarix.data

import org.junit.Assert.assertEquals
import org.junit.Test

class MintTest {
    @Test fun capSplitsVerifiedStepsAndRemainderCarries() {
        // 29,500 today + 1,200 verified: 500 credited, 700 rejected; with 800 carried, one $MOVE.
        assertEquals(Mint.Delta(500, 700, 1, 300), Mint.apply(1_200, true, 29_500, 800))
        // Remainder 800 + 450: one $MOVE, 250 carried.
        assertEquals(Mint.Delta(450, 0, 1, 250), Mint.apply(450, true, 0, 800))
        // At the cap nothing is credited and the remainder stays.
        assertEquals(Mint.Delta(0, 10, 0, 800), Mint.apply(10, true, 30_000, 800))
    }

    @Test fun unverifiedStepsAreAllRejectedAndNoStepsChangeNothing() {
        // Unverified steps are rejected in full and leave the remainder as it was.
        assertEquals(Mint.Delta(0, 1_200, 0, 800), Mint.apply(1_200, false, 0, 800))
        assertEquals(Mint.Delta(0, 0, 0, 800), Mint.apply(0, true, 0, 800))
    }
}

/*
 * Checks StringSearch.contains on mixed-case text and on a StringBuilder, plus edge cases: an
 * empty needle matches any text, even empty text; a needle longer than the text fails; and null on
 * either side gives false instead of throwing.
 */
package app.network

import app.network.StringSearch.contains
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `StringSearch.contains`, the case-insensitive search behind the host checks. */
@RunWith(RobolectricTestRunner::class)
class StringSearchTest {
    @Test
    fun containsIgnoresCase() {
        assertEquals(true, contains("tiles.OpenStreetMap.org", "openstreetmap"))
        assertEquals(true, contains(StringBuilder("API.Google.com"), "gOOGLE"))
        assertEquals(false, contains("example.com", "google"))
    }

    @Test
    fun emptyLongerAndNullSubstrings() {
        assertEquals(true, contains("host", ""))
        assertEquals(true, contains("", ""))
        assertEquals(false, contains("map", "maps"))
        assertEquals(false, contains("map", null))
        assertEquals(false, contains(null, "map"))
    }
}

/*
 * Checks GpsTrackSetting's isActive, isTracking, minDistance and minTime on settings built by s.
 * The parameters of s are, in order: distance, interval, begin time, end time and work days.
 * Windows and days are built from the current time, so the test holds on any day.
 */
package uz.greenwhite.smartup5x_pharm

import entity.GpsTrackSetting
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The setting rules, with windows and work days built around now. */
@RunWith(RobolectricTestRunner::class)
class GpsTrackSettingRulesTest {
    private fun s(d: String? = null, i: String? = null, b: String? = null, e: String? = null, w: String? = null) =
        GpsTrackSetting("c", "f", d, i, b, e, w, 0L)

    @Test
    fun activeOnlyOnWorkDaysWithinTheWindowEdges() {
        var now: LocalDateTime
        var got: List<Boolean>
        // Builds again if the minute changed meanwhile, so every window is judged against the same
        // minute.
        do { // settings built and read within one minute
            now = LocalDateTime.now()
            // t(m) gives "HH:mm" for m minutes from now.
            val t = { m: Long -> now.plusMinutes(m).toLocalTime().toString().substring(0, 5) }
            val day = now.dayOfWeek.value
            got = listOf(
                s().isActive,
                s(w = "$day").isActive, s(w = "${day - 1}").isActive,
                s(b = t(0), e = t(0)).isActive, s(b = "${now.hour}", e = t(0) + ":59").isActive,
                s(b = t(1), e = t(1)).isActive, s(b = t(-1), e = t(-1)).isActive,
            )
        } while (LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES) != now.truncatedTo(ChronoUnit.MINUTES))
        assertEquals(listOf(true, true, false, true, true, false, false), got)
    }

    @Test
    fun trackingNeedsPositiveNumbersAndLimitsDefaultToTheCaps() {
        // Tracking needs both distance and interval present and positive.
        assertEquals(listOf(true, false, false, false),
            listOf(s("10", "30"), s("0", "30"), s("10", "x"), s()).map { it.isTracking })
        // Absent limits default to 10000 for distance and 3600 for time, and given ones are used
        // as they are.
        assertEquals(listOf(10000, 3600, 500, 60), listOf(s().minDistance, s().minTime, s("500").minDistance, s(i = "60").minTime))
    }
}

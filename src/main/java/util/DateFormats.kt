package util

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Creates a new SimpleDateFormat on every call, using the default locale and time zone.
 */
object DateFormats {
    const val DATE = "dd.MM.yyyy"
    const val TIME = "HH:mm:ss"

    @JvmStatic
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern).format(date)
}

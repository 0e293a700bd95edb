/*
 * Converts between Date and the server's timestamp text through one shared formatter, and builds
 * relative-time text and past dates.
 */
package com.garmerix.core.utils

import android.icu.util.Calendar
import android.text.format.DateUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    // The server's format, with ASCII digits whatever the device's locale.
    val webFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * parse throws ParseException on text that does not match the pattern; with no time zone set
     * on the formatter, the value is read in the device's default zone.
     */
    fun getDateFromWeb(value: String): Date = webFormat.parse(value)

    fun getWebDateFromDate(date: Date): String = webFormat.format(date)

    fun getDateText(date: Date): String {
        // Spans shorter than a minute are shown at minute resolution, giving text like "5 minutes
        // ago" or "in 5 minutes".
        val timeAgo = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        return timeAgo.toString()
    }

    fun getPastDate(numberOfDays: Int): Date {
        val calendar = Calendar.getInstance()
        // Subtracting days keeps the current clock time, so 7 gives this moment one week ago.
        calendar.add(Calendar.DATE, -numberOfDays)
        return calendar.time
    }
}

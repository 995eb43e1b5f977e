/*
 * Converts between date strings, Calendar and Date values and millisecond ranges, and turns
 * durations into text. Each parser builds a new SimpleDateFormat with the device's default locale,
 * except calendarToClassicDate, which reuses the lazily created serverFormat. Most parsers print
 * and swallow ParseException, then return epoch, null, an unchanged calendar or an empty string.
 * The period helpers pass a parsed Date or a cloned Calendar through getDayStartTime and
 * getDayEndTime, then shift both ends by getOffset. getSimpleTimeFromMilliseconds and the
 * calendar-to-string helpers share addZeroIfOne for two-digit padding.
 */
package com.braderel.pro.util

import android.content.Context
import android.os.Build
import android.widget.DatePicker
import androidx.core.util.Pair
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

object DateUtils {
    /**
     * Parses "dd.MM.yyyy HH:mm:ss" and adds profile.inaccuracy to the parsed milliseconds. If
     * parsing fails, timeInMillis stays 0, so the result is the epoch rather than an error.
     */
    fun getFakeTimeFromString(time: String?, profile: Profile): Date {
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        var timeInMillis: Long = 0
        try {
            val date = simpleDateFormat.parse(time)
            timeInMillis = date.time + profile.inaccuracy
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return Date(timeInMillis)
    }


    /**
     * Treats offset as seconds and mutates the passed format, returning the same instance, so 10800
     * gives "GMT+3:00" and -12600 gives "GMT-3:30". Zero maps to plain "GMT".
     */
    fun formatWithOffset(format: SimpleDateFormat, offset: Long): SimpleDateFormat {
        val hours: Double = offset / 3600.0
        val hoursText = hours.toString()

        // A whole hour count such as 3.0 still takes the else branch. Only an offset of exactly 0
        // seconds takes the plain "GMT" branch.
        format.timeZone = if (hours == 0.0) {
            TimeZone.getTimeZone("GMT")
        } else {
            // The hours are the Double's text before the dot, so 3.5 yields "3".
            val index = hoursText.indexOf(".")
            val hourPart = hoursText.substring(0, index)
            // The minutes come from the absolute remainder, so the sign lives only in the hour
            // part. For -12600, 12600 % 3600 is 1800, which gives 30.
            val minutePart = (Math.abs(offset) % 3600 / 60).toString().padStart(2, '0')
            // The sign is stripped from hourPart and then added back from hours. So -1800 gives
            // hours -0.5, text "-0.5", hourPart "-0", and the zone "GMT-0:30", which keeps the
            // sign that an hour of "-0" would otherwise lose.
            TimeZone.getTimeZone("GMT" + (if (hours > 0.0) "+" else "-") + hourPart.trimStart('-') + ":" + minutePart)
        }
        return format
    }
    /**
     * Keeps the current time of day and replaces only year, month and day. DatePicker months are
     * zero-based, like Calendar's, so no shift is needed.
     */
    fun getDateFromDatePicker(datePicker: DatePicker): Date? {
        val day = datePicker.dayOfMonth

        val month = datePicker.month

        val year = datePicker.year

        val calendar = Calendar.getInstance()

        // This is Calendar.set(year, month, day) in Kotlin's indexed-assignment form.
        calendar[year, month] = day
        return calendar.time
    }

    /**
     * Each of these returns true when first is at or before second under its pattern. For example,
     * compareTime("09:30", "10:00") and compareTime("10:00", "10:00") are true, while
     * compareTime("10:00", "09:30") is false.
     */
    fun compareTime(first: String, second: String): Boolean { return compare("HH:mm", first, second) }
    fun compareDate(first: String, second: String): Boolean { return compare("dd.MM", first, second) }
    fun compareDateTime(first: String, second: String): Boolean { return compare("dd.MM.yyyy HH:mm:ss", first, second) }

    /**
     * Two values are equal when their reformatted text matches; otherwise the result is
     * date1.before(date2). Any parse failure returns false. The "dd.MM" pattern has no year, so
     * compareDate orders days only within one year.
     */
    private fun compare(format: String, str1: String, str2: String): Boolean {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        try {
            val date1 = sdf.parse(str1)
            val date2 = sdf.parse(str2)
            Timber.d("date1: '${sdf.format(date1)}', date2: '${sdf.format(date2)}'")
            if (sdf.format(date1) == sdf.format(date2)) {
                Timber.d("returning true")
                return true
            }

            Timber.d("str1: '$str1', str2: '$str2': ${date1.before(date2)}")
            return date1.before(date2)
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
    }

    /**
     * Returns the default zone's offset from UTC in milliseconds at the current instant, with
     * daylight saving included. A UTC+3 zone gives 10800000.
     */
    private fun getOffset(): Int {
        val tz = TimeZone.getDefault()
        val calendarGTM = GregorianCalendar.getInstance(tz)
        return tz.getOffset(calendarGTM.timeInMillis)
    }

    /**
     * The month argument is 1-based; for example, 1 selects January through month - 1. The year
     * and time of day come from now before getDayStartTime truncates the time to midnight.
     */
    fun getMonthFirstDay(month: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.MONTH, month - 1)
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.timeZone = TimeZone.getDefault()
        c.clear(Calendar.MINUTE)
        c.clear(Calendar.SECOND)
        c.clear(Calendar.MILLISECOND)
        return getDayStartTime(c.time).time
    }

    /**
     * Sets the clock fields to 00:00:00.000 in the default zone and keeps the calendar day of the
     * given date.
     */
    fun getDayStartTime(date: Date): Date {
        val c = Calendar.getInstance()
        c.time = date
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.time
    }

    /**
     * The day is set to 1 before the month changes, so a current day of 31 cannot roll into the
     * next month when the target month is shorter. The last day is then read with
     * getActualMaximum.
     */
    private fun getMonthLastDay(month: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.MONTH, month - 1)
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        c.timeZone = TimeZone.getDefault()
        c.clear(Calendar.MINUTE)
        c.clear(Calendar.SECOND)
        c.clear(Calendar.MILLISECOND)
        return getDayEndTime(c.time).time
    }

    /**
     * Sets the clock fields to 23:59:59.999, the last millisecond of the same day.
     */
    fun getDayEndTime(date: Date): Date {
        val c = Calendar.getInstance()
        c.time = date
        c.set(Calendar.HOUR_OF_DAY, 23)
        c.set(Calendar.MINUTE, 59)
        c.set(Calendar.SECOND, 59)
        c.set(Calendar.MILLISECOND, 999)
        return c.time
    }

    /**
     * Works on a clone, so the caller's calendar is left unchanged. Both bounds get the same
     * current getOffset value added.
     */
    fun getMonthPeriod(calendar: Calendar): Pair<Long, Long> {
        val c = calendar.clone() as Calendar
        c.set(Calendar.DAY_OF_MONTH, 1)
        val firstMonthDay = getDayStartTime(c.time).time + getOffset()
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        val lastMonthDay = getDayEndTime(c.time).time + getOffset()
        return Pair(firstMonthDay, lastMonthDay)
    }

    /**
     * strDate must match "dd MMM yyyy, HH:mm". If it does not, stringToDate returns null and the
     * !! throws NullPointerException.
     */
    fun getDayPeriod(strDate: String): Pair<Long, Long> {
        val date: Date = stringToDate(strDate)!!
        val fromDate = getDayStartTime(date).time + getOffset()
        val tillDate = getDayEndTime(date).time + getOffset()
        return Pair(fromDate, tillDate)
    }

    /**
     * On success the result is midnight on the 1st of the parsed month, with Monday as the first
     * day of the week. On a parse failure the calendar keeps the current moment untruncated.
     */
    fun getCalendarByMonth(date: String): Calendar {
        val c = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())

        try {
            c.time = simpleDateFormat.parse(date)
            c[Calendar.HOUR_OF_DAY] = 0
            c.clear(Calendar.MINUTE)
            c.clear(Calendar.SECOND)
            c.clear(Calendar.MILLISECOND)
            c[Calendar.DAY_OF_MONTH] = 1
            c.firstDayOfWeek = Calendar.MONDAY
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return c
    }

    /**
     * Returns null when the text does not match "dd MMM yyyy, HH:mm".
     */
    fun stringToDate(strDate: String): Date? {
        var date: Date? = null
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())

        try {
            date = simpleDateFormat.parse(strDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }

    fun isToday(date: Long): Boolean { return android.text.format.DateUtils.isToday(date) }

    /**
     * For example, 125 gives "2 <hour> 5 <minute>", 60 gives "1 <hour>", and 0 gives "0 <minute>".
     * A value under 60, such as 45, starts with a space, " 45 <minute>", because the minute part
     * always adds one.
     */
    fun getTimeFromMinutes(context: Context, minute: Int): String {
        val builder = StringBuilder()
        if (minute >= 60) builder.append( (minute % 3600 / 60).toString() + " " + context.getString(R.string.unit_hour))
        if (minute % 60 > 0) builder.append(" " + minute % 60 + " " + context.getString(R.string.unit_minute))
        if (builder.toString().isEmpty()) builder.append("0 " + context.getString(R.string.unit_minute))
        return builder.toString()
    }

    /**
     * Follows the same steps as the overload above, but reads the unit strings through
     * getStringByLocale with the given locale.
     */
    fun getTimeFromMinutes(context: Context, minute: Int, locale: Locale): String {
        val builder = StringBuilder()
        if (minute >= 60) builder.append( (minute % 3600 / 60).toString() + " " + context.getStringByLocale(R.string.unit_hour, locale))
        if (minute % 60 > 0) builder.append(" " + minute % 60 + " " + context.getStringByLocale(R.string.unit_minute, locale))
        if (builder.toString().isEmpty()) builder.append("0 " + context.getStringByLocale(R.string.unit_minute, locale))
        return builder.toString()
    }

    /**
     * The seconds part is appended after the minute part. For example, 3725 gives minute 62, so "1
     * <hour> 2 <minute> 5 <second>". 30 gives "0 <minute> 30 <second>", because the zero-minute
     * fallback runs before the seconds are added.
     */
    fun getTimeFromSeconds(context: Context, seconds: Int): String {
        val builder = StringBuilder()
        val minute = seconds / 60
        if (minute >= 60) builder.append((minute % 3600 / 60).toString() + " " + context.getString(R.string.unit_hour))
        if (minute % 60 > 0) builder.append(" " + minute % 60 + " " + context.getString(R.string.unit_minute))
        if (builder.toString().isEmpty()) builder.append("0 " + context.getString(R.string.unit_minute))
        if (seconds % 60 > 0) builder.append(" " + seconds % 60 + " " + context.getString(R.string.unit_second))
        return builder.toString()
    }

    /**
     * Sub-second milliseconds are truncated first. For example, 5000 gives "0:05", 45000 gives
     * "0:45", 65000 gives "1:05", and 125000 gives "2:05".
     */
    fun getSimpleTimeFromMilliseconds(milliseconds: Long): String {
        val seconds = (milliseconds / 1000).toInt()
        return when {
            seconds in 10..59  -> {
                "0:$seconds"
            }
            seconds in 60..69  -> {
                "1:0" + seconds % 60
            }
            seconds > 69  -> {
                (seconds / 60).toString() + ":" + addZeroIfOne(seconds % 60)
            }
            else  -> {
                "0:0$seconds"
            }
        }
    }

    /**
     * Builds "yyyy-MM-dd" text. Calendar.MONTH is zero-based, so a field value of 2 is written as
     * "03".
     */
    fun calendarToServerDate(calendar: Calendar): String {
        return "${calendar.get(Calendar.YEAR)}-${addZeroIfOne(calendar.get(Calendar.MONTH) + 1)}-${addZeroIfOne(calendar.get(Calendar.DAY_OF_MONTH))}"
    }

    fun calendarToClassicDate(calendar: Calendar): String {
        return "${addZeroIfOne(calendar.get(Calendar.DAY_OF_MONTH))}.${addZeroIfOne(calendar.get(Calendar.MONTH) + 1)}.${calendar.get(Calendar.YEAR)}"
    }

    /**
     * Reformats "yyyy-MM-dd" text into "dd.MM.yyyy". An unparseable string gives "".
     */
    fun calendarToClassicDate(dateStr: String): String {
        try {
            val date = serverFormat.parse(dateStr)
            val cal = Calendar.getInstance()
            cal.time = date!!

            return calendarToClassicDate(cal)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ""
    }

    private val serverFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }

    /**
     * Returns a padded String below 10 and the Int itself otherwise, for example 3 gives "03" and
     * 12 gives 12. Both print the same inside string templates.
     */
    fun addZeroIfOne(intDate: Int): Any = if (intDate < 10) "0$intDate" else intDate

    /**
     * Below API 26, or for an empty string, the input comes back unchanged. Otherwise only today's
     * entries shrink to "HH:mm". The check compares both day of year and year.
     */
    fun covertStringToTime(date: String): String {
        var dateStr = date
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(date.isNotEmpty()) {
                val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                // Any other non-empty format makes LocalDateTime.parse throw
                // DateTimeParseException, which is not caught here.
                val dth = LocalDateTime.parse(date, formatter)
                val now: Calendar = Calendar.getInstance()
                if(now.get(Calendar.DAY_OF_YEAR) == dth.dayOfYear && now.get(Calendar.YEAR) == dth.year) {
                    // Pads single-digit values, so 7 becomes "07".
                    val hour = if(dth.hour.toString().length == 1) "0${dth.hour}" else "${dth.hour}"
                    val min = if(dth.minute.toString().length == 1) "0${dth.minute}" else "${dth.minute}"
                    dateStr = "$hour:$min"
                }

            }
        }

        return dateStr
    }

    /**
     * Multiplies by 60, so 1.5 hours gives 90.0.
     */
    fun hoursToMinutes(value: Double) = value * 60
}

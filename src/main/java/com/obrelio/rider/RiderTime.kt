/*
 * Turns epoch milliseconds and timestamp text into dates and 12-hour display strings in the
 * restaurant's own time zone, and builds Monday-first month grids and range checks for a calendar.
 * Every conversion resolves its zone through riderZone first.
 */
package com.obrelio.rider

import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject

/**
 * Tries the named zone first. If that fails, it uses utcOffset, where Z means UTC and +03:00
 * becomes UTC+03:00; an unparsable offset ends at UTC+05:30.
 */
fun riderZone(restaurant: JsonObject): TimeZone =
    runCatching { TimeZone.of(restaurant.text("timeZone", restaurant.text("timezone"))) }.getOrNull()
        ?: restaurant.text("utcOffset", "+05:30").let { offset ->
            runCatching { TimeZone.of(if (offset == "Z") "UTC" else "UTC$offset") }.getOrElse { TimeZone.of("UTC+05:30") }
        }
fun riderToday(now: Long, restaurant: JsonObject): String =
    Instant.fromEpochMilliseconds(now).toLocalDateTime(riderZone(restaurant)).date.toString()
fun riderEventDate(value: String, restaurant: JsonObject): String =
    runCatching { Instant.parse(value).toLocalDateTime(riderZone(restaurant)).date.toString() }.getOrElse { value.take(10) }
/**
 * Text with no zone is read as local time, with a space accepted in place of T; text that does not
 * parse comes back unchanged.
 */
fun riderTimestamp(value: String, restaurant: JsonObject): String {
    val date = runCatching { Instant.parse(value).toLocalDateTime(riderZone(restaurant)) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value.replace(' ', 'T')) }.getOrNull()
        ?: return value.ifBlank { "Time unavailable" }
    // Hours 0 and 12 both show as 12, so 00:15 reads 12:15 AM and 13:05 reads 01:05 PM.
    val hour = if (date.hour % 12 == 0) 12 else date.hour % 12
    fun pad(value: Int) = value.toString().padStart(2, '0')
    return "${pad(date.day)}/${pad(date.month.number)}/${date.year} · ${pad(hour)}:${pad(date.minute)}:${pad(date.second)} ${if (date.hour < 12) "AM" else "PM"}"
}
fun riderCalendarMonth(date: LocalDate): LocalDate = LocalDate(date.year, date.month, 1)
fun riderCalendarShift(date: LocalDate, months: Int): LocalDate = riderCalendarMonth(date).plus(DatePeriod(months = months))
fun riderCalendarCells(month: LocalDate): List<LocalDate?> {
    val first = riderCalendarMonth(month)
    val days = riderCalendarShift(first, 1).minus(DatePeriod(days = 1)).day
    // DayOfWeek ordinals start at Monday, so a month starting on Wednesday gets 2 blanks; with 31
    // days that makes (2 + 31 + 6) / 7 * 7 = 35 cells, with nulls filling out whole weeks.
    val leadingBlanks = first.dayOfWeek.ordinal
    return List((leadingBlanks + days + 6) / 7 * 7) { it - leadingBlanks + 1 }.map { day -> day.takeIf { it in 1..days }?.let { LocalDate(first.year, first.month, it) } }
}
/**
 * The 365 limit applies to the day difference, so a range covering 366 calendar days inclusive
 * still passes.
 */
fun validRiderRange(from: LocalDate?, to: LocalDate?, today: LocalDate): Boolean =
    from != null && to != null && from <= to && to <= today && (to.toEpochDays() - from.toEpochDays()) <= 365

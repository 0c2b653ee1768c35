/*
 * Describes a date and time in which any part may be left open, and finds the concrete instants
 * that match it. parse turns space-separated tokens into TimeSpecs, and toMillis resolves a fully
 * specified one. nextAfter finds the first match after an instant by filling the open fields from
 * that instant and stepping forward, and previousTime builds on nextAfter. They all overwrite the
 * one Calendar held in calendar, so calls on one instance must not overlap.
 */
package app.util

import java.util.Calendar
import java.util.TimeZone

/**
 * A year, month or day below 1, or an hour or minute below 0, marks that field as open; month is
 * 1-based.
 */
class TimeSpec( val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, localTime: Boolean )
{
    val calendar: Calendar = Calendar.getInstance( if ( localTime ) TimeZone.getDefault() else TimeZone.getTimeZone( "UTC" ) )

    companion object {
        // Each date part may be empty or missing, seconds are accepted but ignored, and a trailing
        // Z selects UTC instead of the default zone.
        val PATTERN = "^(?:(\\d{0,4})-(\\d{0,2})-(\\d{0,2}))?(?:T(\\d{0,2}):(\\d{0,2})(?::(\\d{0,2}))?)?(Z?)$".toRegex()

        fun parseIntOrDefault( s: String?, def: Int ) = if ( s.isNullOrEmpty() ) def else s.toInt()

            // Each token yields one spec, and a token that does not match throws
            // IllegalArgumentException. For example, "T08:30Z" gives an open date with hour 8 and
            // minute 30 in UTC.
            fun parse( s: String ) =
                s.split( ' ' ).filter( String::isNotEmpty ).map {
                    val match = PATTERN.find( it ) ?: throw IllegalArgumentException( "Invalid time spec" )
                    TimeSpec(
                        parseIntOrDefault( match.groups[ 1 ]?.value, 0 ),
                        parseIntOrDefault( match.groups[ 2 ]?.value, 0 ),
                        parseIntOrDefault( match.groups[ 3 ]?.value, 0 ),
                        parseIntOrDefault( match.groups[ 4 ]?.value, -1 ),
                        parseIntOrDefault( match.groups[ 5 ]?.value, -1 ),
                        match.groups[ 7 ]?.value != "Z"
                    )
                }
    }

    fun toMillis(): Long?
    {
        return if ( year < 1 || month < 1 || day < 1 || hour < 0 || minute < 0 ) null
        else {

            // Day is set to 1 first so that changing the year and month cannot roll over from a
            // day the target month lacks. Month and day are then clamped, so day 31 in a 30-day
            // month becomes 30.
            calendar.set( Calendar.DAY_OF_MONTH, 1 )
            calendar.set( Calendar.YEAR, year )
            calendar.set( Calendar.MONTH, (month - 1).coerceIn( calendar.getActualMinimum( Calendar.MONTH ), calendar.getActualMaximum( Calendar.MONTH ) ) )
            calendar.set( Calendar.DAY_OF_MONTH, day.coerceIn( calendar.getActualMinimum( Calendar.DAY_OF_MONTH ), calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) ) )
            calendar.set( Calendar.HOUR_OF_DAY, hour )
            calendar.set( Calendar.MINUTE, minute )
            calendar.set( Calendar.SECOND, 0 )
            calendar.set( Calendar.MILLISECOND, 0 )

            calendar.timeInMillis
        }
    }
    
    fun nextAfter( millis: Long ): Long?
    {
        calendar.timeInMillis = millis
        if ( day >= 1 )
            calendar.set( Calendar.DAY_OF_MONTH, 1 )
        if ( year >= 1 )
            calendar.set( Calendar.YEAR, year )
        if ( month >= 1 )
            calendar.set( Calendar.MONTH, (month - 1).coerceIn( calendar.getActualMinimum( Calendar.MONTH ), calendar.getActualMaximum( Calendar.MONTH ) ) )
        if ( day >= 1 )
            calendar.set( Calendar.DAY_OF_MONTH, day.coerceIn( calendar.getActualMinimum( Calendar.DAY_OF_MONTH ), calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) ) )
        if ( hour >= 0 )
            calendar.set( Calendar.HOUR_OF_DAY, hour )
        if ( minute >= 0 )
            calendar.set( Calendar.MINUTE, minute )
        calendar.set( Calendar.SECOND, 0 )
        calendar.set( Calendar.MILLISECOND, 0 )

        val next = calendar.timeInMillis
        if ( next > millis )
            return next
        else if ( year > 0 )
            // With the year fixed, a time that is not after millis has no later match.
            return null

        // Step by the smallest field left unspecified
        var incField = Calendar.MONTH
        when {
            minute < 0 -> incField = Calendar.MINUTE
            hour < 0 -> incField = Calendar.HOUR
            day < 1 -> incField = Calendar.DAY_OF_MONTH
            month >= 1 -> incField = Calendar.YEAR
        }

        // Example: for "T08:30" with millis at 09:00, the first candidate is 08:30 that day.
        // Adding one day reaches 08:30 on the next day.
        do {
            calendar.add( incField, 1 )
            val nextNext = calendar.timeInMillis
            if ( nextNext > millis )
                return nextNext
        } while ( true )
    }

    fun nextTime( millis: Long ) = nextAfter( millis )

    /**
     * The mirror of [nextAfter]: the latest matching time at or before now, stepping back by the
     * smallest unspecified field. A spec with a year still to come returns null.
     */
    fun previousTime(): Long?
    {
        val now = System.currentTimeMillis()
        // Passing now - 1 lets a match exactly at now count. nextAfter gives null only for a fixed
        // year that is already past, and then toMillis is tried instead.
        val next = nextAfter( now - 1 ) ?: return if ( year > 0 ) toMillis()?.takeIf { it <= now } else null
        if ( next <= now )
            return next
        if ( year > 0 )
            return null
        val field = when {
            minute < 0 -> Calendar.MINUTE
            hour < 0 -> Calendar.HOUR
            day < 1 -> Calendar.DAY_OF_MONTH
            month >= 1 -> Calendar.YEAR
            else -> Calendar.MONTH
        }
        calendar.timeInMillis = next
        // With "T08:30" at 09:00, next is 08:30 tomorrow, and one step back by a day gives 08:30
        // today.
        do {
            calendar.add( field, -1 )
        } while ( calendar.timeInMillis > now )
        return calendar.timeInMillis
    }
}

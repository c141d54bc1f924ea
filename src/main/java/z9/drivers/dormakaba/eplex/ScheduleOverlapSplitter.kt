package z9.drivers.dormakaba.eplex

import java.sql.Time

import z9.drivers.dormakaba.eplex.api.om.PassageModes
import z9.om.dev.types.DoorModeType
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.Dates

/**
 * Computes split schedule elements from overlapping access and mode schedules
 * by splitting the time range into non-overlapping segments.
 *
 * Each SplitSchedule represents one ePlex schedule entry (start, end, passage mode, days).
 *
 * Overlap rules:
 * - Access covered by a mode → passage mode taken from the mode.
 * - Access not covered by any mode → default passage mode (V0).
 * - Mode not covered by any access → passage mode taken from the mode.
 * - Neither access nor mode → no schedule.
 */
class ScheduleOverlapSplitter(private val domain2: Domain2DormakabaEplex) {

    data class SplitSchedule(
        val startTotalMinutes: Int,
        val endTotalMinutes: Int,
        val days: Set<SchedDay>,
        val passageMode: PassageModes
    )

    /**
     * Splits all schedule elements into non-overlapping segments grouped by (time range, passage mode).
     */
    fun splitSchedules(
        accessElements: List<SchedElement>,
        modeElements: List<Pair<SchedElement, DoorModeType>>
    ): List<SplitSchedule> {
        if (accessElements.isEmpty() && modeElements.isEmpty()) return emptyList()

        // Process each day independently, then merge segments across days with same time+mode
        val allDaySegments = mutableListOf<Pair<SchedDay, DaySegment>>()

        for (day in SchedDay.entries) {
            val segments = processDay(day, accessElements, modeElements)
            for (seg in segments) {
                allDaySegments.add(day to seg)
            }
        }

        // Merge segments across days: group by (startMin, endMin, passageMode), collect days
        return mergeAcrossDays(allDaySegments)
    }

    private data class DaySegment(
        val startMinutes: Int,
        val endMinutes: Int,
        val passageMode: PassageModes
    )

    private fun processDay(
        day: SchedDay,
        accessElements: List<SchedElement>,
        modeElements: List<Pair<SchedElement, DoorModeType>>
    ): List<DaySegment> {
        // Filter to elements that apply to this day
        val dayAccess = accessElements.filter { it.schedDays?.contains(day) == true }
        val dayModes = modeElements.filter { it.first.schedDays?.contains(day) == true }

        if (dayAccess.isEmpty() && dayModes.isEmpty()) return emptyList()

        // Collect all boundary points
        val boundaries = mutableSetOf<Int>()
        for (elem in dayAccess) {
            if (elem.start != null) boundaries.add(elem.start.toTotalMinutes())
            if (elem.stop != null) boundaries.add(elem.stop.toTotalMinutes())
        }
        for ((elem, _) in dayModes) {
            if (elem.start != null) boundaries.add(elem.start.toTotalMinutes())
            if (elem.stop != null) boundaries.add(elem.stop.toTotalMinutes())
        }

        if (boundaries.size < 2) return emptyList()

        val sorted = boundaries.sorted()
        val segments = mutableListOf<DaySegment>()

        for (i in 0 until sorted.size - 1) {
            val segStart = sorted[i]
            val segEnd = sorted[i + 1]
            if (segStart >= segEnd) continue

            // Check if access covers this segment
            val hasAccess = dayAccess.any { elem ->
                coversSegment(elem, segStart, segEnd)
            }

            // Check if a mode covers this segment
            val modeEntry = dayModes.find { (elem, _) ->
                coversSegment(elem, segStart, segEnd)
            }

            val passageMode = if (hasAccess) {
                // A covering mode determines the passage mode
                if (modeEntry != null) {
                    domain2.toPassageMode(modeEntry.second)
                } else {
                    // Access without mode → default passage mode
                    PassageModes.V0
                }
            } else if (modeEntry != null) {
                // Mode with no access → standalone mode schedule
                domain2.toPassageMode(modeEntry.second)
            } else {
                // Neither access nor mode → no schedule for this segment
                continue
            }

            segments.add(DaySegment(segStart, segEnd, passageMode))
        }

        // Merge adjacent segments with same passage mode
        return mergeAdjacentSegments(segments)
    }

    private fun coversSegment(element: SchedElement, segStart: Int, segEnd: Int): Boolean {
        val elemStart = element.start.toTotalMinutes()
        val elemEnd = element.stop.toTotalMinutes()
        // Element covers segment if segment is within element's range
        return elemStart <= segStart && segEnd <= elemEnd
    }

    private fun mergeAdjacentSegments(segments: List<DaySegment>): List<DaySegment> {
        if (segments.isEmpty()) return emptyList()
        val result = mutableListOf<DaySegment>()
        var current = segments.first()
        for (i in 1 until segments.size) {
            val next = segments[i]
            if (current.endMinutes == next.startMinutes && current.passageMode == next.passageMode) {
                // Adjacent with same mode → merge
                current = DaySegment(current.startMinutes, next.endMinutes, current.passageMode)
            } else {
                result.add(current)
                current = next
            }
        }
        result.add(current)
        return result
    }

    private fun mergeAcrossDays(daySegments: List<Pair<SchedDay, DaySegment>>): List<SplitSchedule> {
        // Group by (startMin, endMin, passageMode)
        val grouped = daySegments.groupBy { (_, seg) ->
            Triple(seg.startMinutes, seg.endMinutes, seg.passageMode)
        }

        return grouped.map { (key, entries) ->
            SplitSchedule(
                startTotalMinutes = key.first,
                endTotalMinutes = key.second,
                days = entries.map { it.first }.toSet(),
                passageMode = key.third
            )
        }
    }

    private fun Time?.toTotalMinutes(): Int {
        if (this == null) return 0
        return Dates.extractHours(this) * 60 + Dates.extractMinutes(this)
    }
}

/*
 * Unit tests for ScheduleOverlapSplitter.splitSchedules. It takes access schedule elements and
 * door-mode elements and returns SplitSchedule segments made of start minute, stop minute, day set
 * and passage mode. The helpers build SchedElements from HH:mm strings and compare results as
 * sets, so the order of segments never matters.
 */
package z9.drivers.dormakaba.eplex

import java.sql.Time
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.ScheduleOverlapSplitter.SplitSchedule
import z9.drivers.dormakaba.eplex.api.om.PassageModes
import z9.om.dev.types.DoorModeType
import z9.om.sched.SchedDay
import z9.om.sched.SchedDay.FRI
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.TUES
import z9.om.sched.SchedElement

class ScheduleOverlapSplitterTest {
    private val splitter = ScheduleOverlapSplitter(Domain2DormakabaEplex("test "))

    /**
     * Time.valueOf needs hh:mm:ss, so seconds are appended; "08:00" becomes 08:00:00.
     */
    private fun elem(start: String, stop: String, vararg days: SchedDay) = SchedElement().apply {
        this.start = Time.valueOf("$start:00")
        this.stop = Time.valueOf("$stop:00")
        schedDays = days.toMutableSet()
    }

    /**
     * Modes default to none. The result is turned into a set, so duplicate segments collapse and
     * order is ignored.
     */
    private fun split(access: List<SchedElement>, modes: List<Pair<SchedElement, DoorModeType>> = emptyList()) =
        splitter.splitSchedules(access, modes).toSet()

    @Test
    fun `access only gives the default passage mode`() {
        // Times are minutes from midnight: 08:00 is 8 * 60 = 480 and 17:00 is 1020. Access alone
        // gets V0.
        assertEquals(setOf(SplitSchedule(8 * 60, 17 * 60, setOf(MON), PassageModes.V0)),
            split(listOf(elem("08:00", "17:00", MON))))
    }

    @Test
    fun `mode only takes the passage mode of the mode`() {
        assertEquals(setOf(SplitSchedule(9 * 60, 10 * 60, setOf(TUES), PassageModes.V1)),
            split(emptyList(), listOf(elem("09:00", "10:00", TUES) to DoorModeType.STATIC_STATE_UNLOCKED)))
    }

    @Test
    fun `access covered by a mode is split around the mode`() {
        // A 12:00 to 13:00 mode inside 08:00 to 17:00 on the same day cuts the access into
        // 480-720, 720-780 and 780-1020. The middle segment takes the mode's passage mode.
        val result = split(listOf(elem("08:00", "17:00", MON)),
            listOf(elem("12:00", "13:00", MON) to DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY))
        assertEquals(setOf(
            SplitSchedule(8 * 60, 12 * 60, setOf(MON), PassageModes.V0),
            SplitSchedule(12 * 60, 13 * 60, setOf(MON), PassageModes.V2),
            SplitSchedule(13 * 60, 17 * 60, setOf(MON), PassageModes.V0),
        ), result)
    }

    @Test
    fun `equal segments on different days are merged, others kept apart`() {
        // Monday and Friday share 480-720 and merge into one segment with both days. Tuesday ends
        // at 780 and stays separate.
        val result = split(listOf(elem("08:00", "12:00", MON), elem("08:00", "12:00", FRI), elem("08:00", "13:00", TUES)))
        assertEquals(setOf(
            SplitSchedule(8 * 60, 12 * 60, setOf(MON, FRI), PassageModes.V0),
            SplitSchedule(8 * 60, 13 * 60, setOf(TUES), PassageModes.V0),
        ), result)
    }
}

package z9.drivers.dormakaba.eplex

import java.math.BigInteger
import java.sql.Time
import java.time.LocalDate
import java.time.MonthDay
import java.util.Date
import java.util.UUID
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.PassageModes
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.om.sched.DoorAccessPrivElement
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedDay.FRI
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.SAT
import z9.om.sched.SchedElement
import z9.om.sched.ScheduledDoorModePolicy
import z9.om.sync.SyncObjType

/** The door driver's jobs through DormakabaEPlexDriver.run; the lock configuration the ePlex stand-in received is the result. */
class DoorDriverTest {
    private val lock1 = UUID.fromString("10c40001-0000-4000-8000-000000000001")
    private val lock2 = UUID.fromString("10c40001-0000-4000-8000-000000000002")

    /**
     * Null until the lock has been imported as a door.
     */
    private fun TestPlatform.door(lock: UUID) = query("from Door where externalId = '$lock'", Door::class.java).firstOrNull()
    /**
     * Null until both the door and the driver's state for it exist.
     */
    private fun TestPlatform.state(lock: UUID) = door(lock)?.let { driver.doorDriver.findDoorStateByUnid(it.unid) }

    /** Imports the locks and waits until lock 1's door is connected. */
    private fun TestPlatform.imported(): Door {
        addController()
        start()
        awaitTrue { state(lock1)?.connected == true }
        // The door is present once its state has been found.
        return door(lock1)!!
    }

    private val log = StandInLog()

    @AfterEach
    fun close() = log.close()

    private fun TestPlatform.awaitConfig(condition: (LockSettingsDto) -> Boolean): LockSettingsDto {
        // Waits up to 40 s for lock 1's logged settings to satisfy condition, then reads the log
        // again, which by then may hold a newer configuration.
        driver.onDbChanges(emptyList())
        awaitTrue(40_000) { log.lockConfiguration(lock1)?.let(condition) == true }
        return log.lockConfiguration(lock1)!!
    }

    /**
     * An access schedule when mode is null, else a door-mode schedule with a policy for door.
     * Times are given as HH:mm and get seconds appended, and the account is null without a door.
     */
    private fun Session.sched(start: String, stop: String, vararg days: SchedDay, mode: DoorModeType? = null, door: Door? = null) =
        Sched().apply {
            account = door?.account
            uses.accessOnly = mode == null
            uses.doorModeOnly = mode != null
            elements.add(SchedElement().also {
                it.sched = this; it.start = Time.valueOf("$start:00"); it.stop = Time.valueOf("$stop:00"); it.schedDays = days.toMutableSet()
            })
            if (mode != null) scheduledDoorModePolicies.add(ScheduledDoorModePolicy().also { it.sched = this; it.door = door; it.doorModeType = mode })
            save(this)
        }

    /**
     * Its single element points at the DevGroup, or else at dev cast to Door, so any other device
     * type throws.
     */
    private fun Session.priv(dev: Dev, sched: Sched? = null, admin: Boolean = false) = DoorAccessPriv().apply {
        account = dev.account
        doorAccessModifiers.administrator = admin
        elements.add(DoorAccessPrivElement().also { it.priv = this; it.sched = sched; if (dev is DevGroup) it.devGroup = dev else it.door = dev as Door })
        save(this)
    }

    private fun Session.group(door: Door) = DevGroup().apply { name = "group"; account = door.account; members.add(door); save(this) }

    /**
     * privs must not be empty, since the holder's account comes from the first. A null num leaves
     * the card without a number, and setup runs before the save.
     */
    private fun Session.cred(num: Long?, vararg privs: DoorAccessPriv, holderEnabled: Boolean = true, setup: Cred.() -> Unit = {}): Cred {
        val holder = CredHolder().apply { account = privs[0].account; enabled = holderEnabled; doorAccessPrivs.addAll(privs); save(this) }
        return Cred().apply {
            account = holder.account; credHolder = holder; enabled = true; lifecycle = CredLifecycle.ACTIVE
            cardPin = CardPin().also { it.credNum = num?.let(BigInteger::valueOf) }
            setup()
            save(this)
        }
    }

    /**
     * Keys by hex; a later credential with the same hex replaces an earlier one, and a null list
     * gives an empty map.
     */
    private fun LockSettingsDto.byHex() = lockCredentials.orEmpty().associateBy { it.hex }

    @Test
    fun `a door is connected once its integration controller is online, with the lock id of its external id`() {
        TestPlatform().use { p ->
            val ctrl = p.addController(password = "wrong")
            val door = p.tx { s ->
                val gw = Controller().apply {
                    name = "gw"; isEnabled = true; devPlatform = DevPlatform.DORMAKABA_EPLEX; devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY
                    externalId = "9a7e0001-0000-4000-8000-000000000001"; physicalParent = ctrl; account = p.account; s.save(this)
                }
                Door().apply {
                    name = "lock 1"; isEnabled = true; devPlatform = DevPlatform.DORMAKABA_EPLEX; devMod = DevMod.DOOR_DORMAKABA_EPLEX
                    externalId = lock1.toString(); physicalParent = gw; account = p.account; s.save(this)
                }
            }
            p.start()
            awaitTrue { p.driver.findControllerStateByUnid(ctrl.unid) != null }
            // 60 checks 100 ms apart, about 6 s, during which the door must never count as
            // connected.
            repeat(60) { // two passes: claimed, but the controller is offline
                assertTrue(p.driver.doorDriver.findDoorStateByUnid(door.unid)?.connected != true)
                Thread.sleep(100)
            }
            // With the right password both locks connect; lock 2 arrives through import, since
            // only lock 1 was made here.
            p.tx { s -> s.get(Controller::class.java, ctrl.unid).password = SECRET }
            awaitTrue { p.state(lock1)?.connected == true && p.state(lock2)?.connected == true }
            assertEquals(lock1, (p.state(lock1)!!.ext as DormakabaEPlexDoorStateExtension).lockId)
        }
    }

    @Test
    fun `creds with access reach the lock once it has a master, others do not, changes re-sync`() {
        TestPlatform().use { p ->
            val door = p.imported()
            val effective = Date(1_700_000_000_000)
            val (guest, later, guestPriv) = p.tx { s ->
                val sched = s.sched("08:00", "17:00", MON, FRI, door = door)
                val guestPriv = s.priv(s.group(door), sched)
                // The master comes from an administrator priv on the door itself, with no schedule
                // and the lockdown exemption, and is valid from effective.
                s.cred(0xABCDEF, s.priv(door, admin = true).apply { doorAccessModifiers.emergencyStaticStateLockedExempt = true }) {
                    this.effective = effective; expires = Date(4_000_000_000_000)
                }
                // The guest reaches the door only through the group, within the weekday schedule.
                val guest = s.cred(0xC0FFEE, guestPriv)
                s.cred(1, s.priv(p.door(lock2)!!))                                            // no access to lock 1
                s.cred(2, guestPriv) { expires = Date(System.currentTimeMillis() - 60_000) }  // expired
                s.cred(3, guestPriv) { enabled = false }                                      // disabled
                s.cred(4, guestPriv) { lifecycle = CredLifecycle.COMMAND_CODE }               // PIN-only
                s.cred(null, guestPriv)                                                       // no card
                Triple(guest, s.cred(5, guestPriv, holderEnabled = false), guestPriv)     // holder disabled
            }
            // The weekday schedule becomes lock schedule 1.
            val first = p.awaitConfig { it.byHex()["0000000000c0ffee"]?.accessSchedules == listOf(1) }
            assertEquals(setOf("0000000000abcdef", "0000000000c0ffee"), first.byHex().keys)
            val master = first.byHex()["0000000000abcdef"]!!
            // Administrator gives V5, the exemption gives lockdown access, and the priv without a
            // schedule ends up as schedule 16.
            assertEquals(listOf(UserTypes.V5, true, listOf(16)), listOf(master.type, master.lockdownAccess, master.accessSchedules))
            assertEquals(effective.toInstant(), master.validFrom.toInstant())
            assertEquals(UserTypes.V2, first.byHex()["0000000000c0ffee"]!!.type)
            val tracker = p.state(lock1)!!.syncStateTracker
            // No credential may use the reserved master id, and each one's id must appear as a
            // remote tag in the lock's sync tracker.
            first.lockCredentials!!.forEach { c: LockCredentialDto ->
                assertNotEquals(DormakabaEPlexDoorDriver.RESERVED_MASTER_CREDENTIAL_ID, c.id)
                assertTrue(tracker.elements(SyncObjType.CRED).any { it.remoteTag == c.id.toString() })
            }

            // a DoorAccessPriv and a CredHolder change re-sync their creds
            p.tx { s ->
                s.get(DoorAccessPriv::class.java, guestPriv.unid).doorAccessModifiers.emergencyStaticStateLockedExempt = true
                s.get(CredHolder::class.java, later.credHolder.unid).enabled = true
            }
            // The guest's priv now carries the exemption, and the now enabled holder of cred 5
            // puts hex 0000000000000005 on the lock.
            p.awaitConfig { it.byHex()["0000000000c0ffee"]?.lockdownAccess == true && it.byHex().containsKey("0000000000000005") }

            // a deleted cred and one whose holder is disabled leave the lock
            p.tx { s ->
                s.delete(s.get(Cred::class.java, guest.unid))
                s.get(CredHolder::class.java, later.credHolder.unid).enabled = false
            }
            p.awaitConfig { it.byHex().keys == setOf("0000000000abcdef") }
        }
    }

    @Test
    fun `access and door-mode schedules are split and the creds' schedule numbers follow`() {
        TestPlatform().use { p ->
            val door = p.imported()
            val sat = p.tx { s ->
                val weekdays = s.sched("08:00", "17:00", MON, FRI, door = door)
                val sat = s.sched("10:00", "12:00", SAT, door = door)
                s.sched("12:00", "13:00", MON, FRI, mode = DoorModeType.STATIC_STATE_UNLOCKED, door = door)
                s.priv(p.door(lock2)!!, s.sched("06:00", "07:00", MON, door = door))           // another lock's
                s.cred(0xABCDEF, s.priv(door, admin = true))
                s.cred(0xC0FFEE, s.priv(door, weekdays), s.priv(s.group(door), sat))
                sat
            }
            // Each lock schedule as its minutes, Saturday flag and passage mode, ignoring numbers
            // and the other days.
            fun LockSettingsDto.split() = lockSchedules.orEmpty().map { listOf(it.startTotalMinutes, it.endTotalMinutes, it.saturday, it.passageMode) }.toSet()
            // The guest's sorted schedule numbers must equal every lock schedule's number in list
            // order, the door-mode piece included.
            fun LockSettingsDto.guestFollows() = byHex()["0000000000c0ffee"]?.accessSchedules?.sorted() == lockSchedules.orEmpty().map { it.number }
            val first = p.awaitConfig { it.lockSchedules?.size == 4 && it.guestFollows() }
            // 08:00 to 17:00 splits around the 12:00 to 13:00 unlocked window into 480-720,
            // 720-780 in V1 and 780-1020, plus Saturday 600-720. Lock 2's 06:00 to 07:00 schedule
            // is absent.
            assertEquals(setOf(listOf(480, 720, false, PassageModes.V0), listOf(720, 780, false, PassageModes.V1),
                listOf(780, 1020, false, PassageModes.V0), listOf(600, 720, true, PassageModes.V0)), first.split())

            p.tx { s ->
                val sched = s.get(Sched::class.java, sat.unid)
                // Each priv element using the schedule is taken out of its priv and deleted before
                // the schedule itself.
                sched.doorAccessPrivElements.forEach { it.priv.elements.remove(it); s.delete(it) }
                s.delete(sched)
            }
            val second = p.awaitConfig { it.lockSchedules?.size == 3 && it.guestFollows() }
            // Without the Saturday schedule, no piece is left with saturday set.
            assertTrue(second.split().none { it[2] == true })
        }
    }

    @Test
    fun `the account's holiday calendar becomes the lock's holidays`() {
        TestPlatform().use { p ->
            val door = p.imported()
            // Dates are relative to today, so the past, future and repeat cases hold on any day
            // the test runs.
            val today = LocalDate.now()
            p.tx { s ->
                s.cred(0xABCDEF, s.priv(door, admin = true))
                val cal = HolCal().apply { account = p.account; s.save(this) }
                fun hol(date: LocalDate, setup: Hol.() -> Unit = {}) = Hol().apply {
                    account = p.account; holCal = cal; this.date = java.sql.Date.valueOf(date); numDays = 1; setup(); s.save(this)
                }
                hol(today.plusDays(5))                                                        // one-off
                hol(today.plusDays(6)) { numDays = 3 }                                        // multi-day
                hol(today.plusDays(7)) { preserveSchedDay = true }                            // left out
                hol(today.minusDays(10))                                                      // past
                hol(today.plusDays(8).minusYears(1)) { repeat = true; numYearsRepeat = 1 }    // last one next to today
                (9..12L).forEach { hol(today.plusDays(it).minusYears(2)) { repeat = true } }  // 4 x 11 years, capped
            }
            // Exactly 32 holidays, fewer than the 47 the entries would give uncapped: three single
            // ones plus 4 × 11.
            val hols = p.awaitConfig { it.lockHolidays?.size == 32 }.lockHolidays!!.map { it.startDate.toLocalDate() to it.endDate.toLocalDate() }
            assertTrue(hols.contains(today.plusDays(5) to today.plusDays(5)))
            // The 3-day holiday is one entry from today + 6 to today + 8.
            assertTrue(hols.contains(today.plusDays(6) to today.plusDays(8)))
            // Starts that share the month and day of date, in list order.
            fun on(date: LocalDate) = hols.map { it.first }.filter { MonthDay.from(it) == MonthDay.from(date) }
            // The holiday from last year that repeats once appears only in its next year.
            assertEquals(listOf(today.plusDays(8)), on(today.plusDays(8)))
            // Neither the preserveSchedDay holiday nor any holiday starting before yesterday is
            // sent.
            assertTrue(hols.none { it.first == today.plusDays(7) || it.first.isBefore(today.minusDays(1)) })
            // The first six starts with the month and day of today + 9 are this year's and the
            // five after it, in ascending order.
            assertEquals((0..5).map { today.plusDays(9).plusYears(it.toLong()) }, on(today.plusDays(9)).take(6))
        }
    }
}

// Door mode changes the platform hands to the driver, as the ePlex stand-in's lock state shows them.
package z9.drivers.dormakaba.eplex

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import platformstandin.doorModeParams
import z9.db.SessionHolder
import z9.drivers.DoorOfflineException
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.om.dev.DevMod
import z9.om.dev.types.Door

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DoorModeChangeTest {
    private val platform = TestPlatform()
    private val controller = platform.addController()
    private val client = HttpClient(CIO)
    private val api = DormakabaEPlexApi(client, "http://127.0.0.1:${platform.eplex.port}", CLIENT_ID, SECRET, "")
    private val door: Door

    /**
     * Runs after the fields above. It starts the platform, waits up to 60 s for a door to be
     * imported, takes the first, then waits for that door to connect.
     */
    init {
        platform.start()
        awaitTrue(60_000) { platform.query("from Door", Door::class.java).isNotEmpty() }
        door = platform.query("from Door", Door::class.java).first()
        awaitTrue(60_000) { platform.driver.doorDriver.findDoorStateByUnid(door.unid)?.connected == true }
    }

    @AfterAll fun close() { client.close(); platform.close() }

    /**
     * Each test starts from reset, since the shared door keeps whatever mode the last test left.
     */
    @BeforeEach fun reset() = mode("reset")

    private fun mode(mode: String) = platform.driver.doorModeChange(SessionHolder(), door, doorModeParams(mode))

    /** emergencyLockdown, emergencyPassage, lockout, remote passage of the door's lock at the ePlex stand-in. */
    private fun lock() = api.lockStatus(UUID.fromString(door.externalId), CommandBaseDto(9))
        .run { listOf(emergencyLockdown, emergencyPassage, lockoutState, unlockedRemotePassageMode) }

    @Test
    fun `reset to default cancels the lockdown`() {
        mode("unlocked")
        mode("emergency-locked")
        mode("reset")
        // Reset clears the lockdown and leaves none of the four flags set.
        assertEquals(listOf(false, false, false, false), lock())
    }

    @Test
    fun `emergency modes send Lockdown and EmergencyPassage`() {
        mode("emergency-locked")
        assertEquals(listOf(true, false, false, false), lock())
        mode("emergency-unlocked")
        assertEquals(listOf(false, true, false, false), lock())
    }

    @Test
    fun `static modes cancel the lockdown, then Lock or Unlock`() {
        mode("emergency-locked")
        mode("locked")
        // Static locked after an emergency lockdown ends as lockout only, and unlocked after
        // emergency passage ends as remote passage only.
        assertEquals(listOf(false, false, true, false), lock())
        mode("emergency-unlocked")
        mode("unlocked")
        assertEquals(listOf(false, false, false, true), lock())
    }

    @Test
    fun `other modes and non-door devices go to the base`() {
        mode("emergency-locked")
        // An unknown mode throws UnsupportedOperationException, as does a locked mode for the
        // controller, and neither undoes the lockdown.
        assertThrows<UnsupportedOperationException> { mode("other") }
        assertThrows<UnsupportedOperationException> {
            platform.driver.doorModeChange(SessionHolder(), controller, doorModeParams("locked"))
        }
        assertEquals(listOf(true, false, false, false), lock())
    }

    @Test
    fun `a door without door state is offline`() {
        // Saved as a new door with no external id, so the driver holds no state for it.
        val other = platform.tx { s -> Door().apply { name = "no state"; devMod = DevMod.DOOR_DORMAKABA_EPLEX; s.save(this) } }
        assertThrows<DoorOfflineException> { platform.driver.doorModeChange(SessionHolder(), other, doorModeParams("reset")) }
    }
}

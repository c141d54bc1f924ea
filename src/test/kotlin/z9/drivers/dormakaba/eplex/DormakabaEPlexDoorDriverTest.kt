/*
 * Tests normalizeCredentials on plain lists. The result is sorted by hex and keeps one credential
 * per hex and at most one V5 master. It throws SkipDomainObjectException when a required master is
 * missing.
 */
package z9.drivers.dormakaba.eplex

import java.time.OffsetDateTime
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.SkipDomainObjectException
import z9.drivers.dormakaba.eplex.DormakabaEPlexDoorDriver.Companion.normalizeCredentials
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.drivers.dormakaba.eplex.api.om.UserTypes.V0
import z9.drivers.dormakaba.eplex.api.om.UserTypes.V5

class DormakabaEPlexDoorDriverTest {
    private val lock = UUID.randomUUID()
    private val now = OffsetDateTime.now()

    private fun cred(id: Int, hex: String, type: UserTypes) = LockCredentialDto(id, hex, type, now, now.plusDays(1), false)

    /** id -> type of the normalized list, in order. */
    private fun normalize(vararg creds: LockCredentialDto, requireMaster: Boolean = true) =
        normalizeCredentials("", lock, creds.toList(), requireMaster)!!.map { it.id to it.type }

    @Test
    fun `duplicate hex is dropped`() {
        // The two AA entries become one, id 1.
        assertEquals(listOf(1 to V0, 3 to V5),
            normalize(cred(1, "AA", V0), cred(3, "BB", V5), cred(2, "AA", V0)))
    }

    @Test
    fun `first master in hex order is kept, other masters demoted`() {
        // Sorted by hex, AA's id 2 stays master, and ids 3 and 1 become V0.
        assertEquals(listOf(2 to V5, 3 to V0, 1 to V0),
            normalize(cred(1, "CC", V5), cred(2, "AA", V5), cred(3, "BB", V5)))
    }

    @Test
    fun `reserved master id is demoted and does not count as the master`() {
        // The reserved id stays but loses V5, so id 5, though later by hex, becomes the master.
        assertEquals(listOf(DormakabaEPlexDoorDriver.RESERVED_MASTER_CREDENTIAL_ID to V0, 5 to V5),
            normalize(cred(12345678, "AA", V5), cred(5, "BB", V5)))
    }

    @Test
    fun `no master throws only when a master is required, an empty list is sent as it is`() {
        // The only V5 holds the reserved id, so no master is left.
        assertThrows<SkipDomainObjectException> { normalize(cred(12345678, "AA", V5), cred(1, "BB", V0)) }
        assertEquals(listOf(1 to V0), normalize(cred(1, "BB", V0), requireMaster = false))
        assertEquals(emptyList<Any>(), normalize())
    }
}

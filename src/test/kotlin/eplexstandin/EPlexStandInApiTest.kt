// Stand-in for the dormakaba ePlex OEM server: DormakabaEPlexApi against it.
package eplexstandin

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import z9.drivers.dormakaba.eplex.StandInLog
import z9.drivers.dormakaba.eplex.freePort
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiInvocationException
import z9.drivers.dormakaba.eplex.api.om.FunctionTypes
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.webserver.HttpStatusCodeException

class EPlexStandInApiTest {
    /**
     * Read from a path relative to the working directory; the tests need at least one site holding
     * a gateway with a lock.
     */
    private val seed = Seed.read(File("stubs/eplex-seed.json"))
    private val lock1 = seed.sites[0].gateways[0].locks[0].id

    @TempDir lateinit var certDir: File
    private val log = StandInLog()
    private val client = HttpClient(CIO)
    private val standIn by lazy { EPlexStandIn.start(0, seed, certDir) }

    @AfterEach fun stop() { standIn.stop(); client.close(); log.close() }

    private fun api(secret: String = seed.clientSecret, port: Int = standIn.port) =
        DormakabaEPlexApi(client, "http://127.0.0.1:$port", seed.clientId, secret, "[test] ")

    /**
     * Passes only if call throws HttpStatusCodeException, then compares that exception's status
     * with expected.
     */
    private fun assertStatus(expected: Int, call: () -> Unit) = assertEquals(expected, assertThrows<HttpStatusCodeException> { call() }.status)

    @Test fun `a created site is listed, a lock's configuration is logged`() {
        val created = api().createSite()
        assertEquals(seed.sites.map { it.id } + created.id, api().listSites().map { it.id })
        val settings = LockSettingsDto(63, "Lobby", FunctionTypes.V1, 5, 3, 10, 0, 30)
        api().lockConfigure(lock1, settings)
        assertEquals(settings, log.lockConfiguration(lock1))
    }

    @Test fun `wrong secret is 401, an unknown id 404, no server an invocation error`() {
        assertStatus(401) { api("wrong-secret").listSites() }
        assertStatus(404) { api().getGateway(UUID.randomUUID()) }
        // Nothing listens on a port from freePort(), so the call fails before any HTTP status
        // exists.
        assertThrows<DormakabaEPlexApiInvocationException> { api(port = freePort()).listSites() }
    }
}

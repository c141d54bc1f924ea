package z9.drivers.dormakaba.eplex

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

class IntegrationDriverTest {
    private val site1 = "5a1e0001-0000-4000-8000-000000000001"
    private val gw1 = "9a7e0001-0000-4000-8000-000000000001"
    private val gw2 = "9a7e0002-0000-4000-8000-000000000002"
    private val platforms = mutableListOf<TestPlatform>()

    private val log = StandInLog()

    @AfterEach
    fun close() {
        platforms.forEach { it.close() }
        log.close()
    }

    private fun platform(settings: Map<String, String> = emptyMap()) = TestPlatform(settings).also { platforms += it }
    private fun requests(method: String, path: String) = log.requests(method, path)
    /**
     * Re-read from the database on each call, so the current comm state is seen.
     */
    private fun ctrl(p: TestPlatform, unid: Int) = p.query("from Controller where unid = $unid", Controller::class.java).single()
    private fun awaitState(p: TestPlatform, c: Controller, state: CommState) = awaitTrue { ctrl(p, c.unid).commState == state }
    private fun gateways(p: TestPlatform) =
        p.query("from Controller where devMod = '${DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY}'", Controller::class.java)
    private fun api(p: TestPlatform) = DormakabaEPlexApi(HttpClient(CIO), "http://127.0.0.1:${p.eplex.port}", CLIENT_ID, SECRET)
    /**
     * Client ids from the broker's "New client connected" lines, in log order and with repeats.
     */
    private fun mqttClients(p: TestPlatform) =
        Regex("New client connected from \\S+ as (\\S+) ").findAll(File(p.certDir, "mosquitto.log").readText()).map { it.groupValues[1] }.toList()
    /**
     * True once the broker has logged the client's disconnect.
     */
    private fun disconnected(p: TestPlatform, clientId: String) = File(p.certDir, "mosquitto.log").readText().contains("Client $clientId disconnected")

    @Test
    fun `controller connects, goes online, imports sites gateways and locks, and listens on MQTT over TLS`() {
        val p = platform()
        // A site already linked to site1 must keep its unid and its name through the import.
        val kept = p.tx { s -> Site().apply { name = "mine"; externalId = site1; account = p.account; s.save(this) } }
        val c = p.addController()
        p.start()
        awaitState(p, c, CommState.ONLINE)
        assertEquals(CommEncryptionState.UNENCRYPTED, ctrl(p, c.unid).commEncryptionState)
        assertEquals(1, p.query("from Evt where evtCode = '${EvtCode.CONTROLLER_ONLINE}' and dev.unid = ${c.unid}", Evt::class.java).size)
        // Connecting also loads the audit types into the controller's state extension.
        assertTrue((p.driver.findControllerStateByUnid(c.unid).ext as DormakabaEPlexControllerExt).auditTypeByValue.isNotEmpty())
        awaitTrue { p.query("from Door", Door::class.java).size == 4 }
        val sites = p.query("from Site", Site::class.java)
        assertEquals(2, sites.size)
        assertEquals("mine", sites.single { it.externalId == site1 }.name)
        assertEquals(kept.unid, sites.single { it.externalId == site1 }.unid)
        assertEquals(setOf(gw1, gw2), gateways(p).map { it.externalId }.toSet())
        gateways(p).forEach { assertEquals(c.unid, it.physicalParent.unid); assertEquals(p.account.unid, it.account.unid) }
        val doors = p.query("from Door", Door::class.java)
        // Four locks over both gateways; their serial numbers are not unique across the import.
        assertEquals(listOf("1", "1", "2", "3"), doors.map { it.serialNum }.sorted())
        doors.forEach { assertEquals(DevMod.DOOR_DORMAKABA_EPLEX, it.devMod); assertEquals(DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY, (it.physicalParent as Controller).devMod) }
        assertEquals(1, mqttClients(p).size)
        // A Status message on the gateway's topic brings that gateway online.
        p.broker.publish("Gateway/$gw1/Status", "{}")
        awaitTrue { gateways(p).single { it.externalId == gw1 }.commState == CommState.ONLINE }

        val added = UUID.randomUUID()
        api(p).createGateway(GatewayDto(added, UUID.fromString(site1), 0, "00:17:7A:09:00:09", online = true, readyToProgram = true, joinOn = false))
        awaitTrue { gateways(p).any { it.externalId == added.toString() } }
        // The added gateway brings no locks, so the door count stays at 4.
        assertEquals(4, p.query("from Door", Door::class.java).size)
    }

    @Test
    fun `wrong password stays offline and is retried each pass`() {
        val p = platform()
        val c = p.addController(password = "wrong")
        p.start()
        awaitState(p, c, CommState.OFFLINE)
        assertEquals(CommOfflineReason.GENERIC, ctrl(p, c.unid).commOfflineReason)
        // At least two GET Sites requests within 15 s show the login is retried while the
        // controller stays offline.
        awaitTrue(15_000) { requests("GET", "Sites") >= 2 }
        assertEquals(CommState.OFFLINE, ctrl(p, c.unid).commState)
        // No MQTT client connects while the controller is offline.
        assertTrue(mqttClients(p).isEmpty())
    }

    @Test
    fun `ePlex server down is offline with NETWORK, online once it is up`() {
        val p = platform()
        val port = freePort()
        val c = p.addController(port = port)
        p.start()
        awaitState(p, c, CommState.OFFLINE)
        assertEquals(CommOfflineReason.NETWORK, ctrl(p, c.unid).commOfflineReason)
        p.restartEplex(port)
        awaitState(p, c, CommState.ONLINE)
        awaitTrue { gateways(p).size == 2 }
    }

    @Test
    fun `shared API down at start connects on retry and imports only the account's sites`() {
        val port = freePort()
        // The API comes from the driver settings and the controller has no address. Only site1
        // belongs to the account, so one gateway and its three doors are imported.
        val p = platform(mapOf("apiUrl" to "http://127.0.0.1:$port", "apiClientId" to CLIENT_ID, "apiClientSecret" to SECRET))
        p.tx { s -> Site().apply { name = "mine"; externalId = site1; account = p.account; s.save(this) } }
        val c = p.addController(address = null)
        p.start()
        awaitState(p, c, CommState.OFFLINE)
        assertEquals(CommOfflineReason.NETWORK, ctrl(p, c.unid).commOfflineReason)
        p.restartEplex(port)
        awaitTrue(45_000) { ctrl(p, c.unid).commState == CommState.ONLINE } // the retry comes after 30 s
        awaitTrue { p.query("from Door", Door::class.java).size == 3 }
        assertEquals(listOf(gw1), gateways(p).map { it.externalId })
        assertEquals(1, p.query("from Site", Site::class.java).size)
        assertEquals(1, mqttClients(p).size)
        p.broker.publish("Gateway/$gw1/Status", "{}")
        awaitTrue { gateways(p).single().commState == CommState.ONLINE }
    }

    @Test
    fun `a new Site is created on ePlex and gets its externalId, deleting it deletes it there`() {
        val p = platform()
        p.addController()
        val site = p.tx { s -> Site().apply { name = "new"; account = p.account; s.save(this) } }
        p.start()
        // externalId is set once the site exists on ePlex.
        awaitTrue { p.query("from Site where unid = ${site.unid}", Site::class.java).single().externalId != null }
        val id = p.query("from Site where unid = ${site.unid}", Site::class.java).single().externalId
        assertTrue(api(p).listSites().any { it.id.toString() == id })
        p.tx { s -> s.delete(s.get(Site::class.java, site.unid)) }
        awaitTrue { api(p).listSites().none { it.id.toString() == id } }
        assertEquals(2, api(p).listSites().size)
    }

    @Test
    fun `gateway time sync sets the drifting gateway's clock once, skips offline gateways`() {
        val p = platform()
        val offline = UUID.randomUUID()
        // A gateway that reports offline, made before the driver starts.
        api(p).createGateway(GatewayDto(offline, UUID.fromString(site1), 0, "00:17:7A:09:00:08", online = false, readyToProgram = true, joinOn = false))
        val c = p.addController()
        p.start()
        awaitState(p, c, CommState.ONLINE)
        awaitTrue { requests("POST", "Gateways/$gw2/SetDateTime") == 1 }
        val passes = requests("GET", "Sites")
        // Triggers passes until at least two more GET Sites requests have been made, so any
        // repeated Status or SetDateTime call would be counted.
        awaitTrue { p.driver.onDbChanges(emptyList()); Thread.sleep(300); requests("GET", "Sites") >= passes + 2 }
        assertEquals(1, requests("POST", "Gateways/$gw1/Status"))
        assertEquals(1, requests("POST", "Gateways/$gw2/Status"))
        assertEquals(0, requests("POST", "Gateways/$gw1/SetDateTime"))
        // Only gw2 drifts, so only gw2 gets its clock set, and only once.
        assertEquals(1, requests("POST", "Gateways/$gw2/SetDateTime"))
        // The path is a pattern: no POST at all reaches the offline gateway.
        assertEquals(0, requests("POST", "Gateways/$offline/.*"))
    }

    @Test
    fun `stop ends the threads and disconnects MQTT, a removed controller's client is disconnected`() {
        val p = platform()
        val a = p.addController()
        val b = p.addController()
        p.start()
        awaitState(p, a, CommState.ONLINE)
        awaitState(p, b, CommState.ONLINE)
        // Each controller's MQTT client id ends with -<unid>.
        val (clientA, clientB) = listOf(a, b).map { c -> mqttClients(p).single { it.endsWith("-${c.unid}") } }
        // Disabling controller a disconnects only its own client.
        p.tx { s -> s.get(Controller::class.java, a.unid).apply { isEnabled = false; s.update(this) } }
        awaitTrue { disconnected(p, clientA) }
        assertTrue(!disconnected(p, clientB))
        val threads = p.driver.threads!!
        assertTrue(threads.isNotEmpty())
        p.driver.stop()
        p.driver.join(10_000)
        // After stop and a join of up to 10 s, every thread must be dead, and b's client must then
        // be disconnected.
        assertTrue(threads.none { it.isAlive })
        awaitTrue(5_000) { disconnected(p, clientB) }
    }
}

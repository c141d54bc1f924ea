// Stand-in for the dormakaba ePlex OEM server: DormakabaEPlexApi against it, one test per API group.
package eplexstandin

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.StringWriter
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.OffsetDateTime
import java.util.UUID
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiInvocationException
import z9.drivers.dormakaba.eplex.api.om.ChangeChannelCommandDto
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.drivers.dormakaba.eplex.api.om.DeviceType
import z9.drivers.dormakaba.eplex.api.om.FirmwareType
import z9.drivers.dormakaba.eplex.api.om.FirmwareUpdateCommandDto
import z9.drivers.dormakaba.eplex.api.om.FunctionTypes
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.JoinOnCommandDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.RequestAuditsCommandDto
import z9.webserver.HttpStatusCodeException

class EPlexStandInApiTest {
    private val seed = Seed.read(File("stubs/eplex-seed.json"))
    private val site1 = seed.sites[0].id
    private val site2 = seed.sites[1].id
    private val gw1 = seed.sites[0].gateways[0]
    private val gw2 = seed.sites[1].gateways[0]
    private val lock1 = gw1.locks[0].id
    private val lock3 = gw1.locks[2].id
    private val router = gw1.routers[0].id
    private fun cmd(id: Int) = CommandBaseDto(id)

    @TempDir lateinit var certDir: File
    private lateinit var standIn: EPlexStandIn
    private val client = HttpClient(CIO)
    private lateinit var api: DormakabaEPlexApi

    @BeforeEach fun start() {
        standIn = EPlexStandIn.start(0, seed, certDir)
        api = api(seed.clientSecret)
    }

    @AfterEach fun stop() { standIn.stop(); client.close() }

    private fun api(secret: String, port: Int = standIn.port) =
        DormakabaEPlexApi(client, "http://127.0.0.1:$port", seed.clientId, secret, "[test] ")

    private fun assertStatus(expected: Int, call: () -> Unit) = assertEquals(expected, assertThrows<HttpStatusCodeException> { call() }.status)

    @Test fun sites() {
        assertEquals(listOf(site1, site2), api.listSites().map { it.id })
        val created = api.createSite()
        assertFalse(created.id in listOf(site1, site2))
        assertEquals(created, api.getSite(created.id))
        assertEquals(3, api.listSites().size)
        assertEquals(listOf(gw1.id), api.getSiteGateways(site1).map { it.id })
        api.deleteSite(created.id)
        assertStatus(404) { api.getSite(created.id) }
    }

    @Test fun gatewaysAndTheirCommands() {
        assertEquals(gw1.mac, api.getGateway(gw1.id).mac)
        assertEquals(gw2.id, api.getGatewayByMac("00177a020002").id)
        val newId = UUID.randomUUID()
        val created = api.createGateway(GatewayDto(newId, site2, 0, "00:17:7A:03:00:03", true, true, false))
        assertEquals(3, created.number)
        assertEquals(listOf(gw2.id, newId), api.getSiteGateways(site2).map { it.id })
        api.deleteGateway(newId)
        assertStatus(404) { api.getGateway(newId) }

        assertEquals(3, api.getGatewayLocks(gw1.id).size)
        assertEquals(listOf(lock3), api.getGatewayLocksPendingAcceptance(gw1.id).map { it.id })
        assertEquals(listOf(router), api.getGatewayRouters(gw1.id).map { it.id })
        assertEquals(11, api.gatewayJoinOn(gw1.id, JoinOnCommandDto(11, 60)).commandId)
        assertTrue(api.getGateway(gw1.id).joinOn)
        api.gatewayJoinOff(gw1.id, cmd(12))
        assertFalse(api.getGateway(gw1.id).joinOn)
        api.gatewayChangeChannel(gw1.id, ChangeChannelCommandDto(13, 25))
        assertEquals(25, api.gatewayStatus(gw1.id, cmd(14)).zigBeeChannel)
        assertEquals("-45", api.gatewayChannelScan(gw1.id, cmd(15)).single { it.channel == 25 }.decibels)
        assertEquals(16, api.gatewayReboot(gw1.id, cmd(16)).commandId)
        assertEquals(17, api.gatewayRebootRouters(gw1.id, cmd(17)).commandId)
        assertEquals(gw1.mac, api.gatewayIdentification(gw1.id, cmd(18)).macAddress)
        val topology = api.gatewayTopology(gw1.id, cmd(19))
        assertEquals(router, topology.single { it.id == gw1.locks[1].id }.parentId)
        assertEquals(DeviceType.V1, topology.single { it.id == router }.deviceType)

        // the warehouse gateway's clock is 7 minutes fast until SetDateTime
        val drift = { api.gatewayStatus(gw2.id, cmd(20)).timeStamp!!.toEpochSecond() - OffsetDateTime.now().toEpochSecond() }
        assertTrue(drift() in 415..425)
        assertEquals(21, api.gatewaySetDateTime(gw2.id, cmd(21)).commandId)
        assertTrue(drift() in -5..5)

        api.gatewayUpdateFirmware(gw1.id, FirmwareUpdateCommandDto(22, FirmwareType.V32769))
        assertEquals(listOf("3.4.2"), api.gatewayFirmwareStoreStatus(gw1.id, cmd(23)).map { it.version })
        api.gatewayClearFirmwareStore(gw1.id, cmd(24))
        assertTrue(api.gatewayFirmwareStoreStatus(gw1.id, cmd(25)).isEmpty())

        assertEquals(26, api.gatewayLockdown(gw1.id, 1, cmd(26)).commandId)
        assertTrue(api.gatewayLockStatus(gw1.id, 1, cmd(27)).emergencyLockdown)
        api.gatewayCancelLockdown(gw1.id, 1, cmd(28))
        api.gatewayEmergencyPassage(gw1.id, 1, cmd(29))
        assertTrue(api.lockStatus(lock1, cmd(30)).emergencyPassage)
        api.gatewayUnlock(gw1.id, 1, cmd(31))
        assertTrue(api.gatewayLockStatus(gw1.id, 1, cmd(32)).unlockedRemotePassageMode)
        api.gatewayLock(gw1.id, 1, cmd(33))
        assertTrue(api.gatewayLockStatus(gw1.id, 1, cmd(34)).lockoutState)
        api.gatewayPulse(gw1.id, 1, cmd(35))
        api.gatewayRequestAudits(gw1.id, 1, RequestAuditsCommandDto(36, 10))
        api.gatewayLockSetDateTime(gw1.id, 1, cmd(37))
        assertEquals(lock1, api.gatewayLockIdentification(gw1.id, 1, cmd(38)).id)
        assertStatus(404) { api.gatewayLockStatus(gw1.id, 99, cmd(39)) }

        api.gatewayResetToFactory(gw1.id, cmd(40))
        assertEquals(gw1.channel, api.gatewayStatus(gw1.id, cmd(41)).zigBeeChannel)
        api.gatewayDestroyNetwork(gw1.id, cmd(42))
        assertTrue(api.getGatewayLocks(gw1.id).isEmpty())
    }

    @Test fun locksAndTheirCommands() {
        assertFalse(api.getLock(lock3).accepted)
        api.acceptLock(lock3)
        assertTrue(api.getLock(lock3).accepted)
        assertTrue(api.getGatewayLocksPendingAcceptance(gw1.id).isEmpty())

        assertEquals(51, api.lockLockdown(lock1, cmd(51)).commandId)
        assertTrue(api.lockStatus(lock1, cmd(52)).emergencyLockdown)
        api.lockEmergencyPassage(lock1, cmd(53))
        api.lockStatus(lock1, cmd(54)).let { assertTrue(it.emergencyPassage); assertFalse(it.emergencyLockdown) }
        api.lockCancelLockdown(lock1, cmd(55))
        api.lockUnlock(lock1, cmd(56))
        api.lockStatus(lock1, cmd(57)).let { assertFalse(it.emergencyPassage); assertTrue(it.unlockedRemotePassageMode) }
        api.lockLock(lock1, cmd(58))
        api.lockStatus(lock1, cmd(59)).let { assertTrue(it.lockoutState); assertFalse(it.unlockedRemotePassageMode) }
        assertEquals(60, api.lockPulse(lock1, cmd(60)).commandId)
        assertEquals(61, api.lockRequestAudits(lock1, RequestAuditsCommandDto(61, 50)).commandId)
        api.lockSetDateTime(lock1, cmd(62))

        val before = OffsetDateTime.now().minusSeconds(1)
        api.lockConfigure(lock1, LockSettingsDto(63, "Lobby", FunctionTypes.V1, 5, 3, 10, 0, 30))
        val ident = api.lockIdentification(lock1, cmd(64))
        assertEquals(64, ident.commandId)
        assertEquals(DeviceType.V2, ident.deviceType)
        assertTrue(ident.configTimeStamp.isAfter(before))

        api.deleteLock(lock1)
        assertStatus(404) { api.getLock(lock1) }
    }

    @Test fun routers() {
        assertEquals(gw1.id, api.getRouter(router).gatewayId)
        assertEquals(gw1.routers[0].node, api.routerIdentification(router, cmd(71)).node)
        api.routerStatus(router, cmd(72)).let { assertEquals(72, it.commandId); assertTrue(it.upTime >= 0) }
        api.deleteRouter(router)
        assertStatus(404) { api.getRouter(router) }
        assertTrue(api.getGatewayRouters(gw1.id).isEmpty())
    }

    @Test fun firmware() {
        assertEquals(listOf("3.4.2"), api.listFirmware().map { it.version })
        val uploaded = api.uploadFirmware("eplex-lock_32784_5.3.1.bin", ByteArray(4096) { it.toByte() })
        assertEquals(FirmwareType.V32784, uploaded.type)
        assertEquals("5.3.1", uploaded.version)
        assertEquals(2, api.listFirmware().size)
        api.deleteFirmware(uploaded.id)
        api.deleteFirmwareByType(FirmwareType.V32769)
        assertTrue(api.listFirmware().isEmpty())
        assertStatus(404) { api.deleteFirmwareByType(FirmwareType.V32769) }
    }

    @Test fun enumsAndMisc() {
        val audits = api.getAuditTypes().associate { it.value to it.name }
        assertEquals("BatteryConnected", audits[0])
        assertEquals("AccessBlockedByLockdown", audits[175])
        assertEquals(DeviceType.entries.map { it.code }, api.getDeviceTypes().map { it.value })
        assertEquals(FirmwareType.entries.map { it.code }, api.getFirmwareTypes().map { it.value })
        listOf(api.getAccessSchedules(), api.getBatteryStatusValues(), api.getCommandStatusValues(), api.getErrorCodeValues(),
            api.getDaysOfWeek(), api.getLockFunctions(), api.getPassageModes(), api.getSignalStrengths(), api.getUserTypes(),
            api.getTimeZones()).forEach { assertTrue(it.isNotEmpty()) }
        assertEquals(seed.serverVersion, api.getVersion())
        assertTrue("\"gatewaysOnline\":2" in api.getAvailability())
        assertTrue(gw2.id.toString() in api.getConnections())
    }

    @Test fun certificates() {
        val cf = CertificateFactory.getInstance("X.509")
        fun x509(pem: String) = cf.generateCertificate(pem.byteInputStream()) as X509Certificate
        val ca = x509(api.getCertificateAuthority())
        assertEquals(ca, x509(File(certDir, "ca.crt").readText()))

        // the CSR as DormakabaEPlexMqttSslUtil makes it
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()
        val csr = JcaPKCS10CertificationRequestBuilder(X500Name("CN=E-Plex MQTT Client"), keys.public)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val csrPem = StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(csr) } }.toString()

        val response = api.signCertificate(csrPem)
        val cert = x509(response.certificate!!)
        cert.verify(ca.publicKey)
        assertEquals("CN=E-Plex MQTT Client", cert.subjectX500Principal.name)
        assertEquals(keys.public, cert.publicKey)
        assertEquals(listOf(ca), response.chain!!.map(::x509))

        val broker = x509(File(certDir, "broker.crt").readText())
        broker.verify(ca.publicKey)
        assertEquals(setOf("localhost", "127.0.0.1"), broker.subjectAlternativeNames.map { it[1] }.toSet())
        assertTrue(File(certDir, "broker.key").readText().contains("PRIVATE KEY"))
    }

    @Test fun errorPaths() {
        assertStatus(401) { api("wrong-secret").listSites() }
        assertStatus(404) { api.getGateway(UUID.randomUUID()) }
        val port = standIn.port
        standIn.stop()
        assertThrows<DormakabaEPlexApiInvocationException> { api(seed.clientSecret, port).listSites() }
        standIn = EPlexStandIn.start(0, seed, certDir)
    }
}

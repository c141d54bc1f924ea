/*
 * Integration tests that start a TestPlatform, publish MQTT messages to the broker's plain
 * listener and poll the H2 database until the driver has applied them to Door, Controller and Evt
 * rows. Most tests call started(), which adds an integration controller, runs the driver and
 * blocks until the Door row for the lock id exists. Assertions read fresh rows through query,
 * because the driver commits in its own sessions. close tears the whole platform down after each
 * test.
 */
package z9.drivers.dormakaba.eplex

import java.io.File
import java.math.BigInteger
import java.time.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import z9.om.Site
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState.IDLE
import z9.om.dev.state.CommActivityState.SYNC
import z9.om.dev.state.CommState.ONLINE
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.sched.DoorAccessPrivElement

/** ePlex MQTT messages published to the broker's plain listener, applied by the driver to the database. */
class MqttEventsTest {
    /**
     * External ids of the gateway and lock that the driver imports on start. Topics are built from
     * them, and door() and gateway() look rows up by them.
     */
    private val gw = "9a7e0001-0000-4000-8000-000000000001"
    private val lock = "10c40001-0000-4000-8000-000000000001"
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * broker, EPlexStandIn, database and driver.
     */
    private val p = TestPlatform()

    /**
     * Runs after every test and stops the driver, broker, EPlexStandIn and database, then deletes
     * certDir, in the order TestPlatform.close uses.
     */
    @AfterEach
    fun close() = p.close()

    /**
     * The controller is added before start so the driver has it from its first pass. Waiting for
     * the Door row means later door(lock)!! calls do not hit null.
     */
    private fun started() = p.apply { addController(); start(); awaitTrue { door(lock) != null } }
    /**
     * Returns null when no Door has the id, which lets started() poll for it. The id is spliced
     * into the HQL text, so it must not contain a quote.
     */
    private fun door(id: String) = p.query("from Door where externalId = '$id'", Door::class.java).firstOrNull()
    /**
     * Unlike door, this uses first(), which throws when the row is absent. A throw inside an
     * awaitTrue condition propagates, so this is only called after started().
     */
    private fun gateway(id: String) = p.query("from Controller where externalId = '$id'", Controller::class.java).first()
    /**
     * Tests call single() or isNotEmpty() on the result, so an event saved twice fails the
     * single() checks.
     */
    private fun evts(code: EvtCode) = p.query("from Evt where evtCode = '$code'", Evt::class.java)

    @Test
    fun `broker restart - reconnects and messages arrive again`() {
        started()
        // Stops the mosquitto process, so the driver's client loses its connection while the ports
        // stay known to the test.
        p.broker.close()
        Thread.sleep(11_000) // down over two driver passes
        // A new broker on the same TLS and plain ports as the closed one, so the driver's
        // configured address still reaches it; use stops it when the block ends. The first
        // awaitTrue publishes again on every poll because messages are not retained: one sent
        // before the driver has reconnected and subscribed is lost.
        Broker(p.certDir, p.broker.tlsPort, p.broker.plainPort).start().use { b ->
            awaitTrue(60_000) { b.publish("Gateway/$gw/Lock/$lock/Status", """{"BatteryStatus":1}""").let { door(lock)!!.batteryState != null } }
            Thread.sleep(3000) // then it stays connected: one message is enough
            // Status 2 differs from the 1 sent above, so the wait below passes only if this single
            // publish was delivered.
            b.publish("Gateway/$gw/Lock/$lock/Status", """{"BatteryStatus":2}""")
            awaitTrue(5000) { door(lock)!!.batteryState == BatteryState.BATTERY_LOW }
            // The log belongs to the new broker, since redirecting output to a file truncates it
            // at start. mosquitto writes that phrase when a client connects with an id that is
            // already connected, so its absence shows no second client used the driver's id.
            assertFalse(File(p.certDir, "mosquitto.log").readText().contains("closing old connection")) // no client under the same id
        }
    }

    @Test
    fun `lock status - online, idle, battery, door mode, external state, after an unparsable payload`() {
        started()
        // The unparsable payload goes first. The test passes only if the valid message after it on
        // the same topic is still applied.
        p.broker.publish("Gateway/$gw/Lock/$lock/Status", "{not json")
        p.broker.publish("Gateway/$gw/Lock/$lock/Status", """{"BatteryStatus":2,"LockoutState":true,"Voltage":"4.6","LockFunction":1}""")
        // externalState is polled as the sign that the valid message has been applied.
        awaitTrue { door(lock)!!.externalState != null }
        val d = door(lock)!!
        // Expected mapping: BatteryStatus 2 gives BATTERY_LOW, and LockoutState true gives
        // STATIC_STATE_LOCKED. Voltage and LockFunction 1 are folded into the text
        // voltage=4.6;lockFunction=ResidenceLock, and any status message marks the door ONLINE and
        // IDLE.
        assertEquals(listOf(ONLINE, IDLE, BatteryState.BATTERY_LOW, DoorModeType.STATIC_STATE_LOCKED, "voltage=4.6;lockFunction=ResidenceLock"),
            listOf(d.commState, d.commActivityState, d.batteryState, d.doorModeType, d.externalState))
        // Exactly one DOOR_ONLINE and one BATTERY_LOW event, both on this door. A second event of
        // either code would lengthen the list and fail.
        assertEquals(listOf(d.unid, d.unid), (evts(EvtCode.DOOR_ONLINE) + evts(EvtCode.BATTERY_LOW)).map { it.dev.unid })
    }

    @Test
    fun `gateway status online and idle, transfer status sync below 100 and idle at 100`() {
        started()
        // A gateway Status message alone is expected to make the gateway ONLINE and IDLE.
        p.broker.publish("Gateway/$gw/Status", """{"LockCount":2}""")
        awaitTrue { gateway(gw).commState == ONLINE && gateway(gw).commActivityState == IDLE }
        // PercentDone 40, below 100, is expected to put the gateway and, with the next message,
        // the lock into SYNC.
        p.broker.publish("Gateway/$gw/TransferStatus", """{"PercentDone":40}""")
        p.broker.publish("Gateway/$gw/Lock/$lock/TransferStatus", """{"PercentDone":40}""")
        awaitTrue { gateway(gw).commActivityState == SYNC && door(lock)!!.commActivityState == SYNC }
        // At 100 the lock returns to IDLE. The gateway is sent no 100 and is not checked again.
        p.broker.publish("Gateway/$gw/Lock/$lock/TransferStatus", """{"PercentDone":100}""")
        awaitTrue { door(lock)!!.commActivityState == IDLE }
    }

    @Test
    fun `audits - evt with code, modifiers, audit name, cred and holder, hardware time, a duplicate saved once`() {
        started()
        val d = door(lock)!!
        // One transaction creates an administrator door privilege on the lock's door, a holder
        // carrying it and an active, enabled card credential. The returned Cred supplies the unids
        // compared below.
        val cred = p.tx { s -> // a master card with access to the door: the door driver syncs it to the lock with an id of its own
            val priv = DoorAccessPriv().apply { account = p.account; doorAccessModifiers.administrator = true
                elements.add(DoorAccessPrivElement().also { it.priv = this; it.door = d }); s.save(this) }
            val h = CredHolder().apply { name = "Ann"; account = p.account; enabled = true; doorAccessPrivs.add(priv); s.save(this) }
            Cred().apply { name = "card"; account = p.account; credHolder = h; enabled = true; lifecycle = CredLifecycle.ACTIVE
                cardPin = CardPin().also { it.credNum = BigInteger.valueOf(0xABCDEF) }; s.save(this) }
        }
        // Reads the driver's in-memory state for the door. It is null until that state exists, and
        // its extension maps credential unids to the id the lock uses.
        val ext = { p.driver.doorDriver.findDoorStateByUnid(d.unid)?.ext as DormakabaEPlexDoorStateExtension? }
        // Waits up to 40 s for the sync, because the audit below must carry that lock-side id to
        // be matched back to this credential and holder.
        awaitTrue(40_000) { ext()?.credUnidToCredId?.containsKey(cred.unid) == true }
        // Event 26 with the synced credential id and a UTC timestamp, which is expected to become
        // the event's hwDateTime.
        val granted = """{"Event":26,"CredentialID":${ext()!!.credUnidToCredId[cred.unid]},"TimeStamp":"2024-05-01T10:00:00Z"}"""
        p.broker.publish("Gateway/$gw/Lock/$lock/Audit", granted)
        // The same payload again. The driver is expected to save it once, which single() below
        // checks.
        p.broker.publish("Gateway/$gw/Lock/$lock/Audit", granted)
        // This audit carries no CredentialID. Its DOOR_ACCESS_DENIED event is what the test waits
        // for before reading the grants.
        p.broker.publish("Gateway/$gw/Lock/$lock/Audit", """{"Event":19,"TimeStamp":"2024-05-01T10:01:00Z"}""")
        awaitTrue { evts(EvtCode.DOOR_ACCESS_DENIED).isNotEmpty() }
        val e = evts(EvtCode.DOOR_ACCESS_GRANTED).single()
        // Expected fields of the single grant: the door, USED_CARD modifiers, the event number and
        // its name as external code id and text, the credential and its holder, and the payload
        // timestamp as hardware time.
        assertEquals(listOf(d.unid, "USED_CARD", "26", "OpenCredentialOnly", cred.unid, cred.credHolder.unid, Instant.parse("2024-05-01T10:00:00Z")),
            listOf(e.dev.unid, e.modifiers, e.externalEvtCodeId, e.externalEvtCodeText, e.cred.unid, e.credHolder.unid, e.hwDateTime.toInstant()))
        // An audit without a credential is expected to be denied with
        // ACCESS_DENIED_UNKNOWN_CRED_NUM.
        assertEquals(EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, evts(EvtCode.DOOR_ACCESS_DENIED).single().evtSubCode)
    }

    @Test
    fun `shared client - a gateway not in the routing table is routed after its database look-up, one of a per-controller connection is not`() {
        // Fills the driver's global API settings, which the controller without an address relies
        // on.
        val config = p.globals.daemonConfig.dormakabaEPlexDriverConfig
        config.apiUrl = "http://127.0.0.1:${p.eplex.port}"; config.apiClientId = CLIENT_ID; config.apiClientSecret = SECRET
        // No address, no username and no password: this controller is served through the shared
        // client configured above.
        val shared = p.addController(address = null)
        val perController = p.addController(password = "wrong") // its own client never connects
        // The account owns site 1 only, so the sync never imports (nor routes) gateway 2; its rows and gateway 3's are added by hand.
        p.tx { s ->
            Site().apply { name = "HQ"; externalId = "5a1e0001-0000-4000-8000-000000000001"; account = p.account; s.save(this) }
            // Gateway 2 hangs under the shared controller and gateway 3 under the per-controller
            // one. Each gets one lock with ids built from n; for example, n = 2 gives 9a7e0002 and
            // 10c40002, the ids used in the topics below.
            for ((n, parent) in listOf(2 to shared, 3 to perController)) {
                val g = Controller().apply { name = "gw$n"; externalId = "9a7e000$n"; devPlatform = DevPlatform.DORMAKABA_EPLEX
                    devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY; physicalParent = parent; account = p.account; s.save(this) }
                Door().apply { name = "lock$n"; externalId = "10c4000$n"; physicalParent = g; account = p.account; s.save(this) }
            }
        }
        // Started only after the hand-made rows exist, unlike started(), which starts right after
        // adding one controller.
        p.start()
        awaitTrue { door(lock) != null }
        // Gateway 3's message goes out before gateway 2's, so it has had at least as long to be
        // handled when the null check below runs. Status 3 is expected to give BATTERY_FAIL.
        p.broker.publish("Gateway/9a7e0003/Lock/10c40003/Status", """{"BatteryStatus":3}""")
        p.broker.publish("Gateway/9a7e0002/Lock/10c40002/Status", """{"BatteryStatus":3}""")
        awaitTrue { door("10c40002")!!.batteryState == BatteryState.BATTERY_FAIL }
        // Gateway 3 belongs to the controller whose own client never connects, so the shared
        // client is expected not to route its message.
        assertEquals(null, door("10c40003")!!.batteryState)
    }
}

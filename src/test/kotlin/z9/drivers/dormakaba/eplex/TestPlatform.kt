// Test helper: the ePlex stand-in, a real mosquitto, H2 in memory and the driver started as the platform starts it.
package z9.drivers.dormakaba.eplex

import eplexstandin.EPlexStandIn
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.hibernate.Session
import platformstandin.daemonGlobals
import z9.db.DbFacade
import z9.drivers.dormakaba.eplex.api.om.DormakabaEPlexApiJson
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.om.Account
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller

/**
 * Put as username and password on every controller that has an address, and passed to API clients
 * that tests build directly.
 */
const val CLIENT_ID = "z9-eplex-client"
const val SECRET = "standin-secret"

/**
 * Binds port 0 so the OS picks a free port, then releases it at once for the caller to bind later.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Debian's mosquitto with stubs/mosquitto.conf, its ports replaced, run in the stand-in's certificate folder. */
class Broker(private val certDir: File, val tlsPort: Int = freePort(), val plainPort: Int = freePort()) : AutoCloseable {
    /**
     * The running mosquitto process, null until start.
     */
    private var process: Process? = null

    /**
     * mosquitto runs with certDir as its working directory, so "-c mosquitto.conf" reads the
     * config just written there. start returns only once the plain port accepts a TCP connection;
     * the TLS listener is not probed.
     */
    fun start(): Broker {
        // Only listener lines followed by a space are rewritten; "listener 8883 " becomes
        // "listener <tlsPort> ". A line without that trailing space would keep its original port.
        val conf = File("stubs/mosquitto.conf").readText()
            .replace("listener 8883 ", "listener $tlsPort ").replace("listener 1883 ", "listener $plainPort ")
        File(certDir, "mosquitto.conf").writeText(conf)
        // Tries two install paths, then falls back to the bare name for the process builder to
        // find on PATH.
        val exe = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).exists() } ?: "mosquitto"
        // stdout and stderr both go to mosquitto.log, which each start truncates. MqttEventsTest
        // reads it.
        process = ProcessBuilder(exe, "-c", "mosquitto.conf").directory(certDir)
            .redirectErrorStream(true).redirectOutput(File(certDir, "mosquitto.log")).start()
        awaitTrue(10_000) { runCatching { Socket("127.0.0.1", plainPort).close() }.isSuccess }
        return this
    }

    /**
     * Each publish uses its own short-lived client with a random id, so it never takes over the
     * driver's session. QoS 1 without retain means only clients already subscribed receive the
     * message.
     */
    fun publish(topic: String, payload: String) {
        MqttClient("tcp://127.0.0.1:$plainPort", "test-" + UUID.randomUUID(), MemoryPersistence()).run {
            connect()
            publish(topic, payload.toByteArray(), 1, false)
            disconnect()
            close()
        }
    }

    /**
     * Waits for the process to exit, so a new Broker can bind the same ports right afterwards.
     */
    override fun close() {
        process?.destroy()
        process?.waitFor()
    }
}

/** The platform: settings as stubs/platform.properties names them, a fresh H2 database, the stand-ins. */
class TestPlatform(settings: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * Readable and traversable by all users, so other processes can read the files placed here.
     */
    val certDir: File = Files.createTempDirectory("eplex").toFile().apply { setReadable(true, false); setExecutable(true, false) }
    /**
     * Port 0 lets the EPlexStandIn choose a port, read back through eplex.port. It is seeded from
     * the JSON file and given certDir, where the broker is started next.
     */
    var eplex: EPlexStandIn = EPlexStandIn.start(0, File("stubs/eplex-seed.json"), certDir)
    var broker = Broker(certDir).start()
    val globals = daemonGlobals(Properties().apply {
        // A uniquely named in-memory H2 database per platform. DB_CLOSE_DELAY=-1 keeps its content
        // while no connection is open, until db.close.
        setProperty("db.url", "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
        setProperty("node.id", "1")
        setProperty("node.uuid", "node-test")
        // The driver is given the broker's TLS port, not the plain one the tests publish on.
        setProperty("mqttBrokerPort", broker.tlsPort.toString())
        // Extra settings are applied last, so they override the defaults above.
        settings.forEach { (k, v) -> setProperty(k, v) }
    })
    val db: DbFacade = globals.dbFacade
    val driver = DormakabaEPlexDriver()
    /**
     * Saved while the platform is constructed, so every row the tests create can point at this
     * account.
     */
    val account: Account = tx { s -> Account().apply { name = "test"; s.save(this) } }

    /**
     * Runs the driver in a new thread group until close stops and joins it. Controllers added
     * before this call are there from its first pass.
     */
    fun start(): TestPlatform = apply { driver.run(globals, ThreadGroup("test")) }

    /**
     * Runs block in its own session and transaction and commits only if block returns. The session
     * is always closed; an exception skips the commit and propagates.
     */
    fun <T> tx(block: (Session) -> T): T {
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            db.closeSession(session)
        }
    }

    /** An integration controller pointing at the ePlex stand-in (address blank: the shared API). */
    fun addController(address: String? = "127.0.0.1", password: String = SECRET, port: Int = eplex.port): Controller = tx { s ->
        Controller().apply {
            name = "ePlex integration"
            isEnabled = true
            devPlatform = DevPlatform.DORMAKABA_EPLEX
            devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION
            this.address = address
            this.port = port
            // Without an address, username and password are null too; addController(address =
            // null) gives a controller with neither.
            username = if (address == null) null else CLIENT_ID
            this.password = if (address == null) null else password
            disableEncryption = true
            account = this@TestPlatform.account
            s.save(this)
        }
    }

    /** A fresh ePlex stand-in (seed state, new CA) on [port]; the broker restarts on its ports to trust the new CA. */
    fun restartEplex(port: Int = eplex.port) {
        // Both are stopped before new ones start on the same ports. The new EPlexStandIn makes a
        // new CA, and the broker restarts to pick it up.
        eplex.stop()
        broker.close()
        eplex = EPlexStandIn.start(port, File("stubs/eplex-seed.json"), certDir)
        broker = Broker(certDir, broker.tlsPort, broker.plainPort).start()
    }

    /**
     * Each query runs in its own transaction, so it sees what the driver has committed since the
     * last call.
     */
    fun <T> query(hql: String, cls: Class<T>): List<T> = tx { it.createQuery(hql, cls).list() }

    override fun close() {
        // The driver goes first so it stops using the broker and database before they close. The
        // join waits at most 10 s.
        driver.stop()
        driver.join(10_000)
        broker.close()
        eplex.stop()
        db.close()
        // Runs last, after every process writing into the folder has stopped.
        certDir.deleteRecursively()
    }
}

/**
 * Polls every 100 ms until condition is true and fails with IllegalStateException once timeoutMs
 * has passed. condition runs at least once, and any exception it throws propagates.
 */
fun awaitTrue(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(100)
    }
}

/** Standard output while open: the ePlex stand-in prints one JSON line per request and per lock configuration there. */
class StandInLog : AutoCloseable {
    /**
     * The stream in place before this log was created. Output still reaches it, and close restores
     * it.
     */
    private val stdout = System.out
    private val text = StringBuffer()

    init {
        System.setOut(PrintStream(object : OutputStream() {
            // Each byte goes to the old stream and is also kept as a char for the regexes below.
            override fun write(b: Int) { stdout.write(b); text.append(b.toChar()) }
        }, true))
    }

    /**
     * Counts JSON lines whose method and path match, ignoring case. requests("GET", "locks")
     * counts "method":"GET","path":"/api/v1/locks". Both arguments are inserted as regex text.
     */
    fun requests(method: String, path: String) =
        Regex("\"method\":\"$method\",\"path\":\"/api/v1/$path\"", RegexOption.IGNORE_CASE).findAll(text).count()

    /** The last configuration the lock received, or null. */
    fun lockConfiguration(lockId: UUID): LockSettingsDto? =
        Regex(".*\"event\":\"lockConfiguration\",\"lockId\":\"$lockId\".*\n").findAll(text).lastOrNull()?.let {
            // Parses the whole matched line as JSON and converts its configuration field to
            // LockSettingsDto.
            DormakabaEPlexApiJson.mapper.run { treeToValue(readTree(it.value).get("configuration"), LockSettingsDto::class.java) }
        }

    /**
     * Puts back the stream saved at construction.
     */
    override fun close() = System.setOut(stdout)
}

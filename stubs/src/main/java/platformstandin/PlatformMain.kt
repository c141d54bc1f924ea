// Stand-in for the Z9 platform host: loads the ePlex driver the way the platform does and plays the operator.
package platformstandin

import java.io.File
import java.io.FileReader
import java.sql.DriverManager
import java.util.Properties
import org.joda.time.DateTimeZone
import z9.daemon.DaemonConfig
import z9.daemon.DormakabaEPlexDriverConfig
import z9.daemon.NodeConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.dormakaba.eplex.DormakabaEPlexDriver
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState
import z9.om.evt.EvtSiteRef
import z9.platform.DevPlatformInfoHolder

/** Builds the daemon globals from the properties: db.url, node.id, node.uuid and the driver config keys. */
fun daemonGlobals(props: Properties): Z9DaemonGlobals {
    val globals = Z9DaemonGlobals()
    globals.dbFacade = DbFacade(props.getProperty("db.url"))
    globals.daemonConfig = DaemonConfig().apply {
        nodeConfig = NodeConfig().apply {
            nodeId = props.getProperty("node.id")?.toLong()
            nodeUuid = props.getProperty("node.uuid")
        }
        dormakabaEPlexDriverConfig = DormakabaEPlexDriverConfig().apply {
            apiUrl = props.getProperty("apiUrl")
            apiClientId = props.getProperty("apiClientId")
            apiClientSecret = props.getProperty("apiClientSecret")
            mqttBrokerPort = props.getProperty("mqttBrokerPort")?.toInt()
            mqttUseSsl = props.getProperty("mqttUseSsl")?.toBoolean()
            mqttClientId = props.getProperty("mqttClientId")
            tunnelServiceUrl = props.getProperty("tunnelServiceUrl")
            tunnelStreamProxy = props.getProperty("tunnelStreamProxy")
            numExecutorThreads = props.getProperty("numExecutorThreads")?.toInt()
        }
    }
    return globals
}

/** Door mode command: `doormode <doorUnid> reset|locked|unlocked|emergency-locked|emergency-unlocked|other`. */
fun doorModeParams(mode: String): DoorModeDevActionParams = DoorModeDevActionParams().apply {
    if (mode == "reset") {
        resetToDefault = true
    } else {
        doorMode = DoorMode().apply {
            emergency = mode.startsWith("emergency-")
            staticState = when (mode.removePrefix("emergency-")) {
                "locked" -> DoorModeStaticState.LOCKED
                "unlocked" -> DoorModeStaticState.UNLOCKED
                else -> null
            }
        }
    }
}

/** Create command: the platform finds the holder by reflection, then the template's factory, params and data. */
fun createIntegrationController(dbFacade: DbFacade, nodeId: Long, args: List<String>): List<Dev> {
    val holder = Class.forName("z9.platform.DormakabaEPlexDevPlatformInfoHolder")
        .getDeclaredConstructor().newInstance() as DevPlatformInfoHolder
    val type = DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION
    val factory = holder.getInstance().getFactoryClass(type).getDeclaredConstructor().newInstance()
    val params = factory.createDevCreationTemplateParams(type)
    require(args.size in 4..6) { "usage: create <name> <address> [port] <username> <password> [siteUnid]" }
    params.name = args[0]
    params.address = args[1]
    val rest = args.drop(2).toMutableList()
    if (rest.size == 4 || rest[0].toIntOrNull() != null && rest.size == 3) params.port = rest.removeAt(0).toInt()
    params.username = rest[0]
    params.password = rest[1]
    rest.getOrNull(2)?.let { params.site = EvtSiteRef().apply { unid = it.toInt() } }
    val data = factory.createTemplateData(nodeId, "en", params, emptyList())
    val session = dbFacade.openSession()
    try {
        DbFacade.beginTransactionIfNotActive(session)
        val node = session.get(Node::class.java, nodeId.toInt()) ?: Node().also { session.save(it) }
        val parent = session.createQuery("from Controller where physicalParent is null and devMod is null", Controller::class.java)
            .list().firstOrNull() ?: Controller().apply { name = "Node controller"; this.node = node; session.save(this) }
        val account = session.createQuery("from Account", Account::class.java).setMaxResults(1).uniqueResult()
        val devs = data.generateData(session, node, parent, account).devs
        devs.forEach { session.save(it) }
        DbFacade.flushAndCommit(session)
        return devs
    } finally {
        dbFacade.closeSession(session)
    }
}

fun main(args: Array<String>) {
    val props = Properties().apply { FileReader(args.getOrElse(0) { "stubs/platform.properties" }).use { load(it) } }
    val globals = daemonGlobals(props)
    props.getProperty("db.seed")?.let { seed ->
        DriverManager.getConnection(props.getProperty("db.url"), "sa", "").use { c ->
            val empty = c.createStatement().executeQuery("select count(*) from dev").use { it.next(); it.getInt(1) == 0 }
            if (empty) c.createStatement().execute("RUNSCRIPT FROM '${File(seed).absolutePath}'")
        }
    }
    DateTimeZone.setDefault(DateTimeZone.UTC)
    val driver = DormakabaEPlexDriver()
    driver.run(globals, ThreadGroup("eplex"))
    println("platform stand-in: driver running; commands: doormode <doorUnid> <mode>, create <name> <address> [port] <username> <password> [siteUnid], quit")
    val nodeId = globals.daemonConfig.nodeConfig.nodeId ?: 1L
    while (true) {
        val words = readlnOrNull()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: break
        try {
            when (words.firstOrNull()) {
                null -> continue
                "quit" -> break
                "doormode" -> {
                    require(words.size == 3) { "usage: doormode <doorUnid> reset|locked|unlocked|emergency-locked|emergency-unlocked|other" }
                    val session = globals.dbFacade.openSession()
                    try {
                        val dev = session.get(Dev::class.java, words[1].toInt())
                            ?: throw IllegalArgumentException("no device with unid ${words[1]}")
                        driver.doorModeChange(SessionHolder(), dev, doorModeParams(words[2]))
                        println("doormode: ${words[2]} sent to ${dev.name}")
                    } finally {
                        globals.dbFacade.closeSession(session)
                    }
                }
                "create" -> println("create: created " + createIntegrationController(globals.dbFacade, nodeId, words.drop(1)).map { it.name })
                else -> println("unknown command: ${words[0]}")
            }
        } catch (e: Exception) {
            println("${words[0]} refused: ${e.javaClass.simpleName}: ${e.message}")
        }
    }
    driver.stop()
    driver.join(10_000)
    globals.dbFacade.close()
}

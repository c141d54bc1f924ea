package z9.drivers.dormakaba.eplex

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEPlexDoorDriver::class.java, "z9.drivers.dormakaba.eplex", "DormakabaEPlexDoorDriver")

@file:JvmName("DormakabaEPlexDriverKt")

package z9.drivers.dormakaba.eplex

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEPlexDriver::class.java, "z9.drivers.dormakaba.eplex", "DormakabaEPlexDriver")

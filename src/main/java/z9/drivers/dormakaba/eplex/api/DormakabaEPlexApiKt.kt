package z9.drivers.dormakaba.eplex.api

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger =
        UnobfuscatedLoggerFactory.getLogger(
                DormakabaEPlexApi::class.java, "z9.drivers.dormakaba.eplex.api", "DormakabaEPlexApi")

@file:JvmName("DormakabaEPlexMqttClientKt")

package z9.drivers.dormakaba.eplex.mqtt

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(DormakabaEPlexMqttClient::class.java)

/*
 * Tests DormakabaEPlexMqttTopic.parse, which maps a topic string to a DormakabaEPlexParsedTopic
 * holding its type and its gateway, router or lock id, or to null. The table is checked against
 * every DormakabaEPlexMqttTopicType, so a new enum entry without a row here fails the first test.
 */
package z9.drivers.dormakaba.eplex.mqtt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttTopicType.*

class DormakabaEPlexMqttTopicTest {

    @Test
    fun `each topic kind is parsed with its ids`() {
        // The last key has a leading space and a trailing newline, which parse is expected to
        // trim.
        val table = mapOf(
            "Gateway/g1/Lock/l1/Audit" to DormakabaEPlexParsedTopic(AUDIT, "g1", lockId = "l1"),
            "Gateway/g1/Identification" to DormakabaEPlexParsedTopic(GATEWAY_IDENTIFICATION, "g1"),
            "Gateway/g1/Router/r1/Identification" to DormakabaEPlexParsedTopic(ROUTER_IDENTIFICATION, "g1", routerId = "r1"),
            "Gateway/g1/Lock/l1/Identification" to DormakabaEPlexParsedTopic(LOCK_IDENTIFICATION, "g1", lockId = "l1"),
            "Gateway/g1/Status" to DormakabaEPlexParsedTopic(GATEWAY_STATUS, "g1"),
            "Gateway/g1/Router/r1/Status" to DormakabaEPlexParsedTopic(ROUTER_STATUS, "g1", routerId = "r1"),
            "Gateway/g1/Lock/l1/Status" to DormakabaEPlexParsedTopic(LOCK_STATUS, "g1", lockId = "l1"),
            "Gateway/g1/TransferStatus" to DormakabaEPlexParsedTopic(GATEWAY_TRANSFER_STATUS, "g1"),
            "Gateway/g1/Router/r1/TransferStatus" to DormakabaEPlexParsedTopic(ROUTER_TRANSFER_STATUS, "g1", routerId = "r1"),
            " Gateway/g1/Lock/l1/TransferStatus\n" to DormakabaEPlexParsedTopic(LOCK_TRANSFER_STATUS, "g1", lockId = "l1"),
        )
        // Compares the table's types with all enum entries, so a type missing from the table fails
        // here before any parsing is checked.
        assertEquals(DormakabaEPlexMqttTopicType.entries.toSet(), table.values.map { it.type }.toSet())
        // The topic is the failure message, naming the row that did not parse.
        table.forEach { (topic, expected) -> assertEquals(expected, DormakabaEPlexMqttTopic.parse(topic), topic) }
    }

    @Test
    fun `unknown topic gives null`() {
        // All of these are refused: an unknown last segment, an extra segment before Status, an
        // empty gateway id, a root other than Gateway, and the empty string.
        listOf("Gateway/g1/Lock/l1/Unknown", "Gateway/g1/Lock/l1/x/Status", "Gateway//Status", "Other/g1/Status", "")
            .forEach { assertNull(DormakabaEPlexMqttTopic.parse(it), it) }
    }
}

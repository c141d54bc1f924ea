/*
 * Holds a topic's type and gateway id; the router and lock ids are optional and default to null.
 */
package z9.drivers.dormakaba.eplex.mqtt

data class DormakabaEPlexParsedTopic(
    val type: DormakabaEPlexMqttTopicType,
    val gatewayId: String,
    val routerId: String? = null,
    val lockId: String? = null,
)

/*
 * Classifies an MQTT topic string as one of ten topic types and extracts the gateway, router or
 * lock IDs from it. parse trims the input, tries each regex in turn with a whole-string match, and
 * returns the first hit as a DormakabaEPlexParsedTopic; a topic that fits none yields null. The
 * patterns differ in their literal segments, so at most one can match any topic, and the order of
 * checks only decides how many are tried.
 */
package z9.drivers.dormakaba.eplex.mqtt

import kotlin.text.Regex

internal object DormakabaEPlexMqttTopic {

    /**
     * Matching is case-sensitive, and each ID must be one or more characters with no slash, so
     * "Gateway//Status" or "gateway/G1/Status" return null. For example, "
     * Gateway/G1/Lock/L7/Status " trims to a LOCK_STATUS result with gatewayId G1 and lockId L7.
     */
    fun parse(topic: String): DormakabaEPlexParsedTopic? {
        val normalized = topic.trim()

        // groupValues[0] is the whole match, so index 1 is the gateway ID and index 2 the lock or
        // router ID in every branch.
        auditRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.AUDIT,
                gatewayId = match.groupValues[1],
                lockId = match.groupValues[2]
            )
        }

        gatewayIdRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.GATEWAY_IDENTIFICATION,
                gatewayId = match.groupValues[1]
            )
        }

        routerIdRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.ROUTER_IDENTIFICATION,
                gatewayId = match.groupValues[1],
                routerId = match.groupValues[2]
            )
        }

        lockIdRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.LOCK_IDENTIFICATION,
                gatewayId = match.groupValues[1],
                lockId = match.groupValues[2]
            )
        }

        gatewayStatusRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.GATEWAY_STATUS,
                gatewayId = match.groupValues[1]
            )
        }

        routerStatusRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.ROUTER_STATUS,
                gatewayId = match.groupValues[1],
                routerId = match.groupValues[2]
            )
        }

        lockStatusRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.LOCK_STATUS,
                gatewayId = match.groupValues[1],
                lockId = match.groupValues[2]
            )
        }

        gatewayTransferRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.GATEWAY_TRANSFER_STATUS,
                gatewayId = match.groupValues[1]
            )
        }

        routerTransferRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.ROUTER_TRANSFER_STATUS,
                gatewayId = match.groupValues[1],
                routerId = match.groupValues[2]
            )
        }

        lockTransferRegex.matchEntire(normalized)?.let { match ->
            return DormakabaEPlexParsedTopic(
                type = DormakabaEPlexMqttTopicType.LOCK_TRANSFER_STATUS,
                gatewayId = match.groupValues[1],
                lockId = match.groupValues[2]
            )
        }

        // Unknown topics end here, including known shapes with extra or missing segments.
        return null
    }

    /**
     * These patterns are declared below parse but are initialised with the object, so they are set
     * before parse can first run.
     */
    private val auditRegex = Regex("^Gateway/([^/]+)/Lock/([^/]+)/Audit$")
    private val gatewayIdRegex = Regex("^Gateway/([^/]+)/Identification$")
    private val routerIdRegex = Regex("^Gateway/([^/]+)/Router/([^/]+)/Identification$")
    private val lockIdRegex = Regex("^Gateway/([^/]+)/Lock/([^/]+)/Identification$")

    private val gatewayStatusRegex = Regex("^Gateway/([^/]+)/Status$")
    private val routerStatusRegex = Regex("^Gateway/([^/]+)/Router/([^/]+)/Status$")
    private val lockStatusRegex = Regex("^Gateway/([^/]+)/Lock/([^/]+)/Status$")

    private val gatewayTransferRegex = Regex("^Gateway/([^/]+)/TransferStatus$")
    private val routerTransferRegex = Regex("^Gateway/([^/]+)/Router/([^/]+)/TransferStatus$")
    private val lockTransferRegex = Regex("^Gateway/([^/]+)/Lock/([^/]+)/TransferStatus$")
}

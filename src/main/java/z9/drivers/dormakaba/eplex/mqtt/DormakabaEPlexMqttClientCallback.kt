package z9.drivers.dormakaba.eplex.mqtt

/**
 * Callback interface for receiving parsed MQTT events from the E-Plex network.
 *
 * All methods are no-op defaults so that consumers can override only the message types
 * they are interested in.
 */
interface DormakabaEPlexMqttClientCallback {

    /** Raw topic and payload of a received message. */
    fun onRawMessage(topic: String, payload: String) {}

    fun onAudit(topic: DormakabaEPlexParsedTopic, payload: MqttAuditDto) {}
    fun onGatewayIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayIdentificationDto) {}
    fun onRouterIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttRouterIdentificationDto) {}
    fun onLockIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttLockIdentificationDto) {}
    fun onGatewayStatus(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayStatusDto) {}
    fun onRouterStatus(topic: DormakabaEPlexParsedTopic, payload: MqttRouterStatusDto) {}
    fun onLockStatus(topic: DormakabaEPlexParsedTopic, payload: MqttLockStatusDto) {}
    fun onTransferStatus(topic: DormakabaEPlexParsedTopic, payload: MqttTransferStatusDto) {}

    /** Called for messages whose topic type is not recognised. */
    fun onUnknown(topic: String, payload: String) {}

    /** Called when the MQTT connection state changes. */
    fun onConnectionStateChanged(state: MqttConnectionState) {}
}

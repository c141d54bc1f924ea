/*
 * Names four MQTT connection states: disconnected, connecting, connected and reconnecting.
 */
package z9.drivers.dormakaba.eplex.mqtt

enum class MqttConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING,
}

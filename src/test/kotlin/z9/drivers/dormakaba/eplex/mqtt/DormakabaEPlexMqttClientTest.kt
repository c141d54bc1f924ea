/*
 * Tests DormakabaEPlexMqttClient against the platform's mosquitto over TLS, recording every
 * callback as a string in seen so that order can be compared. The client gets an API client for
 * the EPlexStandIn, the broker's TLS port and a fixed id. Callbacks arrive on the client's own
 * threads, so the tests poll seen with awaitTrue. close shuts the client down before the platform,
 * so the broker is still up when the client disconnects.
 */
package z9.drivers.dormakaba.eplex.mqtt

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.CLIENT_ID
import z9.drivers.dormakaba.eplex.SECRET
import z9.drivers.dormakaba.eplex.TestPlatform
import z9.drivers.dormakaba.eplex.awaitTrue
import z9.drivers.dormakaba.eplex.freePort

/** The MQTT client over TLS (certificate signed by the ePlex stand-in) and the callbacks it promises its callers. */
class DormakabaEPlexMqttClientTest {
    private val p = TestPlatform()
    private val api = DormakabaEPlexApi(HttpClient(CIO), "http://127.0.0.1:${p.eplex.port}", CLIENT_ID, SECRET)
    /**
     * A CopyOnWriteArrayList, because callbacks append from the client's threads while the test
     * thread reads and compares it.
     */
    private val seen = CopyOnWriteArrayList<String>()
    /**
     * Each callback records a tag with the ids and one payload field, so a wrong parse shows up as
     * a changed string.
     */
    private val callback = object : DormakabaEPlexMqttClientCallback {
        override fun onRawMessage(topic: String, payload: String) { seen += "raw $topic" }
        override fun onGatewayIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayIdentificationDto) {
            seen += "gateway ${topic.gatewayId} ${payload.macAddress}"
        }
        override fun onRouterIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttRouterIdentificationDto) {
            seen += "router ${topic.routerId} ${payload.node}"
        }
        override fun onLockIdentification(topic: DormakabaEPlexParsedTopic, payload: MqttLockIdentificationDto) {
            seen += "lock ${topic.lockId} ${payload.productString}"
        }
        override fun onUnknown(topic: String, payload: String) { seen += "unknown $topic" }
        override fun onConnectionStateChanged(state: MqttConnectionState) { seen += "state $state" }
    }
    /**
     * Built with the test instance, but it connects only when a test calls connect or
     * connectQuietly.
     */
    private val client = DormakabaEPlexMqttClient(api, "127.0.0.1", p.broker.tlsPort, "client-test", callback)

    @AfterEach
    fun close() {
        client.shutdown()
        p.close()
    }

    /**
     * Waits on the raw callback, which the first test shows comes before the typed one for the
     * same message.
     */
    private fun publishAndAwait(topic: String, payload: String = "{}") {
        p.broker.publish(topic, payload)
        awaitTrue { "raw $topic" in seen }
    }

    @Test
    fun `identification and unknown topics reach their callbacks, every message the raw one, state changes reported`() {
        client.connect()
        // Subscribed after connect. A message published before this line would not be delivered.
        client.subscribe("Gateway/#")
        publishAndAwait("Gateway/g1/Identification", """{"MACAddress":"00:17:7A:01:00:01","DeviceType":0}""")
        publishAndAwait("Gateway/g1/Router/r1/Identification", """{"Node":3}""")
        publishAndAwait("Gateway/g1/Lock/l1/Identification", """{"ProductString":"E-Plex 5800"}""")
        // The parser does not know this topic, so it goes to onUnknown after the raw callback.
        publishAndAwait("Gateway/g1/Nonsense", "x")
        // Four messages with two callbacks each, plus two state changes from connect, make 10.
        // Waiting for that count means every typed callback has run before the disconnect.
        awaitTrue { seen.size == 10 }
        // Disconnecting adds an eleventh entry, DISCONNECTED, expected at the end of the list.
        client.disconnect()
        assertEquals(listOf("state CONNECTING", "state CONNECTED",
            "raw Gateway/g1/Identification", "gateway g1 00:17:7A:01:00:01",
            "raw Gateway/g1/Router/r1/Identification", "router r1 3",
            "raw Gateway/g1/Lock/l1/Identification", "lock l1 E-Plex 5800",
            "raw Gateway/g1/Nonsense", "unknown Gateway/g1/Nonsense", "state DISCONNECTED"), seen)
    }

    @Test
    fun `unsubscribe stops a topic's messages, connectQuietly reports a failed connect without throwing`() {
        // autoReconnect is off and no one listens on the fresh port, so the connect fails once
        // instead of retrying.
        val unreachable = DormakabaEPlexMqttClient(api, "127.0.0.1", freePort(), "client-test-2", callback, autoReconnect = false)
        // A failed connect makes connectQuietly return false instead of throwing.
        assertFalse(unreachable.connectQuietly())
        assertTrue(client.connectQuietly())
        client.subscribe("Gateway/#")
        client.subscribe("Other/#")
        publishAndAwait("Gateway/g1/Status")
        // Only the Gateway subscription is removed. Other/# stays, so Other/x below still arrives.
        client.unsubscribe("Gateway/#")
        p.broker.publish("Gateway/g1/Identification", "{}")
        // Waiting for Other/x, published after the Gateway message, gives that message time to
        // arrive if it were still delivered. The assert then checks that it never was.
        publishAndAwait("Other/x")
        assertFalse("raw Gateway/g1/Identification" in seen)
    }
}

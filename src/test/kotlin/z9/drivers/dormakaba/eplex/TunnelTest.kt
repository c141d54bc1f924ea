// Issue 8: controllers behind a tunnel gateway ("tunnel:<gatewayId>/<host>"): REST through the tunnel service's
// HTTP proxy, MQTT over TLS through the gateway's CONNECT proxy (Debian's tinyproxy), and the settings' errors.
package z9.drivers.dormakaba.eplex

import java.io.File
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

class TunnelTest {
    /**
     * Reads a fresh copy of the controller and pairs its comm state with its offline reason, for
     * comparison with an expected pair.
     */
    private fun TestPlatform.state(c: Controller) =
        query("from Controller where unid = ${c.unid}", Controller::class.java).single().let { it.commState to it.commOfflineReason }

    /**
     * Waits for each controller in turn, up to 30 s each, to be OFFLINE with reason NETWORK.
     */
    private fun TestPlatform.awaitOfflineNetwork(vararg cs: Controller) =
        cs.forEach { c -> awaitTrue { state(c) == (CommState.OFFLINE to CommOfflineReason.NETWORK) } }

    @Test
    fun `tunnel configuration errors leave the controller offline with NETWORK`() = TestPlatform().use { p ->
        val config = p.globals.daemonConfig.dormakabaEPlexDriverConfig
        // No tunnelServiceUrl; an address the parser rejects.
        val noService = p.addController("tunnel:gw1/127.0.0.1")
        // The gateway id is there but the host part after the slash is empty.
        val rejected = p.addController("tunnel:gw1/")
        // The controllers below are added while the driver runs, so the test also expects it to
        // pick up new controllers.
        p.start()
        p.awaitOfflineNetwork(noService, rejected)
        // The ePlex stand-in answers absolute-form requests like a forwarding proxy, so the REST calls pass
        // and only the MQTT stream-proxy setting is missing, then malformed.
        config.tunnelServiceUrl = "http://127.0.0.1:${p.eplex.port}"
        // A new row with the same address each time, so its OFFLINE state reflects the settings at
        // this step.
        p.awaitOfflineNetwork(p.addController("tunnel:gw1/127.0.0.1"))
        config.tunnelStreamProxy = "127.0.0.1"
        p.awaitOfflineNetwork(p.addController("tunnel:gw1/127.0.0.1"))
    }

    @Test
    fun `a tunneled controller connects through the gateway proxy and its events arrive`() {
        // One port serves both settings: tinyproxy forwards the REST calls and tunnels the MQTT
        // TLS stream with CONNECT.
        val proxyPort = freePort()
        TestPlatform(mapOf("tunnelServiceUrl" to "http://127.0.0.1:$proxyPort", "tunnelStreamProxy" to "127.0.0.1:$proxyPort")).use { p ->
            val log = File(p.certDir, "tinyproxy.log")
            // The proxy listens on proxyPort, and ConnectPort limits CONNECT to the broker's TLS
            // port.
            val conf = File("stubs/tinyproxy.conf").readText().replace("Port 8888", "Port $proxyPort")
                .replace("ConnectPort 8883", "ConnectPort ${p.broker.tlsPort}")
            File(p.certDir, "tinyproxy.conf").writeText(conf)
            // -d keeps tinyproxy in the foreground, so destroy in the finally block stops it. Its
            // output goes to tinyproxy.log in certDir.
            val proxy = ProcessBuilder("tinyproxy", "-d", "-c", File(p.certDir, "tinyproxy.conf").path)
                .redirectErrorStream(true).redirectOutput(log).start()
            try {
                awaitTrue(10_000) { runCatching { Socket("127.0.0.1", proxyPort).close() }.isSuccess }
                val c = p.addController("tunnel:gw1/127.0.0.1")
                p.start()
                // Only the comm state is checked here, not the offline reason.
                awaitTrue { p.state(c).first == CommState.ONLINE }
                awaitTrue { p.query("from Door", Door::class.java).any { it.externalId == LOCK } }
                // Publishes again on every poll, because a message sent before the driver has
                // subscribed through the tunnel is lost. The 500 ms pause gives the event time to
                // be saved. Event 16 is expected to become MOMENTARY_UNLOCK.
                awaitTrue {
                    p.broker.publish("Gateway/$GATEWAY/Lock/$LOCK/Audit", """{"Lock_ID":"$LOCK","Event":16}""")
                    Thread.sleep(500)
                    p.query("from Evt", Evt::class.java).any { it.evtCode == EvtCode.MOMENTARY_UNLOCK }
                }
                // The log shows both paths used the proxy: an absolute-form GET to the
                // EPlexStandIn and a CONNECT to the broker's TLS port. The text doubles as the
                // failure message.
                val text = log.readText()
                assertTrue(text.contains("GET http://127.0.0.1:${p.eplex.port}/"), text)
                assertTrue(text.contains("CONNECT 127.0.0.1:${p.broker.tlsPort}"), text)
            } finally {
                proxy.destroy()
                proxy.waitFor()
            }
        }
    }

    companion object {
        const val GATEWAY = "9a7e0001-0000-4000-8000-000000000001"
        const val LOCK = "10c40001-0000-4000-8000-000000000001"
    }
}
